package com.nervepoint.discoinferno;

import com.nervepoint.discoinferno.service.FinderService.InterfaceType;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in (discoinferno is not served): this machine's own addresses.
 */
public final class Util {

	public static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();

	private Util() {
	}

	/**
	 * The addresses of this machine's interfaces that are up: those of loopback interfaces for
	 * loopback, the others' IPv4 or IPv6 addresses for ipv4 and ipv6.
	 */
	public static Set<InetAddress> getAllAddresses(InterfaceType... types) throws IOException {
		var kinds = List.of(types);
		var addresses = new LinkedHashSet<InetAddress>();
		for (var nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!nif.isUp())
				continue;
			for (var address : Collections.list(nif.getInetAddresses())) {
				var kind = nif.isLoopback() ? InterfaceType.loopback
						: address instanceof Inet4Address ? InterfaceType.ipv4 : InterfaceType.ipv6;
				if (kinds.contains(kind))
					addresses.add(address);
			}
		}
		return addresses;
	}
}
