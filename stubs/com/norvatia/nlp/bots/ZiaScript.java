// Stand-in for the chat-script engine, which can't be had: it hands on to the RiveScript
// interpreter, whose scripts, calls and "ERR: No Reply Matched" reply the engine shares.
package com.norvatia.nlp.bots;

import com.rivescript.RiveScript;

public class ZiaScript extends RiveScript {

	public ZiaScript() {
		super();
	}

	public ZiaScript(Config config) {
		super(config.toRiveScriptConfig());
	}
}
