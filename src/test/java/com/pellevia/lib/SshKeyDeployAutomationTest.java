/*
 * Exercises full deploy and clean runs against the local sshd, checking the config, files,
 * crontabs and key logins each one leaves behind. saveState and restoreState bracket every test.
 * The config text is read before the test and written back afterwards, with sshd reloaded only
 * when it changed. The install tree, helper links, per-account .ssh directories and crontabs are
 * also removed. assertFails searches the whole cause chain, because the expected message may sit
 * on a wrapped cause.
 */
package com.pellevia.lib;

import static com.pellevia.lib.TargetServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sshtools.sequins.ConsoleProgress;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deploys to and cleans the target server stand-in (stubs/server/start.sh); each test leaves it
 * as it found it.
 */
class SshKeyDeployAutomationTest {

	/**
	 * Config text as it stood before the current test. JUnit makes a new instance per test method,
	 * so it never carries over.
	 */
	private String sshdConfig;

	@BeforeEach
	void saveState() throws Exception {
		sshdConfig = Files.readString(SSHD_CONFIG);
	}

	@AfterEach
	void restoreState() throws Exception {
		// Reloading only on a change spares unchanged tests the one-second sleep in restartSshd.
		if (!Files.readString(SSHD_CONFIG).equals(sshdConfig)) {
			Files.writeString(SSHD_CONFIG, sshdConfig);
			restartSshd();
		}
		// Removes the backup that withBackupConfiguration writes, so the next test starts without
		// one.
		Files.deleteIfExists(Path.of(SSHD_CONFIG + ".old"));
		// crontab -r fails for an account with no crontab. The ';' separators still run every
		// step, and run ignores the exit status.
		run("sh", "-c", "rm -rf /usr/local/pellevia /usr/local/bin/authorizedKeys /usr/local/bin/*RemoteAssign /tmp/sshd_config ~alice/.ssh ~bob/.ssh ~deployer/.ssh; crontab -u alice -r; crontab -u bob -r");
	}

