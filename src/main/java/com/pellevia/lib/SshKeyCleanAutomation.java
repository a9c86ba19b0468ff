/*
 * Connects to a remote SSH host, works out its operating system, can back up its sshd
 * configuration, and afterwards removes a key-management integration from the host. runCommand
 * opens SFTP and builds an AdaptiveConfiguration from a cached or downloaded directives file. It
 * then runs doCommand inside a shell task, which stores its ExpectShell in a field. afterCommand
 * reconnects and, in a new shell task, uninstalls helpers, strips cron entries and disables the
 * AuthorizedKeysCommand directives. The execute and sudo helpers need the shell field, getConfig
 * needs adaptiveConfiguration, and most branching needs platform, so detection must come before
 * the other steps.
 */
package com.pellevia.lib;

import com.sshtools.client.PseudoTerminalModes;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.client.sftp.TransferCancelledException;
import com.sshtools.client.shell.ExpectShell;
import com.sshtools.client.shell.ShellProcess;
import com.sshtools.client.shell.ShellTimeoutException;
import com.sshtools.client.tasks.ShellTask;
import com.sshtools.common.config.AdaptiveConfiguration;
import com.sshtools.common.logger.Log;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.SftpStatusException;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.sshd.config.SshdConfigFile;
import com.sshtools.common.sshd.config.SshdConfigFileReader;
import com.sshtools.common.sshd.config.SshdConfigFileWriter;
import com.sshtools.common.util.FileUtils;
import com.sshtools.common.util.IOUtils;
import com.sshtools.common.util.Utils;
import com.sshtools.sequins.Progress;
import com.sshtools.sequins.Progress.Level;
import com.sshtools.sequins.Prompter;
import com.sshtools.sequins.Terminal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class SshKeyCleanAutomation  extends AbstractSshAutomation {

	/**
	 * Set by runInShell when the shell channel opens; the execute and sudo helpers all send their
	 * commands through it, so they only work inside a runInShell task.
	 */
	private ExpectShell shell;

	/**
	 * Lives only while a command or the cleanup step runs; both runCommand and afterCommand set it
	 * back to null when they finish.
	 */
	protected SftpClient sftp;

	/**
	 * OS id and version come from the detection helpers and are passed to the pattern lookups in
	 * getConfig; platform stays null until determinePlatform returns.
	 */
	protected String id;
	protected String version;
	protected Platform platform;
	protected AdaptiveConfiguration adaptiveConfiguration;

	protected final String keyServer;
	protected final int keyServerPort;
	protected final boolean confirmConfigChanges;

	private final Optional<Path> directivesFile;
	private final Optional<Path> defaultDirectivesFile;
	private final Optional<Path> directivesDirectory;
	private final boolean backupConfiguration;
	private final boolean updateDirectivesFile;
	/**
	 * Holds only lookups that found a value, so a key that falls back to its default is looked up
	 * again on each call.
	 */
	private final Map<String, String> cachedConfig = new HashMap<>();

	SshKeyCleanAutomation(SshKeyCleanAutomationBuilder builder) {
		this("kclean", builder);
	}

	SshKeyCleanAutomation(String commandName, AbstractSshKeyCleanAutomationBuilder<?,?> builder) {
		super(builder, commandName);
		// A key server is required; an empty Optional throws NoSuchElementException here, before
		// any connection work.
		this.keyServer = builder.keyServer.orElseThrow();
		this.keyServerPort = builder.keyServerPort;
		this.directivesFile = builder.directivesFile;
		this.directivesDirectory = builder.directivesDirectory;
		this.backupConfiguration = builder.backupConfiguration;
		this.defaultDirectivesFile = builder.defaultDirectivesFile;
		this.updateDirectivesFile = builder.updateDirectivesFile;
		this.confirmConfigChanges = builder.confirmConfigChanges;
	}

	@Override
	protected final int runCommand(Progress progress) {
		try {

			/* Open an SFTP client on the connection */
			sftp = SftpClient.SftpClientBuilder.create().
					withClient(ssh).
					build();

			/* AdaptiveConfiguration for local configuration options
			 *
			 * If the directives file is missing or older than a day, and updating
			 * is enabled, download it from <server_address>/deployment-config
			 * */
			downloadConfiguration(progress);

			// The Runnable cannot throw checked exceptions, so IOException is wrapped unchecked
			// and everything else becomes IllegalStateException; runInShell then turns the
			// recorded failure back into an IOException.
			runInShell(() -> {
				
				try {
					/* Determine platform etc */
					doCommand(progress);
				} catch (IOException ioe) {
					throw new UncheckedIOException(ioe);
				} catch (RuntimeException re) {
					throw re;
				} catch (Throwable e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			});
			// Zero is returned only when download, detection and backup all finished without
			// throwing.
			return 0;
		} catch (RuntimeException re) {
			throw re;
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		} catch (SshException | PermissionDeniedException ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		} finally {
			// Cleared even on failure, so later code cannot reuse a client whose connection may be
			// gone.
			sftp = null;
		}
	}

	protected void runInShell(Runnable task)
			throws IOException {
		
		/* ShellTask may report success before it records the task's failure, so keep it here too */
		var failure = new AtomicReference<RuntimeException>();
		// runTask blocks until the shell task ends, so the failure check below sees anything
		// recorded in onOpen.
		ssh.runTask(ShellTask.ShellTaskBuilder.create().
				withClient(ssh).
				withoutPty().
				onBeforeOpen((t,session)->{
					// A pseudo terminal is requested for every server whose identification does
					// not name the Windows port of OpenSSH; exceptions during pty setup are caught
					// here, so they do not stop the shell task.
					if(!session.getConnection().getRemoteIdentification().contains("OpenSSH_for_Windows")) {
						try {
							// These getConfig calls happen before the platform is known, so their
							// results are looked up without a platform name and then cached for
							// the rest of the run.
							var term = getConfig("Term", "xterm");
							var pty = PseudoTerminalModes.PseudoTerminalModesBuilder.create();
							
							if (Terminal.isYes(getConfig("EchoOff", "yes"), true))
								pty.withMode(PseudoTerminalModes.ECHO, false);
							if (Terminal.isYes(getConfig("Utf8", "yes"), true))
								pty.withMode(PseudoTerminalModes.IUTF8, true);

							if (Terminal.isYes(getConfig("PuttyEmulation", "no"), false)) {
								pty.withMode(PseudoTerminalModes.VERASE, 127);
								pty.withMode(PseudoTerminalModes.TTY_OP_ISPEED, 38400);
								pty.withMode(PseudoTerminalModes.TTY_OP_OSPEED, 38400);
							}
							// The terminal is 999 columns by 25 rows, so long command lines are
							// not wrapped by the remote terminal.
							session.allocatePseudoTerminal(term, 999, 25, pty.build());
						} catch (Exception e) {
						}
					}
				}).
				onOpen((t,session)->{
					// The shell field must be assigned before task.run(), because every helper the
					// task calls reads it.
					shell = new ExpectShell(t);
					try {
						task.run();
					} catch (RuntimeException e) {
						// Recorded before rethrowing so the error reaches the caller after runTask
						// returns.
						failure.set(e);
						throw e;
					}
				}).
				build());		
		if (failure.get() != null)
			throw new IOException(failure.get().getMessage(), failure.get());
	}

	/**
	 * Detection runs first because the backup step switches on platform and uses the sudo helpers,
	 * which also read it.
	 */
	protected void doCommand(Progress progress) throws IOException, SshException, ShellTimeoutException, SftpStatusException, TransferCancelledException   {

		/* Determine target platform */
		platform = determinePlatform(progress);

		/* Backup the old config file */
		if (backupConfiguration)
			backupConfiguration(progress);
	}

	@Override
	protected void afterCommand(Progress progress) {

		/* Remove the integration from the host */
		try (Progress innerProgress = progress.newJob("Finishing")) {

			/* Reconnect to the host */
			ssh = connect(innerProgress);
			// A new SFTP client is built on the new connection; the uninstall steps below read and
			// write the sshd configuration through it.
			sftp = SftpClient.SftpClientBuilder.create().
					withClient(ssh).
					build();
			try {
				// platform must already hold the value from doCommand, since checkInstalled and
				// the uninstall steps switch on it and a switch on a null enum throws
				// NullPointerException.
				runInShell(() -> {
					try {
						if (checkInstalled(innerProgress)) {
							innerProgress.message(Level.NORMAL, "Uninstalling");
							
							// Only the Unix branch can return true, and only when the team config
							// chose the AuthorizedKeysCommand strategy; the Windows branch always
							// returns false.
							if (uninstallDependencies(innerProgress)) {
								
								/* The AuthorizedKeysCommand strategy was used
								 * so make sure the sshd_config is reset */
								innerProgress.message(Level.NORMAL, "Resetting AuthorizedKeysCommand directives");
								resetConfiguration(innerProgress);
								
							}
		
							innerProgress.message(Level.NORMAL, "SSH Key Management for Teams integration has been removed from {0}", getHost());
						}
					} catch (IOException t) {
						throw new UncheckedIOException(t);
					} catch (Exception e) {
						throw new IllegalStateException(e.getMessage(), e);
					}
				});
			} finally {
				// Runs whether or not the uninstall worked, so the connection made for cleanup is
				// always closed and both fields are reset.
				ssh.disconnect();
				ssh = null;
				sftp = null;
			}

		} catch (Throwable e) {
			// Every failure, checked or not, reaches the caller as IllegalStateException.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private void resetConfiguration(Progress progress) throws IOException, SshException, ShellTimeoutException, SftpStatusException{

		switch (platform) {
		case Windows:
			/* Do nothing here for Windows */
			break;

		/* Unixy systems do something here */
		default:
			/* Read the config */
			SshdConfigFile config = loadConfiguration(progress, getSshdConfigPath());

			/* Comment the AuthorizedKeysCommand directives out of the config */
			config.getGlobalConfiguration().disable("AuthorizedKeysCommand");
			// disable on both entries leaves the rest of the file as it was; the result is written
			// back through saveConfiguration, which may ask the user first.
			config.getGlobalConfiguration().disable("AuthorizedKeysCommandUser");

			/* Save the configuration */
			saveConfiguration(progress, config, getSshdConfigPath());
			break;
		}
	}

	protected boolean checkInstalled(Progress progress) {
		switch (platform) {
		case Windows:
			try {
				// Check whether the package is installed.
				String content = execute("wmic product list", true, "Failed to check WMIC for installed package");
				return content.contains("SSH Key Management for Teams");
			} catch (IOException | SshException | ShellTimeoutException | IllegalStateException e1) {
				return false;
			}
		case Osx:
			try{
				// sudoWithExitCode with assertSuccess throws on a non-zero exit, so a successful
				// which means the helper exists and any throw means it does not.
				sudoWithExitCode(String.format("which %sauthorizedKeys", getInstallPath()), true);
				return true;
			}catch (Throwable e) {
				return false;
			}
		default:			
			try{
				// Other platforms look for the uninstall script instead, since that is what
				// removeDependencies runs there.
				sudoWithExitCode(String.format("which %suninstall", getInstallPath()), true);
				return true;
			}catch (Throwable e) {
				return false;
			}
		}
	}

	protected String getInstallPath() {
		switch (platform) {
		case Windows:
			// The trailing separator is enforced because callers append file names straight onto
			// this value, as in the uninstall and authorizedKeys paths.
			return FileUtils.checkEndsWithBackslash(getConfig("InstallPath", "C:\\Program Files\\Jadaptive\\SSH Key Management for Teams\\"));
		default:
			return FileUtils.checkEndsWithSlash(getConfig("InstallPath", KDeployConstants.DEFAULT_NIX_PATH));
		}
	}

	protected boolean uninstallDependencies(Progress progress) throws IOException, SshException, ShellTimeoutException {

		String linkPath = FileUtils.checkEndsWithSlash(getConfig("LinkPath", "/usr/local/bin/"));
		String installPath = getInstallPath();
		switch (platform) {
		case Windows:

			/* Unlink remote account. */
			progress.message(Level.NORMAL, "Unregistering accounts with {0}", keyServer);
			// Windows unregisters, removes the package and deletes the folder; rmdir is not
			// asserted, so a folder that is already gone does not fail the uninstall.
			sudoWithExitCode(String.format("\"%sUnregisterRemoteAssign\" -R", installPath), true);

			/* Uninstall */
			sudoWithExitCode("wmic product where name=\"SSH Key Management for Teams\" call uninstall", true);
			sudoWithExitCode(String.format("rmdir /S /Q \"%s\"", getInstallPath()), false);
			return false;

		default:

			/* Remove any cron jobs used to synchronise authorized keys */
			var teamConfig = getTeamConfig();
			var strategy = teamConfig.getGlobalConfiguration().getEntry("SynchronizationStrategy");
			if (strategy != null && strategy.getValue().equalsIgnoreCase("CronJob")) {
				progress.message(Level.NORMAL, "Removing cronjobs");
				var e = teamConfig.getGlobalConfiguration().getEntry("UserAssignment");
				// Repeated UserAssignment keys are chained through getNext, so this visits each
				// assigned user once.
				while(e != null) {
					var user = e.getValue();
					/* Try and find the crontab, and strip authorizedKeys entries from it if there */
					uninstallSynchronizationCronJob(progress, sudoWithOutput("echo ~" + shellQuote(user), true), user);
					e = e.getNext();
				}
			}

			/* Unlink remote accounts */
			progress.message(Level.NORMAL, "Unregistering accounts with {0}", keyServer);
			// The link directory defaults to /usr/local/bin/ and gets a trailing slash, so the
			// helper names are joined straight onto it.
			sudoWithExitCode(String.format("%sunregisterRemoteAssign -R", linkPath), true);

			/* Uninstall helper programs */
			progress.message(Level.NORMAL, "Uninstalling helper programs");
			// Removals use -f and are not asserted, so links that are already missing do not stop
			// the cleanup.
			sudoWithExitCode(String.format("%s -f %sauthorizedKeys", getConfig("RemoveCommand", "\\rm"), linkPath), false);
			sudoWithExitCode(String.format("%s -f %sregisterRemoteAssign", getConfig("RemoveCommand", "\\rm"), linkPath), false);
			sudoWithExitCode(String.format("%s -f %sunregisterRemoteAssign", getConfig("RemoveCommand", "\\rm"), linkPath), false);

			/* Kickoff automatic uninstall	 */
			if (platform != Platform.Osx)
				sudoWithExitCode(String.format("%suninstall -q", FileUtils.checkEndsWithSlash(installPath)), true);

			/* Remove installation directory */
			sudoWithExitCode(String.format("%s -rf %s", getConfig("RemoveCommand", "\\rm"), installPath), false);

			/* Return whether or not we need to reset the SSHD configuration */
			return strategy != null && strategy.getValue().equalsIgnoreCase("AuthorizedKeysCommand");
		}
	}

	protected String getTeamConfigPath() {
		// Example: an install path of /opt/tool/ gives /opt/tool/conf/pellevia_config.
		return String.format("%sconf/pellevia_config", getInstallPath());
	}

	protected SshdConfigFile getTeamConfig() throws IOException, SshException, ShellTimeoutException {
		// Read with sudo cat and asserted, so a missing or unreadable file throws
		// IllegalStateException instead of giving an empty config.
		var r = new SshdConfigFileReader(sudoWithOutput(String.format("cat %s", getTeamConfigPath()), true));
		return r.read();
	}

	private void uninstallSynchronizationCronJob(Progress progress, String home, String user) throws IOException, SshException, ShellTimeoutException {

		var quotedUser = shellQuote(user);
		// The user name is shell-quoted before being put into the configurable command templates
		// in place of ${USER}.
		var listCommand = getConfig("ListCrontab", "crontab -u ${USER} -l").replace("${USER}", quotedUser);
		var updateCommand = getConfig("UpdateCrontab", "crontab -u ${USER} -").replace("${USER}", quotedUser);

		var cron = new StringBuffer();
		var remove = false;

		// The rebuilt crontab starts with this header line, and each kept line is added after a
		// newline.
		cron.append("# Crontab edited by kclean");

		/* Search for an authorizedKeys entry in the crontab and remove if there */
		try (var reader = new BufferedReader(new StringReader(sudoWithOutput(listCommand, false)))) {
			String line;
			while((line = reader.readLine()) != null ) {
				// Example: lines "0 * * * * /opt/authorizedKeys" and "5 * * * * backup" leave the
				// header plus the backup line, with remove set to true.
				if(line.contains("authorizedKeys")) {
					remove = true;
				}else {
					cron.append('\n');
					cron.append(line);
				}
			}
		}

		// The crontab is rewritten only when an entry was dropped; an empty or failing listing
		// (not asserted) leaves it untouched.
		if(remove) {

			progress.message(Level.NORMAL, "Deleting synchronization cronjob");
			sudoWithExitCode(getConfig("DeleteCrontab","crontab -u ${USER} -r").replace("${USER}", quotedUser), true);
			// The whole new crontab is quoted as one shell word so that echo passes its newlines
			// and spaces through unchanged to the update command.
			sudoWithExitCode(getConfig("CreateCrontab", "echo ${NewCrontab} | sudo ${UpdateCrontab}").
					replace("${ListCrontab}", listCommand).
					replace("${UpdateCrontab}", updateCommand).
					replace("${NewCrontab}", shellQuote(cron.toString())),	true);
		}
	}

	private static String shellQuote(String value) {
		// Values made only of these safe characters are returned bare; anything else, including
		// the empty string, which fails the + match, is single-quoted.
		if (value.matches("[A-Za-z0-9@%+=:,./_-]+"))
			return value;
		// Each embedded quote closes the single-quoted run, adds a double-quoted quote and
		// reopens, so o'brien becomes 'o'"'"'brien'.
		return "'" + value.replace("'", "'\"'\"'") + "'";
	}

	protected String getSshdConfigPath() throws ShellTimeoutException, SshException, IOException  {
		var sshdConfigPath = getConfig("SshdConfigFile", "/etc/ssh/sshd_config");
		// The path is echoed through the remote shell so that any variables or ~ in the configured
		// value are expanded on the host.
		return execute(String.format("echo %s", sshdConfigPath), true, String.format("Could not read config from %s", sshdConfigPath));
	}

	private void backupConfiguration(Progress progress) throws SftpStatusException, SshException, IOException, ShellTimeoutException, TransferCancelledException {
		var path = getSshdConfigPath();
		try (Progress innerProgress = progress.newJob("Backing up {0}", path)) {
			// The backup goes next to the original with .old appended, replacing an earlier
			// backup.
			var sshdConfigOld = String.format("%s.old", path);
			switch (platform) {
			case Windows:
				try {
					// An SftpStatusException here, such as when there is no earlier backup, is
					// ignored so that the copy can go ahead.
					sftp.rm(sshdConfigOld);
				} catch (SftpStatusException sse) {
				}
				try (var in = sftp.getInputStream(path)) {
					sftp.put(in, sshdConfigOld);
				}
				break;
			default:
				// The copy is not asserted; a non-zero exit is handled by asking the user, and a
				// prompter must be present or orElseThrow throws.
				if (sudoWithExitCode(String.format("%s %s %s", getConfig("CopyCommand", "\\cp"), path, sshdConfigOld), false) != 0) {
					if (!getPrompter().orElseThrow().noYes("Backup of the configuration file failed. Do you want to continue?")) {
						throw new IOException("Backup failed");
					}
				}
				break;
			}
		}
	}

	/* Load the sshd_config file present on the target */
	protected SshdConfigFile loadConfiguration(Progress progress, String path) throws IOException, SshException, ShellTimeoutException {
		progress.message(Level.NORMAL, "Reading {0}", path);
		try {
			// SFTP is tried first; on an SftpStatusException, such as a permission error, the file
			// is read again with sudo cat.
			try (var in = sftp.getInputStream(path)) {
				var configReader = new SshdConfigFileReader(in);
				return configReader.read();
			}
		} catch (SftpStatusException sstse) {
			progress.message(Level.WARNING, "Could not read {0} via SFTP", path);
			var config = sudoWithOutput("cat " + path, true);
			var configReader = new SshdConfigFileReader(config);
			return configReader.read();
		}
	}

	/* Save the sshd_config file */
	protected void saveConfiguration(Progress progress, SshdConfigFile config, String configPath) throws  SftpStatusException, SshException, IOException, ShellTimeoutException {

		var tmp = "";
		var realPath = "";
		switch (platform) {
		case Windows:
			tmp = configPath;
			realPath = configPath;
			break;

		default:
			// On Unix the file is first written to a uniquely named file in /tmp over SFTP and
			// then moved into place with sudo, since the target may not be writable by the login
			// user.
			tmp = "/tmp/" + FileUtils.getFilename(configPath) + "." + UUID.randomUUID();
			realPath = configPath;
			break;
		}

		try (var bout = new ByteArrayOutputStream()) {
			// This first write goes into memory only, to build the text shown for confirmation; it
			// uses the writer's default line endings, not the CRLF choice below.
			var stringWriter = new SshdConfigFileWriter(bout);
			stringWriter.write(config);

			if (confirmConfigChanges) {
				String cfgFileText = new String(bout.toByteArray());

				getPrompter().orElseThrow().pause("The new configuration will now be printed for review. Press enter to continue.");
				if (!getPrompter().get().noYes(Prompter.PromptContextBuilder.builder().withAttr("fileContent", cfgFileText).withAttr("path", realPath).build(),
						"----- START SSHD CONFIG -----\n" +
								"{0}\n" +
								"----- END SSHD CONFIG -----\n\n" +
								"Write the new configuration to {1}?\n", cfgFileText, realPath)) {

					progress.message(Level.WARNING, "User cancelled new configuration changes");
					// Declining returns without writing anything, so the file on the host is
					// unchanged.
					return;
				}
			}

			progress.message(Level.NORMAL, "Saving {0}", tmp);
			try (var out = sftp.getOutputStream(tmp)) {
				// Windows targets get CRLF line endings and others get LF.
				var configWriter = new SshdConfigFileWriter(out, platform == Platform.Windows ? "\r\n" : "\n");
				configWriter.write(config);
			}

			switch (platform) {
			case Windows:
				break;
			default:
				progress.message(Level.NORMAL, "Moving to {0}", realPath);
				// The move is asserted, so a failed move throws before the completion message.
				sudoWithExitCode(String.format("%s %s %s", getConfig("MoveCommand", "\\mv"), tmp, realPath), true);
				break;
			}

			progress.message(Level.NORMAL, "Completed configuration change");
		}
	}

	protected void restartService(Progress progress) throws IOException, SshException, ShellTimeoutException {
		progress.message(Level.NORMAL, "Restarting SSHD");

		sudoWithOutput(getConfig("RestartSshd", "systemctl restart sshd"), true);

		/* Wait for the restart to take effect */
		try {
			// The delay is in milliseconds from the kdeploy.restartDelay system property, default
			// 5000; a non-numeric value throws NumberFormatException.
			Thread.sleep(Long.parseLong(System.getProperty("kdeploy.restartDelay", "5000")));
		} catch (InterruptedException e) {
		}
	}

	private void downloadConfiguration(Progress progress) throws IOException {

		/* Paths that do not exist are used as placeholders when no file or directory is given */
		try (Progress innerProgress = progress.newJob("Downloading configuration")) {

			Path file = null;
			// Without a directives directory, a random path under /dummy is used, so the existence
			// checks below treat it as missing.
			var dir = directivesDirectory.orElseGet(() -> Path.of("/dummy/" + UUID.randomUUID().toString()));

			if(directivesFile.isPresent()) {

				file = directivesFile.get();

				/* If config file exists in its cached location, but is blank for some reason */
				if (Files.exists(file)) {
					String content = IOUtils.readStringFromFile(file.toFile(), "UTF-8");
					// A blank cached file is deleted so the checks below treat it as missing and
					// may download or pick a default.
					if (content == null || content.length() == 0) {
						innerProgress.message(Level.NORMAL, "Removing blank configuration from {0}", file);
						Files.delete(file);
					}
				}

				/* If neither the directives file nor a default file exists and none will be downloaded, throw an error unless a directives directory exists */
				if (!Files.exists(file) && !(Files.exists(defaultDirectivesFile.orElse(file)) || updateDirectivesFile)) {
					// When the directory exists, no error is raised and the missing file path is
					// still passed to AdaptiveConfiguration along with the directory.
					if (!Files.exists(dir))
						throw new IOException(MessageFormat.format("Configuration file {0} does not exist", file));
				}/* If config does not exist, or is older than a day, attempt an update*/
				else if (updateDirectivesFile && (!Files.exists(file) || IOUtils.isOlderThan(file.toFile(), Duration.ofDays(1)))) {
					if (!Files.exists(file))
						Files.createDirectories(file.getParent());

					var deploymentConfigURL = new URL(String.format("https://%s:%d/deployment-config", keyServer, keyServerPort));
					innerProgress.message(Level.NORMAL, "Downloading latest configuration from {0}", deploymentConfigURL);

					// The download is written to the directives file path, so the next run finds
					// it cached; any IOException from the server propagates to the caller.
					try (var in = deploymentConfigURL.openStream(); var out = Files.newOutputStream(directivesFile.get())) {
						in.transferTo(out);
					}
				}
				else if (Files.exists(file)) {
					innerProgress.message(Level.NORMAL, "Using existing cached configuration file");
				}
				else if (defaultDirectivesFile.isPresent() && Files.exists(defaultDirectivesFile.get())) {
					innerProgress.message(Level.NORMAL, "Using default configuration file {0}", defaultDirectivesFile.get());
					// The default file replaces the missing directives file as the source for
					// AdaptiveConfiguration.
					file = defaultDirectivesFile.get();
				}
				else {
					/* If the cached configuration file does not exist, and also the default not specified, just try and use defaults internally */
					innerProgress.message(Level.NORMAL, "Using default configuration");
				}
			}
			else {
				file = Path.of("/dummy/" + UUID.randomUUID().toString());
			}

			// Both paths are always passed, even when they are random paths that do not exist;
			// resetConfiguration is called right after construction.
			adaptiveConfiguration = new AdaptiveConfiguration(file.toFile(), dir.toFile());
			adaptiveConfiguration.resetConfiguration();

		}
	}

	/* Retrieve the user's home directory. */
	protected String getHomeDirectory(Platform platform) throws IOException, SshException, ShellTimeoutException {
		// The parameter hides the field, so callers can ask for a platform other than the one
		// detected.
		switch (platform) {
		case Windows:
			return execute("echo %USERPROFILE%", true, "Cannot determine user profile path from the users environment!");

		default:
			return execute("echo ~", true, "Cannot determine user home directory!");
		}
	}

	protected String sudoWithOutput(String cmd, boolean assertSuccess) throws IOException, SshException, ShellTimeoutException {
		ShellProcess process;
		// Non-root users on non-Windows hosts, including before platform is set, run the command
		// with a sudo prefix and the cached or prompted password; root and Windows run it
		// directly.
		if (!isRoot() && platform != Platform.Windows)
			process = shell.sudo(String.format("sudo %s", cmd), getCachedPasswordOrPrompt("Password for sudo"));
		else
			process = shell.executeCommand(cmd);

		// drain waits for the command to finish, so the exit code and output below are final.
		process.drain();
		if (process.getExitCode() != 0 && assertSuccess) {
			Log.error("Command '" + cmd + "' failed");
			Log.error(process.getCommandOutput());
			throw new IllegalStateException("Unexpected return code " + process.getExitCode());
		}
		// Without assertSuccess, output is returned even when the command failed.
		return process.getCommandOutput();
	}

	protected int sudoWithExitCode(String cmd, boolean assertSuccess) throws IOException, SshException, ShellTimeoutException {

		ShellProcess process;

		if (!isRoot() && platform != Platform.Windows)
			process = shell.sudo(String.format("sudo %s", cmd), getCachedPasswordOrPrompt("Password for sudo"));
		else
			process = shell.executeCommand(cmd);

		process.drain();
		if (process.getExitCode() != 0 && assertSuccess) {
			Log.error("Command '{}' failed", cmd);
			Log.error(process.getCommandOutput());
			throw new IllegalStateException("Unexpected return code " + process.getExitCode());
		}
		// When assertSuccess is false the caller must check this exit code itself, as
		// backupConfiguration does.
		return process.getExitCode();
	}

	protected int sudoWithExitCode(String cmd, boolean assertSuccess, String errorMessage) throws IOException, SshException, ShellTimeoutException {

		ShellProcess process;

		if (!isRoot() && platform != Platform.Windows)
			process = shell.sudo(String.format("sudo %s", cmd), getCachedPasswordOrPrompt("Password for sudo"));
		else
			process = shell.executeCommand(cmd);

		process.drain();
		if (process.getExitCode() != 0 && assertSuccess) {
			Log.error("Command failed");
			Log.error(process.getCommandOutput());
			// Unlike the other variant, the caller's message is thrown and the command text is
			// left out of the log.
			throw new IllegalStateException(errorMessage);
		}
		return process.getExitCode();
	}

	protected String execute(String cmd) throws IOException, SshException, ShellTimeoutException {
		return execute(cmd, false, "");
	}

	protected String execute(String cmd, boolean assertSuccess, String errorMessage) throws IOException, SshException, ShellTimeoutException {

		// Never wrapped in sudo, whatever the user or platform.
		ShellProcess process = shell.executeCommand(cmd);

		process.drain();
		if (process.getExitCode() != 0 && assertSuccess) {
			Log.error("Command '{}' failed", cmd);
			Log.error(process.getCommandOutput());
			// Example: "Failed with ${exitCode}" and exit status 2 give "Failed with 2".
			throw new IllegalStateException(errorMessage.replace("${exitCode}", String.valueOf(process.getExitCode())));
		}
		return process.getCommandOutput();
	}

	private Platform determinePlatform(Progress progress) throws IOException, SshException, ShellTimeoutException {

		try (Progress innerProgress = progress.newJob("Looking up OS information")) {

			// Only servers whose identification starts with the OpenSSH prefix are accepted;
			// anything else fails with IOException.
			if (!ssh.getRemoteIdentification().startsWith("SSH-2.0-OpenSSH"))
				throw new IOException("Unsupported SSH server " + ssh.getRemoteIdentification());

			if (ssh.getRemoteIdentification().startsWith("SSH-2.0-OpenSSH_for_Windows")) {
				getWindowsRelease(innerProgress);
				return Platform.Windows;
			}

			else {
				String nixFlavor;
				try {
					// The platform field is still null here, so the sudo helpers called during
					// detection use sudo whenever the user is not root.
					nixFlavor = execute("uname", true, "Cannot get OS information!");
				}catch (IOException | SshException | ShellTimeoutException | IllegalStateException e) {
					// Try to determine if Windows
					getWindowsRelease(innerProgress);
					// A host whose shell cannot run uname is treated as Windows, and systeminfo is
					// asked for the release details.
					return Platform.Windows;
				}

				if (nixFlavor.equals("Darwin")) {
					getOsxRelease(innerProgress);
					return Platform.Osx;
				}
				else if (nixFlavor.equals("Linux")) {
					/* Determine architecture */
					var nixArch = execute("uname -m", true, "Cannot get OS arch information!");
					innerProgress.message(Level.NORMAL, "Architecture {0}", nixArch);

					/* On linux, we get the real details from /etc/os-release */
					getLinuxRelease(innerProgress);

					// aarch64 and x86_64 or amd64 map to their Linux platforms; any other
					// architecture falls back to generic Unix with a warning.
					if (nixArch.equals("aarch64"))
						return  Platform.LinuxAarch64;
					else if (nixArch.equals("x86_64") || nixArch.equals("amd64"))
						return Platform.LinuxAmd64;
					else {
						innerProgress.message(Level.WARNING, "Linux detected, but unsupported architecture {0}", nixArch);
						return Platform.Unix;
					}
				}
				else {
					innerProgress.message(Level.WARNING, "Detected as generic Unix. Java runtime must be pre-installed.");
					return Platform.Unix;
				}
			}
		}
	}

	private void getWindowsRelease(Progress progress) throws IOException, SshException, ShellTimeoutException {

		//@formatter:off
		/* Determine Windows OS information */

		/*
		 OS Name:                   Windows 10 Pro
		 OS Version:                10.0.17134 N/A Build 17134
		 OS Manufacturer:           Microsoft Corporation
		 OS Configuration:          Member Workstation
		 OS Build Type:             Multiprocessor Free
		 Registered Organization:
		 System Manufacturer:       VMware, Inc.
		 etc...
		 */

		var tmp = execute("systeminfo", true, "Cannot get system information!");

		var reader = new BufferedReader(new StringReader(tmp));
		String line = null;

		while((line = reader.readLine()) != null ) {
			// Each line is split at the colon; only the name and version lines are kept.
			var before = Utils.before(line, ':');
			if(before.equalsIgnoreCase("OS Name")) {
				id = Utils.after(line, ':').trim();
			}else if(before.equalsIgnoreCase("OS Version")) {
				// Only the first word of the value is kept, so "10.0.17134 N/A Build 17134"
				// becomes "10.0.17134".
				version = Utils.before(Utils.after(line, ':').trim(), ' ');
			}
		}
		progress.message(Level.NORMAL, "Remote OS is {0} {1}", id, version);
	}

	private void getOsxRelease(Progress progress) throws IOException, SshException, ShellTimeoutException {

		id = "MacOS";
		version = sudoWithOutput("sw_vers -productVersion", true);
		progress.message(Level.NORMAL, "Remote OS is {0} {1}", id, version);
	}

	private void getLinuxRelease(Progress progress) throws IOException, SshException, ShellTimeoutException {

		var tmp = execute("cat /etc/os-release", true, "No /etc/os-release present");

		if (!isRoot()) {
			// Non-root users must have sudo and be able to run a command with it; this also
			// prompts for the sudo password early.
			execute("which sudo", true, "User needs sudo to perform the installation of key management scripts!");
			sudoWithExitCode("ls -l", true, "User does not appear to be a sudoer");
		}

		var properties = new Properties();
		// os-release uses KEY=value lines, so Properties can parse it.
		properties.load(IOUtils.toInputStream(tmp, "UTF-8"));

		// Surrounding double quotes are stripped, so ID="ubuntu" gives ubuntu; VERSION_ID falls
		// back to VERSION_CODENAME and then to an empty string.
		id = properties.getProperty("ID", "Unknown").replaceAll("^\"|\"$", "");
		version = properties.getProperty("VERSION_ID", properties.getProperty("VERSION_CODENAME", "")).replaceAll("^\"|\"$", "");

		// ID is only empty when the file has an empty ID entry, while version is empty when
		// neither version key is present.
		if (id.equals("") || version.equals("")) {
			throw new IOException("Missing properties in /etc/os-release");
		}

		progress.message(Level.NORMAL, "Remote OS is {0} {1}", id, version);
	}

	protected String getConfig(String key, String defaultValue) {
		// A cached value wins even if platform, id or version changed after it was stored.
		String result = cachedConfig.get(key);
		if (Objects.nonNull(result)) return result;

		// Before detection, lookups match on id and version only; once platform is set, its enum
		// name is added to the pattern.
		if (Objects.nonNull(platform))
			result = adaptiveConfiguration.getPatternConfig(key, id, version, platform.name());
		else
			result = adaptiveConfiguration.getPatternConfig(key, id, version);

		if (Objects.nonNull(result)) {
			cachedConfig.put(key, result);
			return result;
		}
		else return defaultValue;
	}
}
