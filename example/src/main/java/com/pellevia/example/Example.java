/*
 * Command-line entry point that picks an action from the first argument. "find" prints each SSH
 * service found as address:port and banner. "deploy" and "clean" build an automation from
 * positional arguments, run it with console progress and prompts, and print the exit code it
 * returns. Any exception, including one from a missing positional argument, ends in a single
 * "Failed:" line.
 */
package com.pellevia.example;

import com.nervepoint.discoinferno.service.FinderService.FindType;
import com.pellevia.lib.KDeployConstants;
import com.pellevia.lib.SshKeyCleanAutomationBuilder;
import com.pellevia.lib.SshKeyDeployAutomationBuilder;
import com.pellevia.lib.SshServerFinder;
import com.sshtools.sequins.ConsoleProgress;
import com.sshtools.sequins.ConsolePrompter;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * Finds SSH servers, deploys the key management integration to one, or cleans it off again:
 *
 * <pre>
 * find
 * deploy &lt;host&gt; &lt;user&gt; &lt;keyServer&gt; &lt;authenticationKey&gt; [account...]
 * clean &lt;host&gt; &lt;user&gt; &lt;keyServer&gt;
 * </pre>
 */
public class Example {

	public static void main(String[] args) {
		try {
			// With no arguments the empty string selects the default branch, so the usage text is
			// printed instead of indexing args[0].
			switch (args.length == 0 ? "" : args[0]) {
			case "find":
				// The progress is passed as a constructor reference rather than as one instance.
				for (var service : new SshServerFinder(FindType.all, ConsoleProgress::new).find().getSshServices())
					System.out.println(service.getAddress().getHostAddress() + ":" + service.getPort() + " " + service.getBanner());
				break;
			case "deploy":
				// Arguments from index 5 on become the accounts. With exactly five arguments,
				// copyOfRange gives an empty array, so "deploy h u k a" names no accounts. The
				// tools path is relative and resolves against the working directory.
				System.out.println("Exit code " + new SshKeyDeployAutomationBuilder().withHost(args[1]).withUsername(args[2])
						.withKeyServer(args[3]).withAuthenticationKey(args[4])
						.withUsers(Arrays.copyOfRange(args, 5, args.length)).withTools(Path.of("stubs/tools"))
						.withDirectivesFile(KDeployConstants.DEFAUL_CACHED_DIRECTIVES_FILE).withUpdateDirectivesFile()
						.withPrompter(new ConsolePrompter()).build().call(new ConsoleProgress()));
				break;
			case "clean":
				// Clean takes no authentication key, tools or accounts, so any argument after
				// args[3] is ignored.
				System.out.println("Exit code " + new SshKeyCleanAutomationBuilder().withHost(args[1]).withUsername(args[2])
						.withKeyServer(args[3]).withDirectivesFile(KDeployConstants.DEFAUL_CACHED_DIRECTIVES_FILE)
						.withUpdateDirectivesFile().withPrompter(new ConsolePrompter()).build().call(new ConsoleProgress()));
				break;
			default:
				System.out.println("Usage: find | deploy <host> <user> <keyServer> <authenticationKey> [account...]"
						+ " | clean <host> <user> <keyServer>");
			}
		} catch (Exception e) {
			// Only the message is printed. An exception without one prints "Failed: null", since
			// string concatenation renders null that way.
			System.out.println("Failed: " + e.getMessage());
		}
	}
}
