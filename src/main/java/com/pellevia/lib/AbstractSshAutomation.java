/*
 * Connects to an SSH server and then runs a command that a subclass defines over that session.
 * Authentication is tried in a fixed order: the agent, then default identity files, then one named
 * identity file, then a password. The constructor copies all settings from a builder once. After
 * that, only the cached password, the cached passphrase and the ssh field change. call drives each
 * run: beforeCommand, then connect (whose client is stored in ssh), then runCommand, then
 * afterCommand. Secrets that authenticate are cached, so later callbacks and prompts on the same
 * object reuse them instead of asking again.
 */
package com.pellevia.lib;

import com.sshtools.agent.client.SshAgentClient;
import com.sshtools.agent.exceptions.AgentNotAvailableException;
import com.sshtools.client.ExternalKeyAuthenticator;
import com.sshtools.client.IdentityFileAuthenticator;
import com.sshtools.client.PassphrasePrompt;
import com.sshtools.client.PasswordAuthenticator;
import com.sshtools.client.PrivateKeyFileAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.Utils;
import com.sshtools.sequins.Progress;
import com.sshtools.sequins.Prompter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public abstract class AbstractSshAutomation  {
	
	private final String username;
	private final Optional<Prompter> prompter;
	private final String host;
	private final int port;
	private final boolean agentAuthentication;
	private final boolean passwordAuthentication;
	private final boolean defaultIdentities;
	private final Optional<Path> agentSocket;
	private final Optional<Path> identityFile;
	private final String commandName;
	private final boolean verboseProgress;
	private final Optional<PassphrasePrompt> passphrasePrompt;
	private final Optional<Supplier<String>> passwordSupplier;
	private final long authenticationTimeout;

	/**
	 * Holds the last password that authenticated, or one read through getCachedPasswordOrPrompt.
	 * It is kept as char[] and returned as a new String each time it is reused.
	 */
	private char[] cachedPassword;
	/**
	 * Shared by the default-identity and identity-file steps. A passphrase that unlocked a key in
	 * one successful authentication is then offered to later key callbacks without prompting.
	 */
	private char[] cachedPassphrase;

	/**
	 * Assigned by call only after connect returns, so it is still null in beforeCommand and inside
	 * onConnected.
	 */
	protected SshClient ssh;

	/**
	 * Host and username have no defaults. orElseThrow throws NoSuchElementException when the
	 * builder never set them, so build() fails here rather than later at connect time.
	 */
	AbstractSshAutomation(AbstractSshAutomationBuilder<?, ?> builder, String commandName) {
		host = builder.host.orElseThrow();
		username = builder.username.orElseThrow();
		port = builder.port;
		agentAuthentication = builder.agentAuthentication;
		defaultIdentities = builder.defaultIdentities;
		agentSocket = builder.agentSocket;
		identityFile = builder.identityFile;
		verboseProgress = builder.verboseProgress;
		passphrasePrompt = builder.passphrasePrompt;
		passwordAuthentication = builder.passwordAuthentication;
		passwordSupplier = builder.passwordSupplier;
		authenticationTimeout = builder.authenticationTimeout;
		prompter = builder.prompter;

		this.commandName = commandName;

	}

	/**
	 * If connect throws, runCommand never runs. afterCommand runs only when runCommand returns
	 * normally. The connecting job is closed as soon as connect returns, before the command
	 * starts.
	 */
	public final int call(Progress progress) throws Exception {

		beforeCommand(progress);

		try (var job = progress.newJob("Connecting to {0}@{1}:{2}", username, host, port)) {
			ssh = connect(job);
		}

		int exitCode = runCommand(progress);

		afterCommand(progress);

		return exitCode;
	}

	protected String readPassword(String prompt) {
		return readPassword(prompt, true);
	}

	/**
	 * When useCommandPassword is true, a non-blank value in the system property
	 * maverick.command.password is returned without prompting. Otherwise the Prompter is asked,
	 * with the username as the context. With no Prompter configured, orElseThrow throws
	 * NoSuchElementException. A null answer from the prompter is returned as null.
	 */
	protected String readPassword(String prompt, boolean useCommandPassword) {

		if (useCommandPassword) {
			var passwd = System.getProperty("maverick.command.password");
			if (Utils.isNotBlank(passwd))
				return passwd;
		}

		var chr = prompter.orElseThrow().password(Prompter.PromptContextBuilder.builder().withUse(username).build(), prompt);
		return chr == null ? null : new String(chr);
	}

	/**
	 * Only non-null answers are cached, so a null answer means the next call prompts again.
	 */
	protected String getCachedPasswordOrPrompt(String prompt) {
		if (cachedPassword != null)
			return new String(cachedPassword);
		var tmp = readPassword(prompt);
		if (tmp != null)
			cachedPassword = tmp.toCharArray();
		return tmp;
	}

	/**
	 * Called after connect has succeeded and ssh is set. Its return value becomes the result of
	 * call.
	 */
	protected abstract int runCommand(Progress progress);

	protected void beforeCommand(Progress progress) {
	}

	protected void afterCommand(Progress progress) throws IOException, SshException {
	}

	/**
	 * Each step runs in its own progress job, and every authenticate call is given
	 * authenticationTimeout converted to milliseconds (120 seconds gives 120000). The
	 * default-identity and password steps are skipped once isAuthenticated is true. The
	 * identity-file step runs whenever a file is configured. On failure the client is closed
	 * before the IOException is thrown.
	 */
	protected final SshClient connect(Progress progress) throws IOException, SshException {
		/* Connect */
		var ssh = SshClient.SshClientBuilder.create().withTarget(host, port).withUsername(username).build();

		// Uses the configured socket path if one is set, otherwise the socket named by the
		// environment. A failure to reach the agent is caught so the later steps still run. It is
		// reported only when an explicit socket was given and verbose output is on.
		if (agentAuthentication) {
			try (var agentProgress = progress.newJob("Attempt authentication via agent")) {
				try (var agent = SshAgentClient.connectOpenSSHAgent(commandName,
						agentSocket.isPresent() ? agentSocket.get().toString() : SshAgentClient.getEnvironmentSocket())) {
					if (ssh.authenticate(new ExternalKeyAuthenticator(agent),
							TimeUnit.SECONDS.toMillis(authenticationTimeout))) {
						if (verboseProgress)
							agentProgress.message(Progress.Level.VERBOSE, "Authenticated by sshagent");
					} else {
						if (verboseProgress && agentSocket.isPresent()) {
							agentProgress.message(Progress.Level.WARNING,
									"Authentication was not completed by the sshagent");
						}
					}
				} catch (AgentNotAvailableException | IOException e) {
					if (agentSocket.isPresent() && verboseProgress) {
						agentProgress.error("Failed to connect to ssh-agent.", e);
					}
				}
			}
		}

		if (defaultIdentities && !ssh.isAuthenticated()) {
			try (var defaultIdentitiesProgress = progress.newJob("Attempt authentication using default identities")) {
				// The callback runs inside authenticate, and a lambda cannot assign a local
				// variable, so the entered passphrase is passed out through this buffer. It is
				// reset before each append, so only the last passphrase entered is cached, and
				// only after authenticate returns true.
				var buf = new StringBuffer();
				if (ssh.authenticate(new IdentityFileAuthenticator(keyinfo -> {
					if (verboseProgress)
						defaultIdentitiesProgress.message(Progress.Level.VERBOSE, "Found acceptable key {0}", keyinfo);
					if (cachedPassphrase != null)
						return new String(cachedPassphrase);
					else {
						var tmp = passphrasePrompt.orElse(k -> readPassword("Passphrase"))
								.getPasshrase(keyinfo);
						buf.setLength(0);
						buf.append(tmp);
						return tmp;
					}
				}), TimeUnit.SECONDS.toMillis(authenticationTimeout))) {
					if (buf.length() > 0)
						cachedPassphrase = buf.toString().toCharArray();
				}
			}
		}

		if (identityFile.isPresent()) {
			try (var identityFileProgress = progress.newJob("Attempt authentication using identity file")) {
				var f = identityFile.get();
				// A missing file is only reported when verbose is on. It is not an error, and
				// connect carries on to password authentication.
				if (Files.exists(f)) {
					var buf = new StringBuffer();
					if (ssh.authenticate(new PrivateKeyFileAuthenticator(f, keyinfo -> {
						if (verboseProgress)
							identityFileProgress.message(Progress.Level.VERBOSE, "Passphrase protected key {0}",
									keyinfo);
						if (cachedPassphrase != null)
							return new String(cachedPassphrase);
						else {
							var tmp = passphrasePrompt.orElse(k -> readPassword("Passphrase"))
									.getPasshrase(keyinfo);
							buf.setLength(0);
							buf.append(tmp);
							return tmp;
						}
					}), TimeUnit.SECONDS.toMillis(authenticationTimeout))) {
						if (buf.length() > 0)
							cachedPassphrase = buf.toString().toCharArray();
					} else {
						if (verboseProgress) {
							identityFileProgress.message(Progress.Level.WARNING,
									"The identity file provided could not authenticate");
						}
					}
				} else {
					if (verboseProgress) {
						identityFileProgress.message(Progress.Level.WARNING,
								"The identity file provided does not exist");
					}
				}
			}
		}

		if (passwordAuthentication && !ssh.isAuthenticated()) {
			try (var passwordProgress = progress.newJob("Attempt authentication using password authentication")) {
				// The password step runs only when the server lists password or
				// keyboard-interactive among its authentication methods.
				if (ssh.getAuthenticationMethods().contains("password")
						|| ssh.getAuthenticationMethods().contains("keyboard-interactive")) {
					// Makes up to three attempts while still connected and unauthenticated. For
					// example, a wrong password typed at the prompt leaves cachedPassword null, so
					// the next attempt prompts again. A cached password or a fixed supplier sends
					// the same value on every attempt.
					for (int i = 0; i < 3; i++) {
						if (ssh.isConnected() && !ssh.isAuthenticated()) {
							var buf = new StringBuffer();
							if (ssh.authenticate(PasswordAuthenticator.of(() -> {
								if (cachedPassword != null)
									return new String(cachedPassword);
								else {
									var tmp = passwordSupplier.orElse(() -> readPassword("Password")).get();
									buf.setLength(0);
									buf.append(tmp);
									return tmp;
								}
							}), TimeUnit.SECONDS.toMillis(authenticationTimeout))) {
								// The cache is set only when it was empty, so a password that came
								// from the cache is not rewritten.
								if (cachedPassword == null)
									cachedPassword = buf.toString().toCharArray();
								break;
							}
						}
					}
				} else {
					if (verboseProgress) {
						passwordProgress.message(Progress.Level.WARNING, "Password authentication is not supported");
					}
				}
			}
		}
		// Connection is checked before authentication, so a dropped link is reported as not
		// established rather than as an authentication failure.
		if (!ssh.isConnected()) {
			ssh.close();
			throw new IOException("The connection could not be established!");
		}
		if (!ssh.isAuthenticated()) {
			ssh.close();
			throw new IOException("The connection could not be authenticated!");
		}

		onConnected(ssh);

		return ssh;
	}

	/**
	 * Runs after authentication succeeds and before connect returns. Overrides must use the
	 * parameter, because the ssh field is not assigned yet.
	 */
	protected void onConnected(SshClient ssh) {
	}

	/**
	 * This is an exact, case-sensitive comparison with "root".
	 */
	protected boolean isRoot() {
		return username.equals("root");
	}

	protected String getUsername() {
		return username;
	}

	protected Optional<Prompter> getPrompter() {
		return prompter;
	}

	protected String getHost() {
		return host;
	}

	protected int getPort() {
		return port;
	}

	protected boolean isAgentAuthentication() {
		return agentAuthentication;
	}

	protected boolean isPasswordAuthentication() {
		return passwordAuthentication;
	}

	protected boolean isDefaultIdentities() {
		return defaultIdentities;
	}

	protected Optional<Path> getAgentSocket() {
		return agentSocket;
	}

	protected Optional<Path> getIdentityFile() {
		return identityFile;
	}

	protected String getCommandName() {
		return commandName;
	}

	protected boolean isVerboseProgress() {
		return verboseProgress;
	}

	protected Optional<PassphrasePrompt> getPassphrasePrompt() {
		return passphrasePrompt;
	}

	protected Optional<Supplier<String>> getPasswordSupplier() {
		return passwordSupplier;
	}

	protected long getAuthenticationTimeout() {
		return authenticationTimeout;
	}

	/**
	 * Returns null until call has finished connecting.
	 */
	protected SshClient getSsh() {
		return ssh;
	}
}
