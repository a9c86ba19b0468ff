/*
 * Adds settings used by key-clean automations and their subclasses: a key server host and port
 * (default 443), directives file and directory locations, and flags for backing up, updating and
 * confirming configuration changes. The fields are package-private, so the automation constructor
 * can read them. Setters return B so that chained calls keep the concrete builder type.
 */
package com.pellevia.lib;

import java.nio.file.Path;
import java.util.Optional;

public abstract class AbstractSshKeyCleanAutomationBuilder<A extends SshKeyCleanAutomation, B extends AbstractSshKeyCleanAutomationBuilder<A, B>>
		extends AbstractSshAutomationBuilder<A, B> {
	Optional<String> keyServer = Optional.empty();
	int keyServerPort = 443;
	Optional<Path> directivesFile = Optional.empty();
	Optional<Path> defaultDirectivesFile = Optional.empty();
	Optional<Path> directivesDirectory = Optional.empty();
	/**
	 * These booleans start false. backupConfiguration and updateDirectivesFile can only be
	 * switched on.
	 */
	boolean backupConfiguration;

	boolean updateDirectivesFile;
	boolean confirmConfigChanges;

	/**
	 * The no-argument form is the same as passing true. Only the boolean form can turn the setting
	 * back off.
	 */
	public B withConfirmConfigChanges() {
		return withConfirmConfigChanges(true);
	}

	public B withConfirmConfigChanges(boolean confirmConfigChanges) {
		this.confirmConfigChanges = confirmConfigChanges;
		return (B) this;
	}

	public B withKeyServer(String keyServer) {
		this.keyServer = Optional.of(keyServer);
		return (B) this;
	}

	public B withKeyServerPort(int keyServerPort) {
		this.keyServerPort = keyServerPort;
		return (B) this;
	}

	public B withUpdateDirectivesFile() {
		this.updateDirectivesFile = true;
		return (B) this;
	}

	public B withDirectivesFile(Path directivesFile) {
		this.directivesFile = Optional.of(directivesFile);
		return (B) this;
	}

	public B withDefaultDirectivesFile(Path defaultDirectivesFile) {
		this.defaultDirectivesFile = Optional.of(defaultDirectivesFile);
		return (B) this;
	}

	/**
	 * Passing Optional.empty() clears a file set earlier.
	 */
	public B withDirectivesFile(Optional<Path> directivesFile) {
		this.directivesFile = directivesFile;
		return (B) this;
	}

	public B withDirectivesDirectory(Path directivesDirectory) {
		this.directivesDirectory = Optional.of(directivesDirectory);
		return (B) this;
	}

	public B withDirectivesDirectory(Optional<Path> directivesDirectory) {
		this.directivesDirectory = directivesDirectory;
		return (B) this;
	}

	public B withBackupConfiguration() {
		this.backupConfiguration = true;
		return (B) this;
	}

}
