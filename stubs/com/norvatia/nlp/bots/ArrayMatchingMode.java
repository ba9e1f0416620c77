// Stand-in for the chat-script engine's array matching modes. RiveScript has no such setting, so
// Config.Builder takes the mode and leaves it unused.
package com.norvatia.nlp.bots;

public enum ArrayMatchingMode {
	DICTIONARY_LONG
}
