/*
 * Connects UNIX_DOMAIN sockets through the JDK's SocketChannel; other socket types, and every
 * server() call, return null.
 */
package com.pellevia.stubs.unixagent;

import com.sshtools.agent.AgentProvider;
import com.sshtools.agent.client.AgentSocketType;
import com.sshtools.agent.client.SshAgentClient;
import com.sshtools.agent.server.SshAgentAcceptor;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 * Stand-in provider: connects the agent client to an agent's Unix-domain socket through the
 * JDK's own SocketChannel. It serves no agent.
 */
public class UnixDomainAgentProvider implements AgentProvider {

	@Override
	public SshAgentClient client(String application, String location, AgentSocketType type, boolean rfcAgent)
			throws IOException {
		if (type != AgentSocketType.UNIX_DOMAIN)
			return null;
		var channel = SocketChannel.open(UnixDomainSocketAddress.of(location));
		return new SshAgentClient(false, application, channel, Channels.newInputStream(channel),
				Channels.newOutputStream(channel), rfcAgent);
	}

	@Override
	public SshAgentAcceptor server(String location, AgentSocketType type) {
		return null;
	}
}
