package com.norvatia.nlp.bots.application;

import java.util.Objects;

/**
 * A (key, value) of Strings. Two pairs with the same key and value are equal, so a set holds each
 * once.
 */
public class Pair {
	private final String key;
	private final String value;

	public Pair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair other = (Pair) obj;
		return Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}
}
