/*
 * Runs one clean per test against the local sshd, each time leaving a single way to log in
 * switched on. Each test expects exit code 0, except the wrong-password test, which expects the
 * authentication failure message. The static import of TargetServer supplies the preset builders,
 * the key directory, the sudo account and its password.
 */
package com.pellevia.lib;

import static com.pellevia.lib.TargetServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sshtools.sequins.ConsoleProgress;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each way to log in, by a clean run on the target server stand-in (stubs/server/start.sh).
 */
class AuthenticationTest {

	@Test
	void agentGivenBySocket(@TempDir Path dir) throws Exception {
		// The agent socket lives in the test's temporary directory, so each run gets a fresh path.
		var socket = dir.resolve("agent.sock");
		var agent = new ProcessBuilder("ssh-agent", "-D", "-a", socket.toString()).start();
		try {
			// ssh-agent -D stays in the foreground and creates the socket on its own time. Polling
			// at most 50 times at 100 ms waits about five seconds before going on.
			for (int i = 0; i < 50 && !Files.exists(socket); i++)
				Thread.sleep(100);
			// Loads the user's ed25519 key into this agent only, by pointing SSH_AUTH_SOCK at its
			// socket. ssh-add must exit 0.
			var add = new ProcessBuilder("ssh-add", System.getProperty("user.home") + "/.ssh/id_ed25519");
			add.environment().put("SSH_AUTH_SOCK", socket.toString());
			assertEquals(0, add.start().waitFor());

			// Default identities and password are off, so only the agent's key can authenticate.
			assertEquals(0, clean("root").withAgentSocket(socket).withoutDefaultIdentities()
					.withoutPasswordAuthentication().build().call(new ConsoleProgress()));
		} finally {
			// Stops the agent even when an assertion failed, waiting at most five seconds for it
			// to exit.
			agent.destroy();
			agent.waitFor(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void defaultIdentities() throws Exception {
		// With agent and password off, the default identities are the only way in.
		assertEquals(0, clean("root").withoutAgentAuthentication().withoutPasswordAuthentication().build()
				.call(new ConsoleProgress()));
	}

	@Test
	void identityFileWithPassphrase() throws Exception {
		// The key file is encrypted, so the login works only if the passphrase is applied to it.
		assertEquals(0, clean("root").withIdentityFile(KEYS.resolve("passkey")).withPassphrase("Key-Pass-1")
				.withoutAgentAuthentication().withoutDefaultIdentities().withoutPasswordAuthentication().build()
				.call(new ConsoleProgress()));
	}

	@Test
	void passwordGivenOrPromptedAndCachedForSudo() throws Exception {
		// No Prompter: sudo can take only the cached password.
		assertEquals(0, clean(SUDOER).withPassword(PASSWORD).withoutAgentAuthentication().withoutDefaultIdentities()
				.build().call(new ConsoleProgress()));

		// Answering returns PASSWORD to every password prompt, so this run can log in only through
		// the prompt.
		var prompter = new Answering(false);
		assertEquals(0, clean(SUDOER).withPrompter(prompter).withoutAgentAuthentication().withoutDefaultIdentities()
				.build().call(new ConsoleProgress()));
		// Exactly one prompt means sudo reused the password given at login instead of asking
		// again.
		assertEquals(List.of("Password"), prompter.asked);
	}

	@Test
	void wrongPasswordFails() {
		var e = assertThrows(Exception.class, () -> clean(SUDOER).withPassword("wrong").withoutAgentAuthentication()
				.withoutDefaultIdentities().build().call(new ConsoleProgress()));
		// A refused password surfaces as an exception with this exact message, not as a non-zero
		// exit code.
		assertEquals("The connection could not be authenticated!", e.getMessage());
	}
}
