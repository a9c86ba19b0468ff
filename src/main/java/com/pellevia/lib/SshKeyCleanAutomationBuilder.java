/*
 * Concrete builder that fixes both type parameters and builds an SshKeyCleanAutomation from its
 * own settings.
 */
package com.pellevia.lib;

public class SshKeyCleanAutomationBuilder
		extends AbstractSshKeyCleanAutomationBuilder<SshKeyCleanAutomation, SshKeyCleanAutomationBuilder> {

	@Override
	public SshKeyCleanAutomation build() {
		return new SshKeyCleanAutomation(this);
	}
}
