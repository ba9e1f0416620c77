package com.norvatia.nlp.bots.application;

/**
 * STATELESS bots keep no session; STATEFUL bots use the session manager given to the builder.
 */
public enum BotType {
	STATELESS, STATEFUL
}
