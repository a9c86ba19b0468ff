/*
 * Builds SshKeyDeployAutomation by adding deployment settings to the key-clean builder: target
 * users, a test key path, an authentication key, deployment flags and a tools directory. Its
 * setters return the concrete type directly, so no cast is needed, and most are final. Defaults
 * are provisionConnectingUser true and tools set to the relative path "tools". build hands the
 * builder itself to the automation constructor, which reads these package-private fields.
 */
package com.pellevia.lib;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class SshKeyDeployAutomationBuilder
		extends AbstractSshKeyCleanAutomationBuilder<SshKeyDeployAutomation, SshKeyDeployAutomationBuilder> {
	/**
	 * withUsers appends to this list, so repeated calls accumulate users and keep duplicates.
	 */
	List<String> users = new ArrayList<>();
	Optional<Path> testKey = Optional.empty();
	Optional<String> authenticationKey = Optional.empty();

	boolean provisionConnectingUser = true;
	boolean removePasswordAuthentication;
	boolean preventRootLogin;
	boolean forceSyncronization;

	boolean upgradeHelpersOnly;
	Path tools = Paths.get("tools");
	
	public SshKeyDeployAutomationBuilder withTools(Path tools) {
		this.tools = tools;
		return this;
	}

	/**
	 * Same as withUpgradeHelpersOnly(true). The boolean form is the only way to switch this flag
	 * off again.
	 */
	public final SshKeyDeployAutomationBuilder withUpgradeHelpersOnly() {
		return withUpgradeHelpersOnly(true);
	}

	public final SshKeyDeployAutomationBuilder withUpgradeHelpersOnly(boolean upgradeHelpersOnly) {
		this.upgradeHelpersOnly = upgradeHelpersOnly;
		return this;
	}

	public final SshKeyDeployAutomationBuilder withForceSyncronization() {
		forceSyncronization = true;
		return this;
	}

	public final SshKeyDeployAutomationBuilder withPreventRootLogin() {
		preventRootLogin = true;
		return this;
	}

	public final SshKeyDeployAutomationBuilder withRemovePasswordAuthentication() {
		removePasswordAuthentication = true;
		return this;
	}

	public final SshKeyDeployAutomationBuilder withoutProvisionConnectingUser() {
		provisionConnectingUser = false;
		return this;
	}

	/**
	 * The varargs array is wrapped by Arrays.asList and its elements are copied in by addAll, so
	 * later changes to the array are not seen.
	 */
	public final SshKeyDeployAutomationBuilder withUsers(String... users) {
		return withUsers(Arrays.asList(users));
	}

	public final SshKeyDeployAutomationBuilder withUsers(Collection<String> users) {
		this.users.addAll(users);
		return this;
	}

	public final SshKeyDeployAutomationBuilder withTestKey(Path testKey) {
		return withTestKey(Optional.of(testKey));
	}

	/**
	 * Passing Optional.empty() clears a test key set earlier.
	 */
	public final SshKeyDeployAutomationBuilder withTestKey(Optional<Path> testKey) {
		this.testKey = testKey;
		return this;
	}

	public final SshKeyDeployAutomationBuilder withAuthenticationKey(String authenticationKey) {
		return withAuthenticationKey(Optional.of(authenticationKey));
	}

	public final SshKeyDeployAutomationBuilder withAuthenticationKey(Optional<String> authenticationKey) {
		this.authenticationKey = authenticationKey;
		return this;
	}

	@Override
	public final SshKeyDeployAutomation build() {
		return new SshKeyDeployAutomation(this);
	}
}
