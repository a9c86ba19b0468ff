package com.nervepoint.discoinferno.domain;

import java.net.InetAddress;
import java.util.Objects;

/**
 * Stand-in (discoinferno is not served): a service found at an address and port, with the banner
 * it answered with. Two are equal when address and port are.
 */
public final class HostService {

	private final InetAddress address;
	private final int port;
	private final String banner;

	public HostService(InetAddress address, int port, String banner) {
		this.address = address;
		this.port = port;
		this.banner = banner;
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getBanner() {
		return banner;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HostService && ((HostService) obj).address.equals(address)
				&& ((HostService) obj).port == port;
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, port);
	}
}
