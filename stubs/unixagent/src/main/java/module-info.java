/**
 * Stand-in for a Unix-domain-socket provider of the Maverick agent client, which no registry
 * serves here: without one, SshAgentClient.connectOpenSSHAgent always fails on Linux.
 */
module com.pellevia.stubs.unixagent {
	requires com.sshtools.agent;

	provides com.sshtools.agent.AgentProvider with com.pellevia.stubs.unixagent.UnixDomainAgentProvider;
}
