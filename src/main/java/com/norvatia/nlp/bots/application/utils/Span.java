package com.norvatia.nlp.bots.application.utils;

/**
 * Token positions [start, end) of a match; end is exclusive.
 */
public class Span {
	private final int start;
	private final int end;
	private final String type;

	public Span(int start, int end, String type) {
		this.start = start;
		this.end = end;
		this.type = type;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
