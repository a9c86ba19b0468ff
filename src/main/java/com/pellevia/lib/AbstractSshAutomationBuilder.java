/*
 * Collects connection and authentication settings for AbstractSshAutomation subclasses through
 * chained with/without methods. Each method returns B, the concrete builder type, through an
 * unchecked cast, so chained calls keep subclass methods available. The fields are package-private
 * and are read directly by the AbstractSshAutomation constructor. Defaults are port 22, agent,
 * default-identity and password authentication on, verbose off, and a 120-second timeout. Host and
 * username must be set before build.
 */
package com.pellevia.lib;

import com.sshtools.client.PassphrasePrompt;
import com.sshtools.sequins.Prompter;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

@SuppressWarnings("unchecked")
public abstract class AbstractSshAutomationBuilder<A extends AbstractSshAutomation, B extends AbstractSshAutomationBuilder<A, B>> {
	Optional<String> host = Optional.empty();
	int port = 22;
	Optional<String> username = Optional.empty();

	boolean agentAuthentication = true;
	boolean passwordAuthentication = true;
	boolean defaultIdentities = true;
	boolean verboseProgress = false;

	Optional<Path> agentSocket = Optional.empty();
	Optional<Path> identityFile = Optional.empty();
	Optional<Supplier<String>> passwordSupplier = Optional.empty();
	Optional<PassphrasePrompt> passphrasePrompt = Optional.empty();

	/**
	 * The value is in seconds. connect converts it per authenticate call, so the default of 120
	 * becomes 120000 ms.
	 */
	long authenticationTimeout = 120;

	Optional<Prompter> prompter = Optional.empty();

	public B withPrompter(Prompter prompter) {
		this.prompter = Optional.of(prompter);
		return (B) this;
	}

	public B withVerboseProgress() {
		verboseProgress = true;
		return (B) this;
	}

	public B withPassphrasePrompt(PassphrasePrompt passphrasePrompt) {
		this.passphrasePrompt = Optional.of(passphrasePrompt);
		return (B) this;
	}

	public B withPasswordSupplier(Supplier<String> passwordSupplier) {
		this.passwordSupplier = Optional.of(passwordSupplier);
		return (B) this;
	}

	/**
	 * The array is turned into a String once, so later edits to the array do not change the
	 * supplied password.
	 */
	public B withPassword(char[] password) {
		return withPassword(new String(password));
	}

	/**
	 * Replaces any earlier supplier with one that always returns this value, so every one of
	 * connect's password attempts sends it.
	 */
	public B withPassword(String password) {
		this.passwordSupplier = Optional.of(() -> password);
		return (B) this;
	}

	public B withPassphrase(char[] passphrase) {
		return withPassphrase(new String(passphrase));
	}

	/**
	 * Gives the same answer for every key, whatever key info is passed. It replaces any earlier
	 * passphrase prompt, so the last call wins.
	 */
	public B withPassphrase(String passphrase) {
		this.passphrasePrompt = Optional.of((k) -> passphrase);
		return (B) this;
	}

	public B withHost(String host) {
		this.host = Optional.of(host);
		return (B) this;
	}

	public B withUsername(String username) {
		this.username = Optional.of(username);
		return (B) this;
	}

	public B withPort(int port) {
		this.port = port;
		return (B) this;
	}

	public B withoutAgentAuthentication() {
		this.agentAuthentication = false;
		return (B) this;
	}

	public B withoutDefaultIdentities() {
		this.defaultIdentities = false;
		return (B) this;
	}

	public B withoutPasswordAuthentication() {
		this.passwordAuthentication = false;
		return (B) this;
	}

	public B withAgentSocket(Path agentSocket) {
		return withAgentSocket(Optional.of(agentSocket));
	}

	/**
	 * Passing Optional.empty() makes connect fall back to the environment's agent socket.
	 */
	public B withAgentSocket(Optional<Path> agentSocket) {
		this.agentSocket = agentSocket;
		return (B) this;
	}

	/**
	 * The path is not checked here. connect tests whether it exists and only warns if it does not.
	 */
	public B withIdentityFile(Path identityFile) {
		return withIdentityFile(Optional.of(identityFile));
	}

	public B withIdentityFile(Optional<Path> identityFile) {
		this.identityFile = identityFile;
		return (B) this;
	}

	public B withAuthenticationTimeout(long authenticationTimeout) {
		this.authenticationTimeout = authenticationTimeout;
		return (B) this;
	}

	public abstract A build();
}
