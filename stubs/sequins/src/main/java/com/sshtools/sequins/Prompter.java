package com.sshtools.sequins;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for sequins' Prompter (not served): asks the user for passwords and confirmations.
 * Texts are MessageFormat patterns.
 */
public interface Prompter {

	char[] password(PromptContext context, String prompt, Object... args);

	boolean noYes(PromptContext context, String prompt, Object... args);

	default boolean noYes(String prompt, Object... args) {
		return noYes(PromptContextBuilder.builder().build(), prompt, args);
	}

	void pause(String prompt, Object... args);

	final class PromptContext {
		private final Optional<String> use;
		private final Map<String, Object> attrs;

		private PromptContext(Optional<String> use, Map<String, Object> attrs) {
			this.use = use;
			this.attrs = attrs;
		}

		/**
		 * Who or what the answer is for, such as the account a password belongs to.
		 */
		public Optional<String> use() {
			return use;
		}
	}

	final class PromptContextBuilder {
		private Optional<String> use = Optional.empty();
		private final Map<String, Object> attrs = new HashMap<>();

		public static PromptContextBuilder builder() {
			return new PromptContextBuilder();
		}

		public PromptContextBuilder withUse(String use) {
			this.use = Optional.of(use);
			return this;
		}

		public PromptContextBuilder withAttr(String name, Object value) {
			attrs.put(name, value);
			return this;
		}

		public PromptContext build() {
			return new PromptContext(use, Map.copyOf(attrs));
		}
	}
}
