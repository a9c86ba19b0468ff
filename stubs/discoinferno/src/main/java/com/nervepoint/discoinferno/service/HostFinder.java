package com.nervepoint.discoinferno.service;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;

/**
 * Stand-in (discoinferno is not served): gives the hosts to probe for one interface address.
 */
public interface HostFinder {

	Collection<InetAddress> findHosts(InetAddress interfaceAddress) throws IOException;
}
