/*
 * Installs a key-server helper on a remote Windows, macOS or Linux host over SSH and SFTP, then
 * sets up sshd so each assigned user's authorized keys come from that server. doCommand checks the
 * local test key, runs the inherited command and installs the platform-specific helper.
 * afterCommand then opens a new session and picks either the AuthorizedKeysCommand directive or
 * scheduled synchronization, records that choice in the team configuration and registers each
 * user. It then optionally tests login with the test key and applies root-login and password
 * changes to sshd_config. The inherited ssh and sftp fields are shared by most helpers here, so
 * those helpers must run while a session is open.
 */
package com.pellevia.lib;

import com.sshtools.client.PrivateKeyFileAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.client.sftp.TransferCancelledException;
import com.sshtools.client.shell.ShellTimeoutException;
import com.sshtools.common.config.AdaptiveConfiguration;
import com.sshtools.common.logger.Log;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.authorized.AuthorizedKeyFile;
import com.sshtools.common.sftp.PosixPermissions;
import com.sshtools.common.sftp.SftpFileAttributes;
import com.sshtools.common.sftp.SftpStatusException;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.sshd.config.GlobalConfiguration;
import com.sshtools.common.sshd.config.MatchEntry;
import com.sshtools.common.sshd.config.SshdConfigFile;
import com.sshtools.common.sshd.config.SshdConfigFileEntry;
import com.sshtools.common.sshd.config.SshdConfigFileWriter;
import com.sshtools.common.util.FileUtils;
import com.sshtools.common.util.Utils;
import com.sshtools.sequins.Progress;
import com.sshtools.sequins.Progress.Level;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Performs automated SSH key management integration for Windows, Linux and macOS
 * systems.
 * 
 * <p>
 * If you wish to test authentication at the end of the process you need to
 * supply a test key. The test connects as the connecting user when that user is
 * provisioned, otherwise as the first assigned user.
 * </p>
 */
public class SshKeyDeployAutomation extends SshKeyCleanAutomation {

	/**
	 * Extra accounts to register; checked for null before the assignment loop, and its first entry
	 * is the test login when the connecting user is not provisioned.
	 */
	private final List<String> users;
	/**
	 * Local private key for the final login test; doCommand rejects a path that does not exist
	 * before any remote work starts.
	 */
	private final Optional<Path> testKey;
	/**
	 * Passed to the helper installer and written into the team configuration; every use calls
	 * orElseThrow, so an install without it fails with NoSuchElementException.
	 */
	private final Optional<String> authenticationKey;
	private final boolean provisionConnectingUser;
	private final boolean removePasswordAuthentication;
	private final boolean preventRootLogin;
	/**
	 * Starting value only; afterCommand copies it and forces synchronization when SELinux is
	 * enforcing, without changing this field.
	 */
	private final boolean defaultForceSyncronization;
	/**
	 * Local directory in which the helper installer file is resolved.
	 */
	private final Path tools;
	/**
	 * When set, afterCommand skips strategy selection and user assignment, and the Windows install
	 * keeps the administrators Match block.
	 */
	private final boolean upgradeHelpersOnly;

	SshKeyDeployAutomation(SshKeyDeployAutomationBuilder builder) {
		super("kdeploy", builder);
		tools = builder.tools;
		users = builder.users;
		testKey = builder.testKey;
		authenticationKey = builder.authenticationKey;
		provisionConnectingUser = builder.provisionConnectingUser;
		removePasswordAuthentication = builder.removePasswordAuthentication;
		preventRootLogin = builder.preventRootLogin;
		upgradeHelpersOnly = builder.upgradeHelpersOnly;
		defaultForceSyncronization = builder.forceSyncronization;
	}