	/**
	 * Without default identities: after a refused key, Maverick 3.1.2's client at times hands the
	 * next method's answer to the finished one, and waits out the authentication timeout.
	 */
	@Test
	void deploysAsSudoerWithAuthorizedKeysCommandAndCleans(@TempDir Path home) throws Exception {
		// Another account's file of the same name as the sshd config is in /tmp.
		run("su", "bob", "-s", "/bin/sh", "-c", "echo stale > /tmp/sshd_config");
		var prompter = new Answering(false);
		// The directives file sits in a fresh temporary home, so what the run writes there can be
		// compared with DIRECTIVES.
		var directives = home.resolve(".kdeploy/kdeploy.cfg");
		assertEquals(0, deploy(SUDOER).withDirectivesFile(directives).withUpdateDirectivesFile().withPassword(PASSWORD)
				.withoutDefaultIdentities().withPrompter(prompter).withUsers("alice", "bob")
				.withTestKey(KEYS.resolve("testkey")).withPreventRootLogin().withRemovePasswordAuthentication()
				.withBackupConfiguration().build().call(new ConsoleProgress()));

		// The file given to withDirectivesFile must end up with the same text as DIRECTIVES.
		assertEquals(Files.readString(DIRECTIVES), Files.readString(directives));
		var config = Files.readString(SSHD_CONFIG);
		assertTrue(config.contains("AuthorizedKeysCommand /usr/local/bin/authorizedKeys %u"), config);
		assertTrue(config.contains("PermitRootLogin no"), config);
		assertTrue(config.contains("PasswordAuthentication no"), config);
		// The backup must equal the config as saved before the test.
		assertEquals(sshdConfig, Files.readString(Path.of(SSHD_CONFIG + ".old")));
		// login(user, key) signs in as user with the key file named key. Each account's own key
		// must work, and bob's key must be refused for alice.
		assertTrue(login("alice", "alice"));
		assertTrue(login("bob", "bob"));
		assertFalse(login("alice", "bob"));

		// Password logins are off now.
		assertEquals(0, clean(SUDOER).withIdentityFile(KEYS.resolve("testkey")).withoutDefaultIdentities()
				.withPrompter(prompter).build().call(new ConsoleProgress()));
		config = Files.readString(SSHD_CONFIG);
		// Clean must leave the directive in commented-out form.
		assertTrue(config.contains("#AuthorizedKeysCommand"), config);
		assertFalse(Files.exists(INSTALL));
		// With NOFOLLOW_LINKS, a dangling link still counts as present, so the helper link itself
		// must be gone, not only its target.
		assertFalse(Files.exists(Path.of("/usr/local/bin/authorizedKeys"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
		// After clean, alice's key must no longer log in.
		assertFalse(login("alice", "alice"));
	}

	@Test
	void deploysAsRootWithCronJobRedeploysAndCleans() throws Exception {
		// Single quotes keep $HOME literal, so alice's crontab holds an unrelated entry that clean
		// must keep verbatim.
		run("sh", "-c", "echo '0 1 * * * /bin/true \"$HOME\"' | crontab -u alice -");
		var prompter = new Answering(false);
		assertEquals(0, deploy("root").withForceSyncronization().withoutProvisionConnectingUser()
				.withUsers("alice", "bob").withPrompter(prompter).build().call(new ConsoleProgress()));

		// read gives "" for a missing file, so a missing config fails these checks instead of
		// throwing.
		assertTrue(read(INSTALL.resolve("conf/pellevia_config")).contains("SynchronizationStrategy CronJob"));
		assertFalse(read(SSHD_CONFIG).contains("AuthorizedKeysCommand"));
		for (var user : new String[] { "alice", "bob" }) {
			var crontab = run("crontab", "-u", user, "-l");
			// Each account must get exactly one cron line ending with the helper call for that
			// account. The crontab text serves as the failure message.
			assertEquals(1, crontab.lines().filter(l -> l.endsWith("/usr/local/bin/authorizedKeys -u " + user)).count(), crontab);
			// Each account's authorized_keys must equal its .pub file in KEYS.
			assertEquals(read(KEYS.resolve(user + ".pub")), read(Path.of("/home", user, ".ssh/authorized_keys")));
			assertTrue(login(user, user));
		}
		// awk prints the MachineId value followed by a newline, which is trimmed before comparing.
		var machineId = run("awk", "$1 == \"MachineId\" { print $2 }", INSTALL + "/conf/pellevia_config");

		// Redeploys with key-2. The machine id must survive, the key must change, and bob must
		// still have exactly one helper cron line.
		assertEquals(0, deploy("root").withAuthenticationKey("key-2").withForceSyncronization()
				.withoutProvisionConnectingUser().withUsers("alice", "bob").withPrompter(prompter).build()
				.call(new ConsoleProgress()));
		var conf = read(INSTALL.resolve("conf/pellevia_config"));
		assertTrue(conf.contains("MachineId " + machineId.trim()), conf);
		assertTrue(conf.contains("AuthenticationKey key-2"), conf);
		assertEquals(1, run("crontab", "-u", "bob", "-l").lines().filter(l -> l.contains("authorizedKeys")).count());

		assertEquals(0, clean("root").build().call(new ConsoleProgress()));
		assertFalse(Files.exists(INSTALL));
		// Comment lines are dropped and the rest concatenated, so alice's crontab must hold only
		// the seeded entry.
		assertEquals("0 1 * * * /bin/true \"$HOME\"", run("crontab", "-u", "alice", "-l").lines()
				.filter(l -> !l.startsWith("#")).reduce("", String::concat));
		assertFalse(run("crontab", "-u", "bob", "-l").contains("authorizedKeys"));
	}

	@Test
	void declinedConfigChangesLeaveTheSshdConfig() throws Exception {
		var prompter = new Answering(false);
		// withConfirmConfigChanges with a prompter that always says no declines the write, so the
		// config must stay byte-identical.
		assertEquals(0, deploy("root").withoutProvisionConnectingUser().withConfirmConfigChanges()
				.withPrompter(prompter).build().call(new ConsoleProgress()));

		assertEquals(sshdConfig, Files.readString(SSHD_CONFIG));
		// Answering records the raw pattern, so the question is matched with its {1} placeholder
		// unfilled.
		assertTrue(prompter.asked.stream().anyMatch(q -> q.contains("Write the new configuration to {1}?")));
		// No SynchronizationStrategy was recorded.
		assertEquals(0, clean("root").build().call(new ConsoleProgress()));
		assertFalse(Files.exists(INSTALL));
	}

	@Test
	void deploysWithTheDefaultDirectivesFileWhenTheCachedOneIsMissing(@TempDir Path empty) throws Exception {
		// The cached directives path does not exist, so the settings can only come from
		// DIRECTIVES, given as the default.
		assertEquals(0, deploy("root").withDirectivesFile(empty.resolve("kdeploy.cfg")).withDefaultDirectivesFile(DIRECTIVES)
				.withoutProvisionConnectingUser().withUsers("alice").withPrompter(new Answering(false)).build()
				.call(new ConsoleProgress()));

		// SshdConfigFile and RestartSshd come from the default file only.
		assertTrue(read(SSHD_CONFIG).contains("AuthorizedKeysCommand /usr/local/bin/authorizedKeys %u"));
		assertTrue(login("alice", "alice"));
	}

	@Test
	void failsOnAMissingTestKeyHelperOrDirectivesFile(@TempDir Path empty) throws Exception {
		// Each case must fail before anything is installed, which the INSTALL check after the
		// three cases confirms.
		assertFails("The test key missing-key does not exist",
				() -> deploy("root").withTestKey(empty.resolve("missing-key")).build().call(new ConsoleProgress()));
		// Matching with contains means only the helper path up to its "pellevia-" prefix needs to
		// be known.
		assertFails("No helper " + empty.resolve("pellevia-"),
				() -> deploy("root").withTools(empty).build().call(new ConsoleProgress()));
		assertFails("Configuration file " + empty.resolve("kdeploy.cfg") + " does not exist",
				() -> clean("root").withDirectivesFile(empty.resolve("kdeploy.cfg")).build().call(new ConsoleProgress()));
		assertFalse(Files.exists(INSTALL));
	}

	/**
	 * Walks the exception and each cause in turn. String.valueOf turns a null message into "null",
	 * so contains never throws.
	 */
	private static void assertFails(String message, Executable run) {
		var e = assertThrows(Exception.class, run);
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (String.valueOf(t.getMessage()).contains(message))
				return;
		}
		fail("No " + message + " in " + e);
	}
}
