// Stand-in for the chat-script engine's session store: RiveScript's session manager.
package com.norvatia.nlp.bots.session;

public interface SessionManager extends com.rivescript.session.SessionManager {
}
