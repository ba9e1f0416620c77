// Stand-in for the date/time parser, which can't be had: it hands on to natty. The constructor's
// argument is the time in milliseconds that one parse may take.
package com.norvatia.datetimeparser.helpers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import com.joestelmach.natty.DateGroup;

public class Parser {
	private final long timeoutMillis;

	public Parser(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Returns {"output": [...]} with one object for each date or time expression in text: "match"
	 * holds the expression as written and "dates" the ISO-8601 instants it stands for.
	 */
	public JSONObject parse(String text) throws ParseException {
		List<DateGroup> groups;
		try {
			groups = CompletableFuture.supplyAsync(() -> new com.joestelmach.natty.Parser().parse(text))
					.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new ParseException(e);
		}
		JSONArray output = new JSONArray();
		for (DateGroup group : groups) {
			JSONArray dates = new JSONArray();
			for (Date date : group.getDates()) {
				dates.put(date.toInstant().toString());
			}
			output.put(new JSONObject().put("match", group.getText()).put("dates", dates));
		}
		return new JSONObject().put("output", output);
	}
}
