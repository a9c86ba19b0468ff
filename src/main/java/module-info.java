/**
 * Exports this package and requires the SSH client, agent and prompt modules transitively, so
 * modules that use it can read them too.
 */
module com.pellevia.lib {
	requires java.prefs;
	requires transitive com.nervepoint.discoinferno;
	requires transitive com.sshtools.agent;
	requires transitive com.sshtools.synergy.common;
	requires transitive com.sshtools.synergy.client;
	requires transitive com.sshtools.sequins;
	exports com.pellevia.lib;
}
