package com.nervepoint.discoinferno.event;

/**
 * Stand-in (discoinferno is not served).
 */
public interface FinderListener {

	void finderEvent(FinderEvent evt);
}
