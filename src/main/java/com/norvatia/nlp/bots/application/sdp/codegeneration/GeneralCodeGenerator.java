package com.norvatia.nlp.bots.application.sdp.codegeneration;

/**
 * Chat-script code of the general bot, which answers small talk. Each reply is JSON with "msg" and
 * "id"; any other message gets "~~~".
 */
public class GeneralCodeGenerator {

	public static String getCode() {
		return String.join("\n",
				"! version = 2.0",
				"",
				"+ [good] (hi|hello|hey|morning|afternoon|evening) [there]",
				"- {\"msg\":\"Hello <get name>! How can I help you?\",\"id\":\"greeting\"}",
				"",
				"+ (thanks|thank you) [a lot|so much|very much]",
				"- {\"msg\":\"You are welcome!\",\"id\":\"thanks\"}",
				"",
				"+ (bye|goodbye|see you) [later|soon]",
				"- {\"msg\":\"Goodbye <get name>!\",\"id\":\"goodbye\"}",
				"",
				"+ *",
				"- ~~~",
				"");
	}
}
