// Stand-in for the chat-script engine's configuration: it builds the RiveScript configuration that
// ZiaScript hands on to. displayLogs and arrayMode have no counterpart in RiveScript; the builder
// takes them and leaves them unused.
package com.norvatia.nlp.bots;

import com.norvatia.nlp.bots.session.SessionManager;

public class Config {
	private final com.rivescript.Config config;

	private Config(com.rivescript.Config config) {
		this.config = config;
	}

	com.rivescript.Config toRiveScriptConfig() {
		return config;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final com.rivescript.Config.Builder builder = com.rivescript.Config.newBuilder();

		public Builder sessionManager(SessionManager sessionManager) {
			builder.sessionManager(sessionManager);
			return this;
		}

		public Builder displayLogs(boolean displayLogs) {
			return this;
		}

		public Builder strict(boolean strict) {
			builder.strict(strict);
			return this;
		}

		public Builder utf8(boolean utf8) {
			builder.utf8(utf8);
			return this;
		}

		public Builder unicodePunctuation(String unicodePunctuation) {
			builder.unicodePunctuation(unicodePunctuation);
			return this;
		}

		public Builder depth(int depth) {
			builder.depth(depth);
			return this;
		}

		public Builder arrayMode(ArrayMatchingMode arrayMode) {
			return this;
		}

		public Config build() {
			return new Config(builder.build());
		}
	}
}
