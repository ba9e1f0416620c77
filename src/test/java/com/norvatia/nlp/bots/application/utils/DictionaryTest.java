/*
 * Tests Dictionary matching, with spans rendering each match as "start-end" for comparison.
 */
package com.norvatia.nlp.bots.application.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DictionaryTest {

	private static List<String> spans(Span[] spans) {
		List<String> list = new ArrayList<>();
		for (Span span : spans) {
			list.add(span.getStart() + "-" + span.getEnd());
		}
		return list;
	}

	@Test
	public void findsLongestPhraseFirstWithoutRegardToCaseSkippingBlankedTokens() {
		Dictionary dict = new Dictionary();
		dict.put(List.of("Support Group", "support", "group", "status"));
		// "SUPPORT group" matches the two-word phrase as 1-3 ahead of single words; the empty
		// token at 3 matches nothing, so "Group" stands alone as 4-5.
		assertEquals(List.of("1-3", "4-5"), spans(dict.find(new String[] { "open", "SUPPORT", "group", "", "Group" })));
		// A token holding a space is left to findSpecial, so only "status" matches.
		assertEquals(List.of("0-1"), spans(dict.find(new String[] { "status", "support group" })));
	}

	@Test
	public void findsSpecialPhrasesOverQuotedTokensOnly() {
		Dictionary dict = new Dictionary();
		dict.put(List.of("status on hold", "status"));
		assertEquals(List.of("1-3"), spans(dict.findSpecial(new String[] { "show", "Status", "on hold" })));
		assertNull(dict.findSpecial(new String[] { "status", "on", "hold" }));
	}
}
