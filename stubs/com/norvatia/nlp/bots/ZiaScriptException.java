// Stand-in for the chat-script engine's unchecked exception; it is RiveScript's.
package com.norvatia.nlp.bots;

import com.rivescript.RiveScriptException;

public class ZiaScriptException extends RiveScriptException {

	public ZiaScriptException() {
		super();
	}
}
