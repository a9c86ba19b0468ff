/*
 * Maps each target platform to the name of the helper file used for it.
 */
package com.pellevia.lib;

public enum Platform {
	LinuxAmd64, LinuxAarch64, Unix, Windows, Osx;

	public String getHelperFileName() {
		switch (this) {
		case LinuxAmd64:
			return "pellevia-linux-amd64.sh";
		case LinuxAarch64:
			return "pellevia-linux-aarch.sh";
		case Unix:
			return "pellevia-unix.sh";
		case Windows:
			return "pellevia-windows.exe";
		case Osx:
			return "pellevia-macos.dmg";
		// Every constant has a case, so this branch is reached only by a constant added without
		// one.
		default:
			throw new UnsupportedOperationException();
		}
	}

}
