/*
 * Runs the SSH finder against this machine and checks the order of listener and progress events,
 * along with the hosts and services it reports. finder() wraps the progress in an anonymous
 * ConsoleProgress and registers a Listener. Both append to the shared events list, so each test
 * reads one interleaved timeline.
 */
package com.pellevia.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nervepoint.discoinferno.domain.HostService;
import com.nervepoint.discoinferno.service.FinderService.FindType;
import com.sshtools.sequins.ConsoleProgress;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Needs the target server stand-in (stubs/server/start.sh): sshd on 127.0.0.1:22 only.
 */
class SshServerFinderTest {

	/**
	 * One list per test, since JUnit makes a new instance for each test method.
	 */
	private final List<String> events = new ArrayList<>();

	private SshServerFinder finder(List<InetAddress> knownAddresses) {
		// orElseThrow makes any progress update without a message throw inside the find.
		var finder = new SshServerFinder(FindType.all, () -> new ConsoleProgress() {
			@Override
			public void progressed(Optional<Integer> percent, Optional<String> message) {
				events.add("progress " + message.orElseThrow());
			}
		}, knownAddresses);
		finder.addListener(new SshServerFinder.Listener() {
			public void started() {
				events.add("started");
			}

			public void finished() {
				events.add("finished");
			}

			public void added(HostService hostService) {
				events.add("added " + hostService.getAddress().getHostAddress() + ":" + hostService.getPort());
			}

			public void removed(HostService hostService) {
			}

			public void updated(HostService hostService) {
			}
		});
		return finder;
	}

	@Test
	void findReportsTheLocalSshServer() throws Exception {
		var finder = finder(List.of()).find();

		events.removeIf(e -> e.startsWith("progress ") && !e.equals("progress Probing 127.0.0.1"));
		assertEquals(List.of("started", "progress Probing 127.0.0.1", "added 127.0.0.1:22", "finished"), events);
		assertEquals(Set.of(InetAddress.getByName("127.0.0.1")), finder.getSshHosts());
		var service = finder.getSshServices().iterator().next();
		// The banner is the line the server sent on connect and must come from OpenSSH.
		assertTrue(service.getBanner().startsWith("SSH-2.0-OpenSSH"), service.getBanner());
	}

	@Test
	void aKnownAddressWithNoSshServerAddsNothing() throws Exception {
		var finder = finder(List.of(InetAddress.getByName("127.0.0.2"))).find();

		assertEquals(Set.of(InetAddress.getByName("127.0.0.1")), finder.getSshHosts());
		assertEquals(1, finder.getSshServices().size());
		assertEquals(1, events.stream().filter(e -> e.startsWith("added ")).count());
	}
}