	/**
	 * The test key is checked before super.doCommand so a missing file stops the run before
	 * anything changes on the host. Checked exceptions outside the signature are rethrown as
	 * IllegalStateException carrying the same message.
	 */
	@Override
	protected void doCommand(Progress progress) throws IOException, SshException, ShellTimeoutException {

		try {

			if (testKey.isPresent())
				if (!Files.exists(testKey.get()))
					throw new IOException(MessageFormat.format("The test key {0} does not exist",
							testKey.get().getFileName().toString()));

			super.doCommand(progress);

			// Runs after the inherited command, which leaves the session that the installer's sftp
			// and sudo calls use.
			installDependencies(progress);
		} catch (RuntimeException re) {
			throw re;
		} catch (IOException | SshException | ShellTimeoutException e) {
			throw e;
		} catch (Throwable e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Opens a new SSH session and SFTP client for the finishing steps and runs them through
	 * runInShell; finally always disconnects and clears both fields, even when a step throws.
	 */
	@Override
	protected void afterCommand(Progress progress) {
		try {
			try (Progress innerProgress = progress.newJob("Finishing")) {
				try (Progress connectProgress = innerProgress.newJob("Connecting again")) {
					ssh = connect(connectProgress);
				}
				sftp = SftpClient.SftpClientBuilder.create().withClient(ssh).build();
				try {
					// The lambda cannot throw checked exceptions, so IOException travels as
					// UncheckedIOException and anything else as IllegalStateException; the outer
					// catch rethrows runtime exceptions unchanged.
					runInShell(() -> {
						// Local copy so that the SELinux override applies to this run only.
						boolean forceSyncronization = defaultForceSyncronization;
						try {

							if (!upgradeHelpersOnly) {
								/*
								 * If SELinux is running in enforcing mode, fall back to key synchronization
								 */
								if (checkSELinux()) {
									innerProgress.message(Level.WARNING,
											"SELinux is set to enforcing mode so am switching to key synchronization strategy.");
									forceSyncronization = true;
								}

								// False when synchronization is forced, on Windows, on a
								// non-OpenSSH server, or on OpenSSH older than 6.8; in every other
								// case sshd is configured to call the helper directly.
								if (supportsAuthorizedKeysCommand(forceSyncronization, innerProgress)) {
									installAuthorizedKeysCommand(innerProgress);
									saveStrategy(innerProgress, "AuthorizedKeysCommand");
								} else {
									// Windows records no strategy here; its scheduled update is
									// created per user by setupRemoteAssignment.
									if (this.platform != Platform.Windows) {
										saveStrategy(innerProgress, "CronJob");
									}
									if (forceSyncronization) {
										innerProgress.message(Level.NORMAL,
												"Key synchronization has been forced");
									} else {
										innerProgress.message(Level.NORMAL,
												"{0} does not currently support AuthorizedKeysCommand directive",
												this.id);
									}
								}

								// Failing to assign the connecting user aborts the finish, while
								// failures for listed users are only reported and the loop moves
								// on.
								if (provisionConnectingUser) {
									if (!setupRemoteAssignment(forceSyncronization, innerProgress, getUsername())) {
										throw new IOException("Could not assign administrative user");
									}
								}
								if (Objects.nonNull(users)) {
									for (String user : users)
										setupRemoteAssignment(forceSyncronization, innerProgress, user);

								}

								innerProgress.message(Level.NORMAL, "User assignment complete");
							}

							// Password and root-login changes are applied only after the test key
							// has actually logged in, so with no test key these changes are never
							// made.
							if (testConfiguration(innerProgress) && hasConfigurationChanges()) {
								innerProgress.message(Level.NORMAL, "Processing configuration changes");
								processConfigurationChanges(innerProgress);
							}

							innerProgress.message(Level.NORMAL, "Key server integration completed");

						} catch (IOException t) {
							throw new UncheckedIOException(t.getMessage(), t);
						} catch (Exception e) {
							throw new IllegalStateException(e.getMessage(), e);
						}
					});
				} finally {
					ssh.disconnect();
					ssh = null;
					sftp = null;
				}
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Sets SynchronizationStrategy in the global section of the team configuration and saves the
	 * whole file back to the team configuration path.
	 */
	private void saveStrategy(Progress progress, String strategy)
			throws IOException, SshException, ShellTimeoutException, SftpStatusException {
		SshdConfigFile teamConfig = getTeamConfig();
		teamConfig.getGlobalConfiguration().enable("SynchronizationStrategy", strategy);
		saveConfiguration(progress, teamConfig, getTeamConfigPath());
	}

	/**
	 * Check SELinux status. This runs getenforce and checks if it returns that we
	 * are in enforcing mode.
	 * 
	 * @return enforcing
	 */
	private boolean checkSELinux() {
		if (platform == Platform.LinuxAarch64 || platform == Platform.LinuxAmd64) {
			try {
				String status = sudoWithOutput("getenforce", true);
				if (!status.toLowerCase().contains("enforcing")) {
					return false;
				}
				return true;
			} catch (Throwable e) {
			}
		}
		return false;
	}

	/**
	 * Waits two seconds, ignoring interruption, then runs authorizedKeys for the user so keys are
	 * present before the first scheduled run.
	 */
	private void runSynchronizeKeys(Progress progress, String home, String user)
			throws IOException, SshException, ShellTimeoutException {
		progress.message(Level.NORMAL, "Performing first synchronization");

		/*
		 * Give the assignment time to replicate
		 */
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		execute(String.format("authorizedKeys -u %s", user), true,
				"Failed to synchronize authorized keys from the server!");
	}

	/**
	 * Returns true only when a test key is present and login with it succeeds; a failed login
	 * throws instead of returning false. The test uses its own client with a 60 second
	 * authentication timeout and asks for a passphrase through readPassword; try-with-resources
	 * closes that client.
	 */
	private boolean testConfiguration(Progress progress) throws IOException, SshException, ShellTimeoutException, InvalidPassphraseException {

		String username = getUsername();
		if (!provisionConnectingUser) {
			if(users.isEmpty()) {
				progress.message(Level.WARNING, "Cannot test as no users were assigned");
				return false;
			}
			username = users.get(0);
		}
		
		if (testKey.isPresent()) {
			progress.message(Level.NORMAL,"Testing authentication with user {0}", username);
			try(SshClient ssh = SshClient.SshClientBuilder.create().
					withTarget(getHost(), getPort()).withUsername(username).build()) {
				ssh.authenticate(new PrivateKeyFileAuthenticator(testKey.get(),(keyinfo) -> readPassword(keyinfo, false)), 60000);
				if(!ssh.isAuthenticated())
					throw new IOException("Could not authenticate with test key!");
				progress.message(Level.NORMAL, "Test authentication succeeded");
				return true;
			}
		}
		return false;
	}

	/**
	 * Windows asks a helper executable in the fixed install directory; other platforms rely on
	 * shell tilde expansion, so "echo ~deploy" prints the home path of user deploy.
	 */
	protected String getHomeDirectory(Platform platform, String user) throws IOException, SshException, ShellTimeoutException {
		switch (platform) {
		case Windows:
			return execute(
					String.format("\"%sHomeDirectory.exe\" %s",
							"C:\\Program Files\\Jadaptive\\SSH Key Management for Teams\\", user),
					true, "Failed to resolve users home directory");
		default:
			return execute("echo ~" + user, true, "Failed to resolve users home directory");
		}
	}

	/**
	 * Registers one user with the key server and, when AuthorizedKeysCommand is not used,
	 * schedules key updates and runs a first sync. Any exception is reported through
	 * progress.error and turns into false, so callers decide whether a failure is fatal.
	 */
	private boolean setupRemoteAssignment(boolean forceSynchronization, Progress progress, String user) {
		
		String linkPath = FileUtils.checkEndsWithSlash(getConfig("LinkPath", "/usr/local/bin/"));

		try {
			try (Progress innerProgress = progress.newJob("Authorizing account {0} for remote assignment", user)) {
				String home = getHomeDirectory(platform, user);

				// Check if existing keys exist
				boolean moveAuthorizedKeys = false;
				// The move prompt appears only when the current authorized_keys parses to at least
				// one key; orElseThrow means a prompter must be configured in that case.
				if (hasExistingKeys(user, home)) {
					innerProgress.message(Level.NORMAL, "Have existing keys for {0}", user);
					moveAuthorizedKeys = getPrompter().orElseThrow().noYes(
							"Move {0}'s existing authorized_keys to static_keys so they can still be used for authentication?",
							user);
				}

				switch (platform) {
				case Windows:
					String windowsInstallPath = getConfig("InstallPath",
							"C:\\Program Files\\Jadaptive\\SSH Key Management for Teams\\");
					if (moveAuthorizedKeys)
						execute(String.format("move \"%s\\.ssh\\authorized_keys\" \"%s\\.ssh\\static_keys\"", home, home),
								true, "Moving authorized_keys to static_keys failed!");

					execute(String.format("cmd.exe /c \"%sRegisterRemoteAssign.exe\" %s", windowsInstallPath, user),
							true, "Register remote assignment failed!");

					// Without AuthorizedKeysCommand, Windows performs an immediate update and then
					// schedules recurring updates for this user.
					if (!supportsAuthorizedKeysCommand(forceSynchronization, innerProgress)) {
						
						innerProgress.message(Level.NORMAL, "Not using AuthorizedKeysCommand");
						
						execute(String.format("cmd.exe /c \"%sAuthorizedKeys.exe\" /update %s", windowsInstallPath,
								user), true, "Initial synchronization of authorized keys failed!");

						execute(String.format("cmd.exe /c \"%sScheduleKeySynchronization.exe\" %s", windowsInstallPath,
								user), true, "Failed to schedule the authorized keys update!");
					}
					else {
						innerProgress.message(Level.NORMAL, "AuthorizedKeysCommand will be used");
					}
					
					break;
				
				default:
					// The default command is written with a leading backslash, which in a POSIX
					// shell skips any alias named mv.
					if (moveAuthorizedKeys) {
						innerProgress.message(Level.NORMAL, "Moving authorized_keys");
						sudoWithOutput(
								String.format("%s %s/.ssh/authorized_keys %s/.ssh/static_keys",
										getConfig("MoveCommand", "\\mv"), home, home),
								true);
					}

					// Uses the symlink created in the link path by installDependencies.
					sudoWithOutput(String.format("%sregisterRemoteAssign %s", linkPath, user), true);

					// Scheduled synchronization needs both a cron entry and an initial sync, since
					// the entry runs only once an hour.
					if (!supportsAuthorizedKeysCommand(forceSynchronization, innerProgress)) {
						
						innerProgress.message(Level.NORMAL, "Not using AuthorizedKeysCommand");
						
						installSynchronizationCronJob(innerProgress, home, user);
						runSynchronizeKeys(innerProgress, home, user);
					}
					else {
						innerProgress.message(Level.NORMAL, "AuthorizedKeysCommand will be used");
					}
				}
				return true;
			}
		} catch (Exception e) {
			progress.error("{0} could not be assigned.", e, user);
			return false;
		}
	}

	/**
	 * Reads the user's authorized_keys through the shell and parses it; true when at least one key
	 * is parsed.
	 */
	private boolean hasExistingKeys(String user, String home) throws IOException, SshException, ShellTimeoutException {
		String existingKeys;
		switch (platform) {
		case Windows:
			existingKeys = execute(String.format("type \"%s\\.ssh\\authorized_keys\"", home));
			break;
		default:
			existingKeys = execute(String.format("cat %s/.ssh/authorized_keys", home));
			break;
		}
		AuthorizedKeyFile file = new AuthorizedKeyFile(existingKeys);
		return file.getKeys().size() > 0;
	}

	/**
	 * Resolves the link path, install path, machine ID and local helper file, then uploads and
	 * runs the platform installer. A missing local helper throws before anything is uploaded. The
	 * helper file name comes from configuration or from the platform default.
	 */
	private void installDependencies(Progress progress)
			throws IOException, SshException, ShellTimeoutException, SftpStatusException, TransferCancelledException,
			PermissionDeniedException {

		try (Progress innerProgress = progress.newJob("Installing dependencies")) {

			String linkPath = FileUtils.checkEndsWithSlash(getConfig("LinkPath", "/usr/local/bin/"));
			String installPath = getInstallPath();
			// Reusing a stored ID keeps the host's identity across reinstalls; a new UUID is made
			// only when none can be read or validated.
			String uuid = collectOrGenerateMachineId(innerProgress);
			Path helper = tools.resolve(getConfig("Helper", this.platform.getHelperFileName()));
			if (!Files.exists(helper))
				throw new IOException(MessageFormat.format("No helper {0} found for the detected platform {1}.",
						helper.toString(), this.platform));

			switch (platform) {
			case Windows:

				if (!upgradeHelpersOnly)
					removeAdministratorsAuthorizedKeysConfiguration(innerProgress);

				innerProgress.message(Level.NORMAL, "Uploading helper program");

				// Uploaded under its bare file name, so it lands in the SFTP session's default
				// directory, where the following start command finds it.
				sftp.put(helper.toAbsolutePath().toString(), helper.getFileName().toString());

				innerProgress.message(Level.NORMAL, "Installing helper program");
				execute(String.format("start /WAIT %s /exenoui /qn URL=%s ID=%s KEY=%s APPDIR=\"%s\"",
						helper.getFileName().toString(), keyServer, uuid, authenticationKey.orElseThrow(), installPath), true,
						"Installation of the key management scripts failed!");

				try {
					innerProgress.message(Level.NORMAL, "Removing installer");
					// A failed removal only warns, because the install itself has already
					// succeeded.
					sftp.rm(helper.getFileName().toString());
				} catch (SftpStatusException e) {
					innerProgress.message(Level.WARNING, "The installation file could not be removed.");
				}

				restartService(innerProgress);

				break;
			case Osx:

				// On a reinstall the team configuration is copied aside first and restored after
				// the installer has run.
				boolean previousInstall = checkInstalled(innerProgress);
				if (previousInstall) {
					backupTeamConfiguration(innerProgress);
				}

				String osxHelperName = helper.getFileName().toString();
				innerProgress.message(Level.NORMAL, "Uploading helper program");
				sftp.put(helper.toAbsolutePath().toString(), osxHelperName);
				
				innerProgress.message(Level.NORMAL, "Mounting DMG");
				
				// The disk image is uploaded and attached with hdiutil; its output is scanned for
				// the line that ends in the volume's mount point.
				String output = sudoWithOutput(String.format("hdiutil attach %s", osxHelperName), true);
				String mountPath = null;
				try(StringReader reader = new StringReader(output)) {
					BufferedReader r = new BufferedReader(reader);
					String line;
					while((line = r.readLine()) != null) {
						if(line.endsWith("/Volumes/pellevia")) {
							break;
						}
					}
					// The first space-separated token of the matched line is kept as the device to
					// unmount; for example "/dev/disk4s1 ... /Volumes/pellevia" yields
					// "/dev/disk4s1". With no match, line is null and the unmount is skipped.
					if(line != null) {
						String[] elements = line.split(" ");
						if(elements.length > 0) {
							mountPath = elements[0].trim();
						}
					}
				}
				
				// mkdir and ln -s report an error when the target already exists, as it does on a
				// reinstall.
				sudoWithExitCode("mkdir " + linkPath, false);
				innerProgress.message(Level.NORMAL, "Installing helper program");
				sudoWithExitCode("mkdir " + installPath, false);
				// Copies the volume contents into the parent of the install path, and the install
				// path's own directory comes from the image.
				sudoWithExitCode(String.format("%s -R /Volumes/pellevia/* %s", getConfig("CopyCommand", "\\cp"), 
					FileUtils.getParentPath(installPath)), false);
				sudoWithExitCode("chmod -R 755 " + installPath, false);
				
				if(mountPath != null) {
					innerProgress.message(Level.NORMAL, "Unmounting DMG");
					sudoWithExitCode("diskutil unmount " + mountPath, false);
				}
				
				innerProgress.message(Level.NORMAL, "Linking commands to {0}", linkPath);
				sudoWithExitCode("ln -s " + installPath + "authorizedKeys " + linkPath + "authorizedKeys", false);
				sudoWithExitCode("ln -s " + installPath + "registerRemoteAssign " + linkPath + "registerRemoteAssign", false);
				sudoWithExitCode("ln -s " + installPath + "unregisterRemoteAssign " + linkPath + "unregisterRemoteAssign", false);
				sudoWithExitCode("chmod 755 " + linkPath + "authorizedKeys", false);
				sudoWithExitCode("chmod 755 " + linkPath + "registerRemoteAssign", false);
				// Writes KeyServer, AuthenticationKey and MachineId as tab-separated lines through
				// sudo tee, discarding tee's echo of the text.
				sudoWithExitCode(String.format(
						"echo \"KeyServer\\t\\t%s\\nAuthenticationKey\\t%s\\nMachineId\\t\\t%s\" | sudo tee %sconf/pellevia_config >/dev/null",
						keyServer, authenticationKey.orElseThrow(), uuid, installPath), true);

				try {
					innerProgress.message(Level.NORMAL, "Removing DMG");
					sftp.rm(osxHelperName);
				} catch (SftpStatusException e) {
					innerProgress.message(Level.WARNING, "The installation file could not be removed.");
				}

				// The restored file may hold values from an earlier install, so
				// correctTeamConfiguration realigns them with this run.
				if (previousInstall) {
					restoreTeamConfiguration(innerProgress);
					correctTeamConfiguration(innerProgress, uuid);
				}

				break;
			default:

				previousInstall = checkInstalled(innerProgress);
				if (previousInstall) {
					backupTeamConfiguration(innerProgress);
				}

				String unixHelperName = helper.getFileName().toString();
				innerProgress.message(Level.NORMAL, "Uploading helper program");
				sftp.put(helper.toAbsolutePath().toString(), unixHelperName);

				sudoWithExitCode("mkdir " + linkPath, false);
				// The uploaded installer is made executable and then run quietly with the install
				// directory, key server, authentication key and machine ID.
				sudoWithExitCode(String.format("chmod a+x %s", unixHelperName), false);

				innerProgress.message(Level.NORMAL, "Installing helper program");
				sudoWithExitCode(
						String.format("./%s -q -dir %s -Vdomain=%s -VauthenticationKey=%s -VmachineId=%s",
								unixHelperName, installPath, keyServer, authenticationKey.orElseThrow(), uuid),
						true);

				innerProgress.message(Level.NORMAL, "Linking commands to {0}", linkPath);

				sudoWithExitCode("ln -s " + installPath + "authorizedKeys " + linkPath + "authorizedKeys", false);
				sudoWithExitCode("ln -s " + installPath + "registerRemoteAssign " + linkPath + "registerRemoteAssign",
						false);
				sudoWithExitCode("ln -s " + installPath + "unregisterRemoteAssign " + linkPath + "unregisterRemoteAssign",
						false);
				sudoWithExitCode("chmod 755 " + linkPath + "authorizedKeys", false);
				sudoWithExitCode("chmod 755 " + linkPath + "registerRemoteAssign", false);

				try {
					innerProgress.message(Level.NORMAL, "Removing installer");
					sftp.rm(unixHelperName);
				} catch (SftpStatusException e) {
					innerProgress.message(Level.WARNING, "The installation file could not be removed.");
				}

				if (previousInstall) {
					restoreTeamConfiguration(innerProgress);
					correctTeamConfiguration(innerProgress, uuid);
				}
			}

		}
	}

	/**
	 * Compares KeyServer, AuthenticationKey and MachineId with the current values and, when any
	 * differs, sets all three and uploads the rewritten file over the team configuration path.
	 */
	private void correctTeamConfiguration(Progress innerProgress, String uuid) throws IOException,
			SshException, ShellTimeoutException, SftpStatusException, TransferCancelledException {
		
		SshdConfigFile teamConfig = getTeamConfig();
		GlobalConfiguration global = teamConfig.getGlobalConfiguration();
		if (!global.getEntry("KeyServer").getValue().equals(keyServer)
				|| !global.getEntry("AuthenticationKey").getValue().equals(authenticationKey.orElseThrow())
				|| !global.getEntry("MachineId").getValue().equals(uuid)) {
			innerProgress.message(Level.WARNING, "Correcting out of date configuration");
			
			global.getEntry("KeyServer")
					.setValue(keyServer);
			global.getEntry("AuthenticationKey")
					.setValue(authenticationKey.orElseThrow());
			global.getEntry("MachineId")
			.setValue(uuid);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			SshdConfigFileWriter stringWriter = new SshdConfigFileWriter(out);
			stringWriter.write(teamConfig);
			sftp.put(new ByteArrayInputStream(out.toByteArray()), getTeamConfigPath());
		}
	}

	/**
	 * Copies the team configuration to the same path with ".old" appended, for example team.conf
	 * to team.conf.old; on Windows nothing is copied.
	 */
	private void backupTeamConfiguration(Progress progress) throws SshException, IOException, ShellTimeoutException {
		String path = getTeamConfigPath();
		progress.message(Level.NORMAL, "Backing up {0}", path);
		String configOldPath = String.format("%s.old", path);
		switch (platform) {
		case Windows:
			break;
		default:
			sudoWithExitCode(String.format("%s %s %s", getConfig("CopyCommand", "\\cp"), path, configOldPath), true);
			break;
		}
	}

	/**
	 * Copies the ".old" file back over the team configuration; on Windows nothing is copied.
	 */
	private void restoreTeamConfiguration(Progress progress) throws SshException, IOException, ShellTimeoutException {
		String path = getTeamConfigPath();
		progress.message(Level.NORMAL, "Restoring {0}", path);
		String configOldPath = String.format("%s.old", path);
		switch (platform) {
		case Windows:
			break;
		default:
			sudoWithExitCode(String.format("cp %s %s", configOldPath, path), true);
			break;
		}
	}

	/**
	 * Windows reads MachineID from the registry and takes the text after "REG_SZ". Other platforms
	 * read MachineId from the helper's config file. Any failure, including an ID that is not a
	 * valid UUID, falls through to a new random UUID.
	 */
	private String collectOrGenerateMachineId(Progress progress) {
		switch (platform) {
		case Windows:
			try {
				String output = sudoWithOutput(
						"REG QUERY \"HKEY_LOCAL_MACHINE\\Software\\Jadaptive\\SSH Key Management for Teams\" -v MachineID",
						true);
				String machineId = Utils.after(output, "REG_SZ").trim();
				return verifyMachineId(progress, machineId);
			} catch (IOException | SshException | ShellTimeoutException e) {
				// Leaving the switch skips the default branch and goes straight to generating a
				// UUID.
				break;
			}
		default:
			String installPath = getInstallPath();
			AdaptiveConfiguration cfg = new AdaptiveConfiguration();
			try {
				cfg.loadConfiguration(sudoWithOutput(
						String.format("cat %sconf/pellevia_config", FileUtils.checkEndsWithSlash(installPath)), true));
				String machineId = cfg.getGlobalConfig("MachineId");
				return verifyMachineId(progress, machineId);

			} catch (Throwable e) {
			}
		}
		progress.message(Level.NORMAL, "Could not find existing machine ID so generating a new UUID");
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns the ID unchanged if UUID.fromString accepts it, otherwise throws IOException so the
	 * caller generates a new one.
	 */
	private String verifyMachineId(Progress progress, String machineId) throws IOException {
		try {
			UUID.fromString(machineId);
			progress.message(Level.NORMAL, "Using existing machine ID {0}", machineId);
			return machineId;
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid machine id " + machineId);
		}
	}

	/**
	 * Looks for a "Match Group administrators" block in sshd_config; if it is active, the user
	 * must confirm. Declining aborts the install, and accepting comments out and disables the
	 * block before saving.
	 */
	private void removeAdministratorsAuthorizedKeysConfiguration(Progress progress) throws IOException, SshException,
			SftpStatusException, ShellTimeoutException {
		SshdConfigFile config = loadConfiguration(progress, getSshdConfigPath());
		Map<String, String> parameters = new HashMap<>();
		parameters.put("Group", "administrators");
		MatchEntry entry = config.findMatchEntry(parameters);
		if (Objects.nonNull(entry) && !entry.isCommentedOut()) {
			if (!getPrompter().orElseThrow().noYes(
					"WARNING: The configuration of this host uses a shared authorized_keys file for\n"
							+ "users in the Administrator's group. In order for SSH Key Management for Teams\n"
							+ "integration to work this configuration must be disabled and the configuration\n"
							+ "returned to each user having their own authorized_keys file. You can read more\n"
							+ "about this and reasoning behind it at https://docs.example/windows\n\n"
							+ "Please confirm that you want to proceed with this configuration change?\n")) {
				progress.message(Level.ERROR, "Setup cannot continue without permission!");
				throw new IOException("User does not accept configuration change required for Windows");
			}
			entry.addComment("Disabled by SSH Key Management for Teams (see https://docs.example/windows)");
			entry.disable();
			saveConfiguration(progress, config, getSshdConfigPath());
		}
	}

	/**
	 * The root-login change is skipped when the connecting account is root and is itself
	 * provisioned, since that account is the one used to connect and test. Removing passwords
	 * always counts as a change, and when root login is not blocked outright it falls back to
	 * "without-password". The file is saved and the service restarted only when changed is set.
	 */
	private void processConfigurationChanges(Progress progress)
			throws IOException, SshException, ShellTimeoutException, SftpStatusException {
		SshdConfigFile config = loadConfiguration(progress, getSshdConfigPath());
		boolean changed = false;
		if (preventRootLogin) {
			if (isRoot() && provisionConnectingUser) {
				progress.message(Level.WARNING, "PermitRootLogin cannot be changed because the account used to connect and test is root");
			} else {
				changed = reconfigurePermitRootLogin(progress, config, "no");
			}
		}
		if (removePasswordAuthentication) {
			reconfigureWithoutPassword(progress, config);
			if (!preventRootLogin) {
				reconfigurePermitRootLogin(progress, config, "without-password");
			}
			changed = true;
		}
		if (changed) {
			saveConfiguration(progress, config, getSshdConfigPath());
			restartService(progress);
		}
	}

	/**
	 * Returns false only when the entry already holds the value and is not commented out;
	 * otherwise it enables the entry with the new value and returns true.
	 */
	private boolean reconfigurePermitRootLogin(Progress progress, SshdConfigFile config, String value) {
		SshdConfigFileEntry e = config.getGlobalConfiguration().getEntry("PermitRootLogin");
		if (e.getValue().equals(value) && !e.isCommentedOut()) {
			progress.message(Level.NORMAL, "PermitRootLogin is already {0}", value);
			return false;
		} else {
			progress.message(Level.NORMAL, "Changing PermitRootLogin to {0}", value);
			config.getGlobalConfiguration().enable("PermitRootLogin", value);
			return true;
		}
	}

	private boolean hasConfigurationChanges() {
		return removePasswordAuthentication || preventRootLogin;
	}

	private void reconfigureWithoutPassword(Progress progress, SshdConfigFile file)
			throws IOException, SshException, ShellTimeoutException {
		progress.message(Level.NORMAL, "Removing password support from remote configuration");
		file.getGlobalConfiguration().enable("PasswordAuthentication", "no");
	}

	/**
	 * Checks that no directory from the link path up to the root has group or other write
	 * permission, asks before fixing any, then sets AuthorizedKeysCommand and
	 * AuthorizedKeysCommandUser, saves sshd_config and restarts the service.
	 */
	private void installAuthorizedKeysCommand(Progress progress)
			throws IOException, SshException, ShellTimeoutException, SftpStatusException {
		try (Progress innerProgress = progress.newJob("Configuring sshd with AuthorizedKeysCommand")) {
			SshdConfigFile config = loadConfiguration(innerProgress, getSshdConfigPath());
			String linkPath = FileUtils.checkEndsWithSlash(getConfig("LinkPath", "/usr/local/bin/"));
			
			/** 
			 *  sshd can reject the command with "Bad owner or permissions on ...." when a group or other
			 *  write bit is enabled anywhere up the tree. Walk up the tree and make sure these bits are not set.
			 */
			boolean validPermissions = true;
			Path linkDirectory = Paths.get(linkPath);
			Path tmp = linkDirectory;
			// Stops at the first directory with a write bit; an unresolvable stat throws and ends
			// the install.
			do {

				SftpFileAttributes attrs = sftp.stat(tmp.toAbsolutePath().toString());
				PosixPermissions perms = attrs.getPosixPermissions();
				if (perms.has(PosixFilePermission.GROUP_WRITE) || perms.has(PosixFilePermission.OTHERS_WRITE)) {
					validPermissions = false;
					break;
				}

				tmp = tmp.getParent();
			} while (tmp != null);

			if (!validPermissions) {
				if (!getPrompter().orElseThrow().noYes(
						"The group or other write permissions are enabled on the parent path to the\n"
								+ "authorizedKeys command directory. This will cause the server to reject any\n"
								+ "keys with a 'bad ownership / modes' error.\n\n"
								+ "Would you like me to fix this and remove the group and other write modes?\n")) {
					progress.message(Level.ERROR, "Setup cannot continue without fixing permissions!");
					throw new IOException("User does not accept file permissions change required");
				}

				tmp = linkDirectory;
				// Sets mode 0755 on each directory from the link path upward but not on "/"; for
				// /usr/local/bin that is /usr/local/bin, /usr/local and /usr. The whole mode is
				// replaced, not just the write bits.
				do {
					progress.message(Level.NORMAL, "Changing permissions on " + tmp.toString());
					// rwxr-xr-x
					sftp.chmod(
						PosixPermissions.PosixPermissionsBuilder.create().fromBitmask(0755L).build(),
						tmp.toAbsolutePath().toString());
					tmp  = tmp.getParent();
				} while( tmp != null && !tmp.toString().equals("/")) ;

			} else 
				progress.message(Level.NORMAL, "Install path has secure permissions");
			
			switch (platform) {
			case Windows:
				config.getGlobalConfiguration().enable("AuthorizedKeysCommand",
						getConfig("AuthorizedKeysCommand", getInstallPath() + "AuthorizedKeys.exe %u"));
				break;
			default:
				config.getGlobalConfiguration().enable("AuthorizedKeysCommand",
						getConfig("AuthorizedKeysCommand", linkPath + "authorizedKeys %u"));
				break;
			}
			// In sshd_config, %u expands to the name of the user logging in.
			config.getGlobalConfiguration().enable("AuthorizedKeysCommandUser",
					getConfig("AuthorizedKeysCommandUser", "%u"));
			saveConfiguration(innerProgress, config, getSshdConfigPath());
			restartService(innerProgress);
		}
	}

	/**
	 * Adds an hourly crontab entry that runs authorizedKeys for the user, unless the existing
	 * crontab already has a line mentioning authorizedKeys. The list, update and create commands
	 * can be overridden in configuration, with ${USER} and the other placeholders filled in by
	 * plain string replacement.
	 */
	private void installSynchronizationCronJob(Progress progress, String home, String user)
			throws IOException, SshException, ShellTimeoutException {
		progress.message(Level.NORMAL, "Creating synchronization cronjob");
		boolean install = true;

		String linkPath = FileUtils.checkEndsWithSlash(getConfig("LinkPath", "/usr/local/bin/"));
		String listCommand = getConfig("ListCrontab", "crontab -u ${USER} -l").replace("${USER}", user);
		String updateCommand = getConfig("UpdateCrontab", "crontab -u ${USER} -").replace("${USER}", user);

		try (BufferedReader reader = new BufferedReader(
				new StringReader(sudoWithOutput(listCommand, false)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("authorizedKeys")) {
					Log.info("Crontab already contains sync job [{}]", line);
					install = false;
					break;
				}
			}
		}

		if (install) {
			// A random minute spreads hosts across the hour; minute 17 gives "17 * * * *
			// /usr/local/bin/authorizedKeys -u deploy".
			int minute = new SecureRandom().nextInt(60);
			String cron = String.format("%d * * * * %sauthorizedKeys -u %s", minute, linkPath, user);
			// The default template prints the old crontab followed by the new line and pipes both
			// into the update command, so existing entries are kept.
			sudoWithExitCode(getConfig("CreateCrontab", "sh -c '(${ListCrontab}; echo \"${NewCrontab}\") | ${UpdateCrontab}'")
				.replace("${ListCrontab}", listCommand)
				.replace("${UpdateCrontab}", updateCommand)
				.replace("${NewCrontab}", cron), true);
		}
	}

	/**
	 * Returns true only for OpenSSH 6.8 or later when synchronization is not forced. For example,
	 * "OpenSSH_8.5p1 Ubuntu..." is cut at the first comma and matched as major 8, minor 5, which
	 * passes. The forced check comes after the version probe, so ssh -V still runs when
	 * synchronization is forced.
	 */
	private boolean supportsAuthorizedKeysCommand(boolean forceSyncronization, Progress progress)
			throws IOException, SshException, ShellTimeoutException {

		// The server's version banner must identify OpenSSH under protocol 2.0 or 1.99 before the
		// version command is run.
		if (platform == Platform.Windows || !(ssh.getRemoteIdentification().startsWith("SSH-2.0-OpenSSH")
				|| ssh.getRemoteIdentification().startsWith("SSH-1.99-OpenSSH")))
			return false;

		String output = sudoWithOutput(getConfig("OpenSshVersion", "ssh -V"), true);

		// OpenSSH_8.5p1 Ubuntu-1ubuntu0.1, OpenSSL 1.1.1l 24 Aug 2021
		String version = output.split(",")[0];

		Pattern major = Pattern.compile("^(.*)_([0-9])\\.([0-9]).*$");
		Matcher m = major.matcher(version);
		if (!m.find())
			return false;

		int majorVersion = Integer.parseInt(m.group(2));
		int minorVersion = Integer.parseInt(m.group(3));
		if (majorVersion < 6 || (majorVersion == 6 && minorVersion < 8)) {
			return false;
		}

		if (forceSyncronization)
			return false;

		return true;
	}
}
