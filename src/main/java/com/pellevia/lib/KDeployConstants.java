/*
 * Holds shared application constants. The private constructor prevents instantiation.
 */
package com.pellevia.lib;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class KDeployConstants {

	/**
	 * Resolved from user.home when the class is initialized. For example, a home of /home/user
	 * gives /home/user/.kdeploy/kdeploy.cfg.
	 */
	public static final Path DEFAUL_CACHED_DIRECTIVES_FILE = Paths.get(System.getProperty("user.home")).resolve(".kdeploy").resolve("kdeploy.cfg");

	public final static String APP_ID = "com.sshtools.KDeploy";
	public static final String DEFAULT_NIX_PATH = "/usr/local/pellevia/";
	public static final String DEFAULT_WINDOWS_PATH = "C:\\Program Files\\ExampleVendor\\SSH Key Management for Teams\\";

	private KDeployConstants() {
	}
}
