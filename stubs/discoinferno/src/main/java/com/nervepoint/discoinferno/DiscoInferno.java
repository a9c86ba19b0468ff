package com.nervepoint.discoinferno;

import com.nervepoint.discoinferno.domain.HostService;
import com.nervepoint.discoinferno.service.FinderService;
import com.nervepoint.discoinferno.service.HostFinder;
import com.nervepoint.discoinferno.service.HostServiceFinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

/**
 * Stand-in (discoinferno is not served): factories for the finder service and its finders.
 */
public final class DiscoInferno {

	private static final int TIMEOUT = 2000;

	private DiscoInferno() {
	}

	public static FinderService createDefaultFinderService() {
		return new FinderService();
	}

	/**
	 * One finder that offers each interface's own address; none sweeps the subnet.
	 */
	public static List<HostFinder> createDefaultHostFinders() {
		return List.of(interfaceAddress -> List.of(interfaceAddress));
	}

	/**
	 * Finds a service where a TCP connection to port 22 answers with an SSH- banner.
	 */
	public static HostServiceFinder ssh() {
		return host -> {
			try (var socket = new Socket()) {
				socket.connect(new InetSocketAddress(host, 22), TIMEOUT);
				socket.setSoTimeout(TIMEOUT);
				var reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("SSH-"))
						return Optional.of(new HostService(host, 22, line));
				}
			} catch (IOException e) {
				// Nothing answers there.
			}
			return Optional.empty();
		};
	}
}
