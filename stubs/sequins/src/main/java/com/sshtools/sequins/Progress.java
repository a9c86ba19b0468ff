package com.sshtools.sequins;

import java.util.Optional;

/**
 * Stand-in for sequins' Progress (not served): a job that reports messages and may hold nested
 * jobs. Texts are MessageFormat patterns.
 */
public interface Progress extends AutoCloseable {

	enum Level {
		VERBOSE, NORMAL, WARNING, ERROR
	}

	Progress newJob(String text, Object... args);

	void message(Level level, String text, Object... args);

	void error(String text, Throwable exception, Object... args);

	void progressed(Optional<Integer> percent, Optional<String> message);

	@Override
	void close();
}
