package com.sshtools.sequins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.text.MessageFormat;

/**
 * Console Prompter of the sequins stand-in: asks on standard output and reads each answer from
 * standard input (passwords without echo when a console is attached). An empty answer to noYes is
 * no.
 */
public class ConsolePrompter implements Prompter {

	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	@Override
	public char[] password(PromptContext context, String prompt, Object... args) {
		var text = MessageFormat.format(prompt, args) + context.use().map(u -> " (" + u + ")").orElse("") + ": ";
		if (System.console() != null)
			return System.console().readPassword("%s", text);
		var answer = ask(text);
		return answer == null ? null : answer.toCharArray();
	}

	@Override
	public boolean noYes(PromptContext context, String prompt, Object... args) {
		return Terminal.isYes(ask(MessageFormat.format(prompt, args) + " (y/N) "), false);
	}

	@Override
	public void pause(String prompt, Object... args) {
		ask(MessageFormat.format(prompt, args));
	}

	private String ask(String text) {
		System.out.print(text);
		System.out.flush();
		try {
			return in.readLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
