package com.norvatia.nlp.bots.application.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Common English stop words, in lower case.
	 */
	public static final Set<String> STOPWORDS = new HashSet<>(Arrays.asList("a", "an", "and", "are", "as", "at",
			"be", "but", "by", "for", "if", "in", "into", "is", "it", "no", "not", "of", "on", "or", "such", "that",
			"the", "their", "then", "there", "these", "they", "this", "to", "was", "will", "with", "i", "what", "which",
			"do", "does", "can", "please"));

	/**
	 * Runs of characters other than letters, digits and spaces.
	 */
	public static final Pattern NASTIES = Pattern.compile("[^\\p{L}\\p{N} ]+");
}
