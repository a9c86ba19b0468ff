/**
 * Stand-in for the discoinferno network discovery library, which no registry serves: only the
 * members that com.pellevia.lib's SshServerFinder and its README example call. It never sweeps
 * a subnet; it probes only this machine's own addresses and the hosts added to it.
 */
module com.nervepoint.discoinferno {
	exports com.nervepoint.discoinferno;
	exports com.nervepoint.discoinferno.domain;
	exports com.nervepoint.discoinferno.event;
	exports com.nervepoint.discoinferno.service;
}
