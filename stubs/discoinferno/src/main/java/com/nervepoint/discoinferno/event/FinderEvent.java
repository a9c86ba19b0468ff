package com.nervepoint.discoinferno.event;

import com.nervepoint.discoinferno.domain.HostService;

/**
 * Stand-in (discoinferno is not served): a phase that starts or ends, or a service found.
 */
public final class FinderEvent {

	public enum Type {
		phaseAdded, phaseRemoved, hostServiceFound
	}

	private final Type type;
	private final ProgressPhase phase;
	private final HostService hostService;

	public FinderEvent(Type type, ProgressPhase phase, HostService hostService) {
		this.type = type;
		this.phase = phase;
		this.hostService = hostService;
	}

	public Type getType() {
		return type;
	}

	public ProgressPhase getPhase() {
		return phase;
	}

	/**
	 * The service found, for hostServiceFound; null otherwise.
	 */
	public HostService getHostService() {
		return hostService;
	}
}
