/*
 * Copies JSON string arrays into lists and splits messages into tokens, keeping a double-quoted
 * run as one token.
 */
package com.norvatia.nlp.bots.application.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class Utils {
	/**
	 * The quoted alternative is tried first, so a closed quote stays whole; an unclosed quote
	 * falls back to \S+.
	 */
	private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|\\S+");

	public static List<String> jsonArrayToStringList(JSONArray array) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	/**
	 * The message's whitespace-separated tokens; a double-quoted part is one token, quotes kept.
	 */
	public static List<String> parse(String message) {
		List<String> tokens = new ArrayList<>();
		Matcher matcher = TOKEN.matcher(message);
		while (matcher.find()) {
			tokens.add(matcher.group());
		}
		return tokens;
	}
}
