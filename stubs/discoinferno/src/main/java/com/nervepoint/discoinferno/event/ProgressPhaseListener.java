package com.nervepoint.discoinferno.event;

/**
 * Stand-in (discoinferno is not served).
 */
public interface ProgressPhaseListener {

	void progressUpdated(ProgressPhase phase);
}
