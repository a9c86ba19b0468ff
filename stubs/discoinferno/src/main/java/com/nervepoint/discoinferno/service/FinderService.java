package com.nervepoint.discoinferno.service;

import com.nervepoint.discoinferno.Util;
import com.nervepoint.discoinferno.event.FinderEvent;
import com.nervepoint.discoinferno.event.FinderListener;
import com.nervepoint.discoinferno.event.ProgressPhase;

import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in (discoinferno is not served): runs the host finders over the interface addresses,
 * adds the hosts added to it, and probes each with each service finder.
 */
public class FinderService {

	public enum FindType {
		all
	}

	public enum InterfaceType {
		loopback, ipv4, ipv6
	}

	private final List<HostFinder> hostFinders = new CopyOnWriteArrayList<>();
	private final List<HostServiceFinder> hostServiceFinders = new CopyOnWriteArrayList<>();
	private final List<FinderListener> listeners = new CopyOnWriteArrayList<>();
	private final Set<InetAddress> interfaces = Collections.synchronizedSet(new LinkedHashSet<>());
	private final Set<InetAddress> hosts = Collections.synchronizedSet(new LinkedHashSet<>());
	private volatile Set<InterfaceType> detectInterfaces;
	private boolean running;
	private volatile boolean cancelling;

	public void addHostFinder(HostFinder finder) {
		hostFinders.add(finder);
	}

	public void addHostServiceFinder(HostServiceFinder finder) {
		hostServiceFinders.add(finder);
	}

	/**
	 * The kinds of this machine's addresses that are searched beside the interfaces added; null
	 * searches the added ones alone.
	 */
	public void setDetectInterfaces(Set<InterfaceType> detectInterfaces) {
		this.detectInterfaces = detectInterfaces;
	}

	public Collection<InetAddress> getInterfaces() {
		return interfaces;
	}

	public void addInterface(InetAddress address) {
		interfaces.add(address);
	}

	public void addHost(InetAddress host) {
		hosts.add(host);
	}

	public void removeHost(InetAddress host) {
		hosts.remove(host);
	}

	public void addListener(FinderListener listener) {
		listeners.add(listener);
	}

	public void removeListener(FinderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Asks a running find() to stop; isCancelling() stays true until it has.
	 */
	public synchronized void cancel() {
		cancelling = running;
	}

	public boolean isCancelling() {
		return cancelling;
	}

	public void find(FindType type) throws IOException {
		synchronized (this) {
			running = true;
		}
		var phase = new ProgressPhase();
		try {
			fire(new FinderEvent(FinderEvent.Type.phaseAdded, phase, null));
			phase.setMessage("Finding hosts");
			var addresses = new LinkedHashSet<>(interfaces);
			var detect = detectInterfaces;
			if (detect != null)
				addresses.addAll(Util.getAllAddresses(detect.toArray(new InterfaceType[0])));
			var targets = new LinkedHashSet<InetAddress>();
			for (var address : addresses) {
				for (var finder : hostFinders)
					targets.addAll(finder.findHosts(address));
			}
			synchronized (hosts) {
				targets.addAll(hosts);
			}
			for (var host : targets) {
				for (var finder : hostServiceFinders) {
					if (cancelling)
						return;
					phase.setMessage(MessageFormat.format("Probing {0}", host.getHostAddress()));
					var found = finder.findService(host);
					if (found.isPresent())
						fire(new FinderEvent(FinderEvent.Type.hostServiceFound, phase, found.get()));
				}
			}
		} finally {
			fire(new FinderEvent(FinderEvent.Type.phaseRemoved, phase, null));
			synchronized (this) {
				running = false;
				cancelling = false;
			}
		}
	}

	private void fire(FinderEvent event) {
		listeners.forEach(l -> l.finderEvent(event));
	}
}
