package com.norvatia.nlp.bots.application.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A set of phrases, kept in lower case with single spaces, found in tokenized text without regard
 * to case.
 */
public class Dictionary {
	private final Set<String> phrases = new TreeSet<>();
	private int longest = 0;

	public void put(Collection<String> entries) {
		for (String entry : entries) {
			String phrase = entry.trim().replaceAll("\\s+", " ").toLowerCase();
			if (!phrase.isEmpty()) {
				phrases.add(phrase);
				longest = Math.max(longest, phrase.split(" ").length);
			}
		}
	}

	public Set<String> asStringSet() {
		return phrases;
	}

	/**
	 * Matches word by word: at each position the longest phrase first, left to right, never
	 * overlapping. An empty token, or one holding a space, matches nothing.
	 */
	public Span[] find(String[] tokens) {
		return find(tokens, false);
	}

	/**
	 * Matches the phrases over runs of tokens that hold a token with a space (a quoted phrase), the
	 * tokens joined by single spaces. Returns null when no token holds a space.
	 */
	public Span[] findSpecial(String[] tokens) {
		for (String token : tokens) {
			if (token.contains(" ")) {
				return find(tokens, true);
			}
		}
		return null;
	}

	private Span[] find(String[] tokens, boolean special) {
		List<Span> spans = new ArrayList<>();
		int start = 0;
		while (start < tokens.length) {
			int end = Math.min(tokens.length, start + longest);
			for (; end > start; end--) {
				if (matches(tokens, start, end, special)) {
					spans.add(new Span(start, end));
					break;
				}
			}
			start = end > start ? end : start + 1;
		}
		return spans.toArray(new Span[0]);
	}

	private boolean matches(String[] tokens, int start, int end, boolean special) {
		boolean spaced = false;
		for (int i = start; i < end; i++) {
			if (tokens[i].isEmpty()) {
				return false;
			}
			spaced |= tokens[i].contains(" ");
		}
		return spaced == special && phrases.contains(String.join(" ", Arrays.copyOfRange(tokens, start, end)).toLowerCase());
	}

	@Override
	public String toString() {
		return phrases.toString();
	}
}
