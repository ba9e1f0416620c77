// Stand-in for the chat-script engine's stateless session store: RiveScript's, which keeps nothing.
package com.norvatia.nlp.bots.session;

public class NoOpSessionManager extends com.rivescript.session.NoOpSessionManager implements SessionManager {
}
