package com.nervepoint.discoinferno.service;

import com.nervepoint.discoinferno.domain.HostService;

import java.net.InetAddress;
import java.util.Optional;

/**
 * Stand-in (discoinferno is not served): probes one host for one kind of service.
 */
public interface HostServiceFinder {

	Optional<HostService> findService(InetAddress host);
}
