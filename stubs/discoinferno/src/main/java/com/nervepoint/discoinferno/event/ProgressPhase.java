package com.nervepoint.discoinferno.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in (discoinferno is not served): one phase of a search, whose message its listeners hear
 * of each time it changes.
 */
public final class ProgressPhase {

	private final List<ProgressPhaseListener> listeners = new CopyOnWriteArrayList<>();
	private volatile String message = "";

	public void addListener(ProgressPhaseListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ProgressPhaseListener listener) {
		listeners.remove(listener);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
		listeners.forEach(l -> l.progressUpdated(this));
	}
}
