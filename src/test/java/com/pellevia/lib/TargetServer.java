/*
 * Shared fixtures for the integration tests. They hold the fixed paths of the server's state,
 * keys, sshd config and directives, plus preset deploy and clean builders aimed at localhost.
 * Helpers try a key login, run a command, reload sshd and read a file. deploy and clean return
 * builders, so each test chains its own with-calls before build().
 */
package com.pellevia.lib;

import com.sshtools.client.PrivateKeyFileAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.sequins.Prompter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The target server stand-in that stubs/server/start.sh starts on this machine.
 */
final class TargetServer {

	static final Path STATE = Path.of("/var/lib/pellevia-test");
	static final Path KEYS = STATE.resolve("keys");
	static final Path SSHD_CONFIG = STATE.resolve("sshd_config");
	static final Path DIRECTIVES = STATE.resolve("kdeploy.cfg");
	/**
	 * Relative, so it resolves against the working directory the tests run in.
	 */
	static final Path TOOLS = Path.of("../stubs/tools");
	static final Path INSTALL = Path.of("/usr/local/pellevia");
	static final String SUDOER = "deployer";
	/**
	 * The sudo account's password, and the answer Answering gives to every password prompt.
	 */
	static final String PASSWORD = "Deployer-Pass-1";

	private TargetServer() {
	}

	/**
	 * Presets authentication key key-1. A test can chain another with-call on the returned
	 * builder, as the key-2 redeploy does.
	 */
	static SshKeyDeployAutomationBuilder deploy(String username) {
		return new SshKeyDeployAutomationBuilder().withHost("localhost").withUsername(username)
				.withKeyServer("localhost").withDirectivesFile(DIRECTIVES).withTools(TOOLS).withAuthenticationKey("key-1");
	}

	/**
	 * Clean needs only host, user, key server and directives.
	 */
	static SshKeyCleanAutomationBuilder clean(String username) {
		return new SshKeyCleanAutomationBuilder().withHost("localhost").withUsername(username)
				.withKeyServer("localhost").withDirectivesFile(DIRECTIVES);
	}

	static boolean login(String username, String key) throws IOException {
		// Builds a new client per call in try-with-resources, so the connection closes whether or
		// not the key is accepted.
		try (var ssh = SshClient.SshClientBuilder.create().withTarget("localhost", 22).withUsername(username).build()) {
			// Waits up to 30000 ms for key-file authentication; false means the key was refused.
			return ssh.authenticate(new PrivateKeyFileAuthenticator(KEYS.resolve(key)), 30000);
		} catch (Exception e) {
			// Connection and other failures are wrapped as IOException, so a refused key gives
			// false but an unreachable server throws.
			throw new IOException(e);
		}
	}

	static String run(String... command) throws IOException, InterruptedException {
		// stderr is merged into stdout, so messages such as crontab's "no crontab for" notice end
		// up in the returned text.
		var process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so a process that fills its pipe cannot block. The
		// exit code is never checked.
		var output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	/**
	 * Answers every noYes with the given answer and each password prompt with the sudoer's
	 * password; records the questions.
	 */
	static class Answering implements Prompter {
		/**
		 * Every prompt pattern asked, in order, unformatted; tests compare it to see which
		 * questions came.
		 */
		final List<String> asked = new ArrayList<>();
		/**
		 * The fixed reply to every noYes question.
		 */
		private final boolean answer;

		Answering(boolean answer) {
			this.answer = answer;
		}

		@Override
		public char[] password(PromptContext context, String prompt, Object... args) {
			asked.add(prompt);
			// toCharArray returns a new array on each call, so clearing it does not affect later
			// answers.
			return PASSWORD.toCharArray();
		}

		@Override
		public boolean noYes(PromptContext context, String prompt, Object... args) {
			asked.add(prompt);
			return answer;
		}

		@Override
		public void pause(String prompt, Object... args) {
		}
	}

	static void restartSshd() throws IOException, InterruptedException {
		// SIGHUP makes sshd reread its config. The one-second sleep gives it time to reload, and
		// && skips the sleep if kill fails.
		run("sh", "-c", "kill -HUP $(cat " + STATE.resolve("sshd.pid") + ") && sleep 1");
	}

	static String read(Path path) throws IOException {
		// A missing file reads as the empty string instead of throwing.
		return Files.exists(path) ? Files.readString(path) : "";
	}
}
