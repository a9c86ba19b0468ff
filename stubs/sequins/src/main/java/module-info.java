/**
 * Stand-in for the sequins console library, which no registry serves: only the members that
 * com.pellevia.lib and its README example call, and one console Progress and Prompter.
 */
module com.sshtools.sequins {
	exports com.sshtools.sequins;
}
