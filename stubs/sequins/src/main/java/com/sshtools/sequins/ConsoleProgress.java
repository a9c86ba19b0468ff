package com.sshtools.sequins;

import java.text.MessageFormat;
import java.util.Optional;

/**
 * Console Progress of the sequins stand-in: writes each job and message to standard output,
 * indented by job.
 */
public class ConsoleProgress implements Progress {

	private final String indent;

	public ConsoleProgress() {
		this("");
	}

	private ConsoleProgress(String indent) {
		this.indent = indent;
	}

	@Override
	public Progress newJob(String text, Object... args) {
		System.out.println(indent + MessageFormat.format(text, args));
		return new ConsoleProgress(indent + "  ");
	}

	@Override
	public void message(Level level, String text, Object... args) {
		System.out.println(indent + (level == Level.NORMAL ? "" : level + ": ") + MessageFormat.format(text, args));
	}

	@Override
	public void error(String text, Throwable exception, Object... args) {
		System.out.println(indent + "ERROR: " + MessageFormat.format(text, args)
				+ (exception == null ? "" : " " + exception.getMessage()));
	}

	@Override
	public void progressed(Optional<Integer> percent, Optional<String> message) {
		System.out.println(indent + percent.map(p -> p + "% ").orElse("") + message.orElse(""));
	}

	@Override
	public void close() {
	}
}
