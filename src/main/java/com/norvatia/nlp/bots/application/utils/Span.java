package com.norvatia.nlp.bots.application.utils;

/**
 * Token positions [start, end) of a match; end is exclusive.
 */
public class Span {
	private final int start;
	private final int end;

	public Span(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
