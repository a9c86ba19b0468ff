package com.sshtools.sequins;

/**
 * Stand-in for sequins' Terminal (not served): only the answer parsing that is called.
 */
public final class Terminal {

	private Terminal() {
	}

	/**
	 * y, yes, true and on (any case) are yes; a blank value gives the default; anything else is no.
	 */
	public static boolean isYes(String value, boolean defaultValue) {
		if (value == null || value.isBlank())
			return defaultValue;
		switch (value.trim().toLowerCase()) {
		case "y":
		case "yes":
		case "true":
		case "on":
			return true;
		default:
			return false;
		}
	}
}
