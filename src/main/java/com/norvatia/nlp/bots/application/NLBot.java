/*
 * Turns a user message into a JSON response whose operations array pairs operations with field
 * names and values, built from the replies of two ZiaScript bots. BotBuilder configures and loads
 * the domain bot, and the private constructor adds a general bot loaded from GeneralCodeGenerator.
 * setHelper must run before answer, because it stores the SDPHelper and appends the two
 * dictionaries that answer reads at indices 0 and 1. answer can parse date and time phrases, then
 * tokenizes the message and marks the tokens that dictionaries, number patterns or quotes capture.
 * It groups the captured tokens into the longest windows the domain bot answers, then folds those
 * replies through a pending paramObj into operations before filtering them.
 */
package com.norvatia.nlp.bots.application;

import com.norvatia.datetimeparser.helpers.ParseException;
import com.norvatia.datetimeparser.helpers.Parser;
import com.norvatia.nlp.bots.ArrayMatchingMode;
import com.norvatia.nlp.bots.Config;
import com.norvatia.nlp.bots.ZiaScript;
import com.norvatia.nlp.bots.ZiaScriptException;
import com.norvatia.nlp.bots.application.sdp.codegeneration.Entity;
import com.norvatia.nlp.bots.application.sdp.codegeneration.GeneralCodeGenerator;
import com.norvatia.nlp.bots.application.sdp.codegeneration.SDPHelper;
import com.norvatia.nlp.bots.application.utils.Dictionary;
import com.norvatia.nlp.bots.application.utils.Span;
import com.norvatia.nlp.bots.application.utils.StringUtils;
import com.norvatia.nlp.bots.session.NoOpSessionManager;
import com.norvatia.nlp.bots.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NLBot {
	/**
	 * When true, answer logs its intermediate token arrays, each single-token bot reply and each
	 * grouped reply object at INFO level.
	 */
	private boolean debug = false;
	/**
	 * Domain bot built by BotBuilder.build; answer sends it every captured token and token window,
	 * and clears its user variables at the end of each call.
	 */
	private ZiaScript bot;
	/**
	 * General conversation bot; answer treats its reply '~~~' as no general match and parses any
	 * other reply as JSON with msg and id.
	 */
	private ZiaScript generalBot;
	/**
	 * When false, answer skips the date-time parser, so the response gets a time entry only as the
	 * empty array added when no operation names a date field.
	 */
	private boolean enableTime = false;
	private static final Logger LOGGER = Logger.getLogger(NLBot.class.getName());
	private SDPHelper helper;
	private Parser parser;
	/**
	 * Index 0 holds the single-word dictionary and index 1 the combined field dictionary, both
	 * added by initDicts; the plain-word check in answer also scans any further entries.
	 */
	private List<Dictionary> dicts;

	/**
	 * Takes the domain bot that build just created and sorts its replies, and loads the general
	 * bot and sorts its replies; dicts starts empty until setHelper fills it.
	 */
	private NLBot(BotBuilder builder) {
		bot = builder.getCs();
		generalBot = new ZiaScript();
		parser = new Parser(5000L);
		generalBot.stream(GeneralCodeGenerator.getCode());
		generalBot.sortReplies();
		bot.sortReplies();
		setDicts(new ArrayList<>());
	}

	/**
	 * Collects the session, punctuation and bot source settings; build turns them into a Config
	 * and a loaded ZiaScript, then hands itself to the NLBot constructor.
	 */
	public static final class BotBuilder {

		private String botName;
		private BotType botType;
		private SessionManager session;
		/**
		 * Set by build to the newly configured bot; the NLBot constructor reads it back through
		 * getCs.
		 */
		private ZiaScript cs;
		/**
		 * Passed into Config as displayLogs; only the boolean constructor changes it.
		 */
		private boolean displayLogs = false;
		private String botCode;
		private String botFile;
		private String botDirectory;
		/**
		 * Passed to Config.unicodePunctuation; empty unless setPunctuations replaces it.
		 */
		private String punctuations = "";
		private Date minDate;
		private Date maxDate;

		public BotBuilder() {

		}

		public BotBuilder(boolean displayLogs) {
			this.displayLogs = displayLogs;
		}

		public ZiaScript getCS() {
			return cs;
		}

		public String getBotName() {
			return botName;
		}

		public BotBuilder setBotName(String botName) {
			this.botName = botName;
			return this;
		}

		public BotType getBotType() {
			return botType;
		}

		public BotBuilder setBotType(BotType botType) {
			this.botType = botType;
			return this;
		}

		/**
		 * STATELESS gets a NoOpSessionManager, and every other bot type, including a null one,
		 * gets whatever setSession stored, which may be null. Sources are tried in the order code
		 * string, file, directory; the first non-null one is loaded and the others are ignored.
		 * With none set, the error is logged and ZiaScriptException is thrown before any NLBot is
		 * made.
		 */
		public NLBot build() {
			Config.Builder configBuilder = Config.newBuilder();
			if (BotType.STATELESS == getBotType()) {
				configBuilder.sessionManager(new NoOpSessionManager());
			} else {
				configBuilder.sessionManager(getSession());
			}

			configBuilder.displayLogs(displayLogs);
			// Non-strict matching, UTF-8 input, a depth of 100 and the DICTIONARY_LONG array mode
			// are fixed here and can't be changed through the builder.
			configBuilder.strict(false);
			configBuilder.utf8(true);
			configBuilder.unicodePunctuation(punctuations);
			configBuilder.depth(100);
			configBuilder.arrayMode(ArrayMatchingMode.DICTIONARY_LONG);
			Config botConfig = configBuilder.build();

			// Each build creates a fresh bot, so a bot passed in earlier through setCs is
			// replaced.
			setCs(new ZiaScript(botConfig));
			if (null != getBotCode()) {
				getCs().stream(getBotCode());
			} else if (null != getBotFile()) {
				getCs().loadFile(getBotFile());
			} else if (null != getBotDirectory()) {
				getCs().loadDirectory(getBotDirectory(), new String[] { "cs" });
			} else {
				LOGGER.severe("No bot input found!");
				throw new ZiaScriptException();
			}

			return new NLBot(this);
		}

		private String getBotCode() {
			return botCode;
		}

		public ZiaScript getCs() {
			return cs;
		}

		public BotBuilder setCs(ZiaScript cs) {
			this.cs = cs;
			return this;
		}

		public String getBotFile() {
			return botFile;
		}

		public BotBuilder setBotFile(String botFile) {
			this.botFile = botFile;
			return this;
		}

		public String getBotDirectory() {
			return botDirectory;
		}

		/**
		 * Unlike the other setters this returns nothing, so it can't be chained and must be called
		 * as its own statement.
		 */
		public void setBotDirectory(String botDirectory) {
			this.botDirectory = botDirectory;
		}

		public BotBuilder setBotCode(String botCode) {
			this.botCode = botCode;
			return this;
		}

		public String getPunctuations() {
			return punctuations;
		}

		public BotBuilder setPunctuations(String punctuations) {
			this.punctuations = punctuations;
			return this;
		}

		public Date getMinDate() {
			return minDate;
		}

		public BotBuilder setMinDate(Date minDate) {
			this.minDate = minDate;
			return this;
		}

		public Date getMaxDate() {
			return maxDate;
		}

		public BotBuilder setMaxDate(Date maxDate) {
			this.maxDate = maxDate;
			return this;
		}

		public SessionManager getSession() {
			return session;
		}

		public BotBuilder setSession(SessionManager session) {
			this.session = session;
			return this;
		}
	}

	/**
	 * Appends two dictionaries to dicts: first every single word from the helper, then one
	 * dictionary merging, in this order, special-field entities, entities whose name starts with
	 * keys, all other entities, the helper's special dictionary strings and twenty fixed field
	 * phrases. An entity is special when its type, lowercased, is among the helper's special
	 * fields; an entity with no type goes straight to the keys-or-other split. Each call appends
	 * again, so a second setHelper leaves four entries with the first two still at indices 0 and
	 * 1.
	 */
	private void initDicts() {
		List<Dictionary> list = new ArrayList<>();
		List<Dictionary> keys = new ArrayList<>();
		List<Entity> spl = new ArrayList<>();
		Dictionary single = new Dictionary();
		single.put(helper.getAllSingleWords());
		dicts.add(single);
		for (SDPHelper.BASE base : SDPHelper.BASE.values()) {
			List<Entity> entities = helper.getEntityMap(base);
			for (Entity entity : entities) {
				if (entity.getType() != null) {
					if (helper.getSplFields().contains(entity.getType().toLowerCase())) {
						spl.add(entity);
					} else {
						if (entity.getName().startsWith("keys")) {
							keys.add(entity.getDictionary());
						} else {
							list.add(entity.getDictionary());
						}
					}
				} else {
					if (entity.getName().startsWith("keys")) {
						keys.add(entity.getDictionary());
					} else {
						list.add(entity.getDictionary());
					}
				}
			}
		}

		Dictionary dict = new Dictionary();
		for (Entity entity : spl) {
			dict.put(entity.getDictionary().asStringSet());
		}

		for (Dictionary dictionary : keys) {
			dict.put(dictionary.asStringSet());
		}

		for (Dictionary dictionary : list) {
			dict.put(dictionary.asStringSet());
		}

		dict.put(helper.getSplDictionaryString());

		// The same twenty phrases are checked in answer, where a window equal to one of them that
		// gets no bot reply moves the window start forward.
		dict.put(Arrays.asList("status", "group", "support group", "request template", "template",
				"request with template", "request status", "status of request", "item", "level", "request type",
				"impact", "technician", "priority", "mode", "urgency", "category", "sub category", "subcategory",
				"asset"));
		dicts.add(dict);
	}

	/**
	 * Joins tokens from start up to but not including end, bounded by the array length, and blanks
	 * each consumed slot in split. For [open, my, ticket] with start 0 and end 2 it returns 'open
	 * my' and leaves ['', '', ticket]. Because consumed slots become empty, a later span over the
	 * same tokens returns an empty or shorter string, so the first span to claim a token keeps it.
	 */
	private String replaceNotNeeded(String[] split, int start, int end) {
		StringBuilder word = new StringBuilder();
		for (int i = start; i < end && i < split.length; i++) {
			word.append(split[i]);
			word.append(" ");
			split[i] = "";
		}
		return word.toString().trim();
	}

	/**
	 * Writes each dictionary match into found, at the span's last token for find results and at
	 * its first token for findSpecial results, and returns how many non-empty matches were
	 * written. A null dictionary writes nothing and returns 0, and a null findSpecial result is
	 * skipped, while find must return an array. A token taken by an earlier span or an earlier
	 * dictionary yields an empty string here and is not counted again.
	 */
	private int checkInDictionary(Dictionary dict, String[] found, String[] tokenized) {
		int spanscount = 0;
		if (dict != null) {
			Span[] spans = dict.find(tokenized);
			for (int i = 0; i < spans.length; i++) {
				int start = spans[i].getStart();
				int end = spans[i].getEnd();
				String toreplace = replaceNotNeeded(tokenized, start, end);
				if (!toreplace.trim().isEmpty()) {
					found[end - 1] = toreplace;
					spanscount++;
				}
			}
			spans = dict.findSpecial(tokenized);
			if (spans != null) {
				for (int i = 0; i < spans.length; i++) {
					int start = spans[i].getStart();
					int end = spans[i].getEnd();
					String toreplace = replaceNotNeeded(tokenized, start, end);
					if (!toreplace.trim().isEmpty()) {
						found[start] = toreplace;
						spanscount++;
					}
				}
			}

		}
		return spanscount;
	}

	/**
	 * Returns two arrays: found, parallel to the tokens with null where nothing was captured, and
	 * the captured texts in token order without gaps. Capture order sets priority: the combined
	 * field dictionary at index 1, then single words at index 0, then numeric tokens, then quoted
	 * and bracketed tokens, each later step seeing the slots earlier steps blanked. For tokens
	 * [show, 42, my laptop] where no dictionary matches any of them and the last is quoted, found
	 * is [null, 42, my laptop] and the second array is [42, my laptop].
	 */
	private List<String[]> replaceNotNeeded(String[] tokenized, List<Integer> indexOfQuotedStrings) {
		List<String[]> resp = new ArrayList<>();
		String[] found = new String[tokenized.length];
		int spanscount = 0;
		spanscount += checkInDictionary(dicts.get(1), found, tokenized);
		spanscount += checkInDictionary(dicts.get(0), found, tokenized);

		for (int i = 0; i < tokenized.length; i++) {
			// Matches whole integers and decimals such as 7, 42 or 3.5; tokens such as '3.' or
			// '1,000' are not captured here.
			if (tokenized[i].matches("\\b\\d+(\\.?\\d+)?\\b")) {
				String toreplace = replaceNotNeeded(tokenized, i, i + 1);
				if (!toreplace.trim().isEmpty()) {
					found[i] = toreplace;
					spanscount++;
				}
			}
		}
		// Quoted and bracketed tokens come last, so one already taken by a dictionary or number
		// match yields an empty string and adds nothing.
		for (int ind : indexOfQuotedStrings) {
			String toreplace = replaceNotNeeded(tokenized, ind, ind + 1);
			if (!toreplace.trim().isEmpty()) {
				found[ind] = toreplace;
				spanscount++;
			}
		}
		resp.add(found);
		// The size equals the number of writes counted above, and the loop copies found's non-null
		// slots in token order.
		String[] neededcontent = new String[spanscount];
		int counter = 0;
		for (int i = 0; i < found.length; i++) {
			if (found[i] != null) {
				neededcontent[counter++] = found[i];
			}
		}
		resp.add(neededcontent);
		return resp;
	}

	/**
	 * Joins split[i] through split[j] inclusive with single spaces and trims the ends; blanked
	 * slots still add a space, so [a, '', b] gives 'a  b' with two spaces, while blanks at either
	 * end vanish.
	 */
	private String joinTokens(String[] split, int i, int j) {
		StringBuilder sb = new StringBuilder();
		for (int k = i; k <= j; k++) {
			sb.append(split[k]);
			sb.append(" ");
		}
		return sb.toString().trim();
	}

	// Drops stray quotes inside JSON values while keeping the structural ones.
	private static String escapeQuotesInValues(String json) {

		// Swaps the four structural sequences (opening brace and quote, quote-colon-quote,
		// quote-comma-quote, quote and closing brace) for placeholder strings, deletes every
		// remaining double quote, then restores them. For {"from":"x","value":"the "big" one"} the
		// quotes around big are removed and the rest is kept. It relies on every value being a
		// quoted string written without spaces around separators and on no value containing a
		// placeholder or one of those sequences.
		String text = json.replace("{\"", "^-----").replace("\":\"", "====").replace("\",\"", "++++++")
				.replace("\"}", "-----$");
		text = text.replace("\"", "");
		text = text.replace("^-----", "{\"").replace("====", "\":\"").replace("++++++", "\",\"").replace("-----$",
				"\"}");
		return text;
	}

	/**
	 * Reads input[0] as the user id, input[1] as the message and, only when exactly three
	 * arguments are given, input[2] as the user name; fewer than two arguments throw. The response
	 * can carry time, general, generalReply, generalId, hasMultiple, multiple, debug, modules,
	 * operations and removedWords. Every domain-bot reply used below must be JSON with string from
	 * and id entries, since both are read with getString.
	 */
	public JSONObject answer(String... input) {
		JSONObject response = new JSONObject();
		String userid = input[0];
		String message = input[1];

		String username = null;
		if (input.length == 3) {
			username = input[2];
		}

		List<String> timelist = new ArrayList<>();
		// Runs only when time parsing is enabled; a ParseException is logged and the message goes
		// on unchanged.
		if (isEnableTime()) {
			JSONObject output = new JSONObject();
			try {
				// Double-quoted and then single-quoted text is swapped for filler words so the
				// parser doesn't read dates inside quotes; message itself keeps its quotes.
				String dateMessage = message.replaceAll("\".*?\"", "blah blah ");
				dateMessage = dateMessage.replaceAll("'.*?'", "blah blah ");
				output = parser.parse(dateMessage);
				boolean isProperTime = true;
				if (output.has("output")) {

					JSONArray out = output.getJSONArray("output");
					for (int i = 0; i < out.length(); i++) {
						JSONObject outObj = out.getJSONObject(i);
						if (outObj.has("match")) {
							// A match made only of digits is not kept as a time phrase and also
							// keeps the whole output array out of the response, so a message where
							// the parser matched a bare 42 gets no time entry even if another
							// phrase parsed.
							if (outObj.getString("match").matches("\\d+")) {
								isProperTime = false;
							} else {
								timelist.add(outObj.getString("match"));
							}
						}
					}

					// Each time phrase is deleted from message once for every double-quoted
					// segment that doesn't contain it, so a message without double quotes keeps
					// its time phrases; replaceAll reads the phrase as a regular expression.
					for (String string : timelist) {
						Pattern p = Pattern.compile("\"([^\"]*)\"");
						Matcher m = p.matcher(message);
						while (m.find()) {
							if (!m.group(1).contains(string)) {
								message = message.replaceAll(string, "");
							}
						}
					}

					// The parser's full output array is stored, and it is replaced by an empty
					// array at the end if no operation names a date field.
					if (isProperTime) {
						response.put("time", out);
					} 
				}
			} catch (ParseException e) {
				LOGGER.severe("Parse Exception in date time parser");
			}

		}

		// Drops a period that directly follows a number at the very end, so 'close 42.' becomes
		// 'close 42' and the number pattern later captures it.
		message = message.replaceAll("\\b(\\d+)\\.$", "$1");
		message = helper.replaceFancyQuotes(message);
		message = helper.replaceInputStrings(message);
		// The general bot gets the user name, possibly null, as its name variable before replying
		// to the whole message.
		generalBot.setUservar(userid, "name", username);
		String generalReply = generalBot.reply(userid, message);
		boolean general = false;
		// Any reply other than '~~~' counts as a general match and is parsed as JSON with msg and
		// id near the end of answer.
		if (!generalReply.equalsIgnoreCase("~~~")) {
			general = true;
		}

		// quotedString holds only double- and single-quoted texts, while indexOfQuotedStrings also
		// holds positions of bracketed list items; quoteindex counts every token added to result,
		// so the positions line up with result.
		List<String> quotedString = new ArrayList<>();
		List<Integer> indexOfQuotedStrings = new ArrayList<>();
		List<String> matchList = new ArrayList<>();

		// Tokens: double-quoted, single-quoted, bracketed lists, or plain words
		Pattern pattern = Pattern.compile("\"([^\"]*)\"|'([^']*)'|\\[(.*?)\\]|\\S+");
		// Alternatives are tried in order at each position, so a token that opens with a closed
		// quote or bracket is taken whole, while an unclosed quote falls through to the plain-word
		// branch and keeps its quote character.
		Matcher matcher = pattern.matcher(message);
		List<String> result = new ArrayList<>();
		int quoteindex = 0;
		while (matcher.find()) {
			if (matcher.group(1) != null) {
				result.add(matcher.group(1));
				quotedString.add(matcher.group(1));
				indexOfQuotedStrings.add(quoteindex);
				quoteindex++;
			} else if (matcher.group(2) != null) {
				result.add(matcher.group(2));
				quotedString.add(matcher.group(2));
				indexOfQuotedStrings.add(quoteindex);
				quoteindex++;
			} else if (matcher.group(3) != null) {
				String match = matcher.group(3);

				// Split the match by comma
				String[] split = match.split(",");

				// Each comma-separated item becomes its own token with surrounding spaces and
				// every quote character removed, and counts as quoted without being added to
				// quotedString. For close [12, 'abc'] "my laptop", result is [close, 12, abc, my
				// laptop], indexOfQuotedStrings is [1, 2, 3] and quotedString is [my laptop].
				for (int i = 0; i < split.length; i++) {
					result.add(split[i].trim().replace("\"", "").replace("'", ""));
					indexOfQuotedStrings.add(quoteindex);
					quoteindex++;
				}
			} else {
				quoteindex++;
				// A plain word loses one trailing punctuation character only when no dictionary
				// finds it as it stands, so 'laptop?' becomes 'laptop' and 'hi!!' becomes 'hi!',
				// while a word some dictionary matches with its punctuation keeps it.
				int count = 0;
				String match = matcher.group();
				for (Dictionary dict : dicts) {
					count += dict.find(new String[] { match }).length;
				}
				if (count == 0) {
					match = match.replaceAll("\\p{Punct}$", "");
				}

				result.add(match);
			}
		}
		// original keeps the tokens as parsed, because replaceNotNeeded blanks the array it is
		// given; later steps compare against original by position.
		String[] original = result.toArray(new String[0]);
		List<String[]> processed = replaceNotNeeded(result.toArray(new String[0]), indexOfQuotedStrings);
		String[] special = processed.get(1);
		String[] splitWithNull = processed.get(0);
		if (debug) {
			LOGGER.log(Level.INFO, String.join("===", matchList));
			LOGGER.log(Level.INFO, String.join("===", special));
			LOGGER.log(Level.INFO, String.join("===", original));
			LOGGER.log(Level.INFO, String.join("===", splitWithNull));
		}

		// A token that nothing captured is reported as removed unless a captured text at its
		// position or later contains it, case-sensitively, or it is a stopword, a stop key, or one
		// of all, me, my, id, compared lowercased. The search starts at i because a find span
		// stores its text at its last token, which is at or after every token it covers.
		JSONArray removedWords = new JSONArray();
		List<String> otherkeys = Arrays.asList("all", "me", "my", "id");
		for (int i = 0; i < splitWithNull.length; i++) {
			if (splitWithNull[i] == null) {
				boolean removeCheck = false;
				for (int j = i; j < splitWithNull.length; j++) {
					if (splitWithNull[j] != null && splitWithNull[j].contains(original[i])) {
						removeCheck = true;
						break;
					}
				}
				if (!removeCheck && !StringUtils.STOPWORDS.contains(original[i].toLowerCase())
						&& !SDPHelper.getStopkeys().contains(original[i].toLowerCase())
						&& !otherkeys.contains(original[i].toLowerCase())) {
					removedWords.put(original[i]);
				}
			}
		}

		// First pass: each captured text is sent alone to the domain bot, and currentTokenFrom
		// records the reply's from entry, IMPORTANT_STRINGS for an unanswered quoted or bracketed
		// token, or the bot's no-match text otherwise; the grouping loop compares these by
		// position.
		String[] currentTokenFrom = new String[special.length];
		String[] responses = new String[special.length];
		String previousToken = "";
		String groupToken = "";
		List<String> foundStrings = new ArrayList<>();
		for (int i = 0; i < special.length; i++) {
			String resp = bot.reply(userid, special[i]);
			if (debug) {
				LOGGER.log(Level.INFO, resp);
			}
			if (!resp.equals("ERR: No Reply Matched")) {
				responses[i] = resp;
				JSONObject json = new JSONObject();
				try {
					// A reply that isn't valid JSON is retried with stray quotes stripped; if that
					// parse also throws, the exception leaves answer.
					json = new JSONObject(resp);
					currentTokenFrom[i] = json.getString("from");
				} catch (Exception e) {
					json = new JSONObject(escapeQuotesInValues(resp));
					currentTokenFrom[i] = json.getString("from");
				}
			} else {
				boolean matched = false;
				for (int ind : indexOfQuotedStrings) {
					if (special[i].equals(original[ind])) {
						matched = true;
					}
				}

				if (!matched) {
					currentTokenFrom[i] = resp;
				} else {
					currentTokenFrom[i] = "IMPORTANT_STRINGS";
				}
			}
		}
		// Field names from the helper that start with neither keys nor ops; a field name joins
		// foundFields only when it is in this list.
		List<String> stopList = helper.getFields().keySet().stream()
				.filter(x -> !x.startsWith("keys") && !x.startsWith("ops")).collect(Collectors.toList());
		int continuecounter = 0;
		// Second pass: from each start i, grows a window i..j over the captured texts, asks the
		// domain bot about the joined window, keeps the last reply as responseObject and marks in
		// index the last position consumed. For A B where neither gets a reply or is quoted,
		// window A becomes an IMPORTANT_STRINGS reply with prevNotFound set, window A B fails too,
		// so the loop stops with index 0 and A alone is taken.
		for (int i = 0; i < special.length; i++) {
			for (; continuecounter != 0; continuecounter--) {
				continue;
			}
			// Without a break the window runs to the last captured text, so everything from i on
			// is consumed.
			int index = special.length - 1;
			JSONObject responseObject = new JSONObject();
			boolean prevNotFound = false;
			for (int j = i; j < special.length; j++) {
				String msg = joinTokens(special, i, j);
				if (!msg.equals("")) {
					String resp = bot.reply(userid, msg);
					boolean tobreak = false;
					if (!resp.equals("ERR: No Reply Matched")) {
						JSONObject json = new JSONObject();
						try {
							json = new JSONObject(resp);
						} catch (Exception e) {
							json = new JSONObject(escapeQuotesInValues(resp));
						}
						groupToken = json.getString("from");
						responseObject = json;
						// A window equal to a quoted text keeps its reply but is flagged with the
						// text, so the object loop can treat it as a value that also matched
						// something.
						if (quotedString.contains(msg)) {
							responseObject.put("impButHasValue", true);
							responseObject.put("originalText", msg);
						}
					} else if (prevNotFound) {
						// A failure right after an extended unmatched window ends the group one
						// position back, keeping that earlier reply as the result.
						tobreak = true;
						prevNotFound = false;
						index = j - 1;
					} else {
						// An unanswered window that doesn't follow such an extension becomes a
						// synthetic reply with from IMPORTANT_STRINGS, id 99999 and the window
						// text.
						groupToken = "IMPORTANT_STRINGS";
						responseObject = new JSONObject().put("from", "IMPORTANT_STRINGS").put("id", "99999").put(
								"IMPORTANT_STRINGS", msg);

						if (Arrays.asList("status", "group", "support group", "request template", "template",
								"request with template", "request status", "status of request", "item", "level",
								"request type", "impact", "technician", "priority", "mode", "urgency", "category",
								"sub category", "subcategory", "asset").contains(msg)) {
							// One of the twenty fixed field phrases without a reply moves the
							// start i forward by one and tries the next j; since i is the outer
							// index, the blanking after this loop also starts from the new i.
							i = i + 1;
							continue;
						}

					}
					if (!tobreak) {

						List<String> ops = helper.getSplDictionaryString();
						// The window keeps growing while it isn't a special dictionary string and
						// either both the token at j and the window reply come from JUSTKEY, or
						// the token at j comes from a keys entry of a special field and the window
						// reply comes from that same entry.
						if (!ops.contains(msg) && ((currentTokenFrom[j].equals("JUSTKEY")
								&& groupToken.equals("JUSTKEY"))
								|| helper.getSplDictionaryString().contains(msg)
								|| (currentTokenFrom[j].startsWith("keys")
										&& helper.getSplFields().contains(currentTokenFrom[j].replace("keys", ""))
										&& groupToken.equals(currentTokenFrom[j]))))
						{
							previousToken = groupToken;
							continue;
						} else if ((groupToken.equals("IMPORTANT_STRINGS")
								&& currentTokenFrom[j].equals("ERR: No Reply Matched"))
								|| (groupToken.equals("IMPORTANT_STRINGS") && currentTokenFrom[j].equals("IMPORTANT_STRINGS")
								&& previousToken.isEmpty() && !quotedString.contains(msg))) {
							// An unanswered window whose newest token is unmatched, or an unquoted
							// IMPORTANT_STRINGS window whose newest token is an unanswered quoted
							// one at the start of a group, keeps growing with prevNotFound set, so
							// the next failing window ends it one position back.
							previousToken = groupToken;
							prevNotFound = true;
							continue;
						} else {
							// Any other case ends the group with token j included.
							tobreak = true;
							index = j;
							previousToken = groupToken;

						}
					}
					if (tobreak) {
						previousToken = "";
						groupToken = "";
						break;
					}
				}
			}

			// A window starting on a consumed position is empty until it reaches a live token, and
			// consumed text never reappears in a later join; responseObject is kept only if some
			// reply was stored.
			for (int j = i; j <= index; j++) {
				special[j] = "";
				continuecounter++;
			}
			String json = responseObject.toString();
			if (!json.equals("{}")) {
				foundStrings.add(json);
			}
		}
		// Removed words that equal a quoted or bracketed token, ignoring case, go to
		// importantStrings instead, and words contained in a kept time phrase are left out of the
		// final list.
		JSONArray importantStrings = new JSONArray();

		JSONArray finalRemovedWords = new JSONArray();
		for (int i = 0; i < removedWords.length(); i++) {
			boolean isImportant = false;
			String removedWord = removedWords.getString(i);
			for (Integer indx : indexOfQuotedStrings) {
				if (original[indx].equalsIgnoreCase(removedWord)) {
					importantStrings.put(removedWords.getString(i));
					isImportant = true;
					break;
				}
			}
			List<String> toSkipAdding = new ArrayList<>();
			for (String string : timelist) {
				if (string.contains(removedWord)) {
					toSkipAdding.add(removedWord);
				}
			}
			if (!isImportant && !toSkipAdding.contains(removedWords.getString(i))) {
				finalRemovedWords.put(removedWords.getString(i));
			}
		}

		// Collects from-id for each grouped reply and becomes the response's debug entry.
		JSONArray wayTrack = new JSONArray();

		List<String> opParams = new ArrayList<>();
		List<String> foundFields = new ArrayList<>();
		List<String> foundPreviousFields = new ArrayList<>();
		Set<String> foundFromInput = new HashSet<>();

		// operations collects finished parameter objects in order, while paramObj is the one being
		// built; paramObj carries across grouped replies, so a field name in one reply can take
		// its value from the next.
		JSONArray operations = new JSONArray();
		JSONObject paramObj = new JSONObject();
		// These carry ambiguity across grouped replies: multipleArray holds candidates not yet
		// consumed and foundFieldForMultiple the field names that received an ambiguous value,
		// both read again after the loop.
		List<JSONObject> multipleArray = new ArrayList<>();
		List<String> foundFieldForMultiple = new ArrayList<>();
		for (String string : foundStrings) {
			JSONObject obj = new JSONObject(string);
			Iterator<String> it = obj.keys();
			if (debug) {
				LOGGER.log(Level.INFO, "-----------");
				LOGGER.log(Level.INFO, obj.toString());
				LOGGER.log(Level.INFO, "-----------");
			}

			// A reply key in this list is handled as a field name whose reply value is that
			// field's value.
			List<String> splKeys = helper.getFields().keySet().stream()
					.filter(x -> !x.startsWith("ops") && !x.startsWith("keys")).collect(Collectors.toList());
			// Set only when an originalText key fills a waiting field; the remaining keys of this
			// reply are then ignored.
			boolean addedForThisObject = false;
			while (it.hasNext()) {
				String key = it.next();
				// from, id and impButHasValue are bookkeeping and never become parameters.
				if (!key.equalsIgnoreCase("from") && !key.equalsIgnoreCase("id")
						&& !key.equalsIgnoreCase("impButHasValue") && !addedForThisObject) {
					if (debug) {
						LOGGER.log(Level.INFO, obj.getString(key));
						LOGGER.log(Level.INFO, paramObj.toString());
					}

					String value = obj.getString(key);
					// A value tied to more than one (type, value) pair becomes candidates in
					// multipleArray. The first later branch that checks hasMultiple uses them and
					// then resets both.
					if (getHelper().getMultipleValuesAdded().contains(value)) {
						Set<Pair> list = getHelper().getMulitpleMap().get(value);
						if (list != null && list.size() > 1) {
							response.put("hasMultiple", true);
							for (Pair pair : list) {
								// Each candidate records the word, the matched text, its field
								// type and that text mapped through the field's known values.
								JSONObject jobj = new JSONObject();
								jobj.put("word", value);
								jobj.put("found", pair.getValue());
								jobj.put("type", pair.getKey());
								jobj.put("value",
										helper.replaceKeyValue(pair.getKey(), pair.getValue(), new ArrayList<>()));
								multipleArray.add(jobj);
							}
						}
					}

					// A quoted window that also got a reply first collects every field that could
					// claim the value, from the reply's own keys and from the helper's
					// key-for-value lookup cut at the first '-'. If a field seen earlier in this
					// message maps the value to something else, sameKey keeps it from filling the
					// waiting field.
					if (key.equalsIgnoreCase("originalText")) {
						Set<String> set = new HashSet<>(obj.keySet());
						set.removeAll(Arrays.asList("from", "id", "originalText", "impButHasValue"));
						set.addAll(
								helper.findAllKeysForValue(value.toLowerCase()).stream().map(x -> x.split("-")[0])
										.collect(Collectors.toSet()));
						boolean sameKey = false;
						for (String str : set) {
							if (foundPreviousFields.contains(str) || foundPreviousFields.stream()
									.map(x -> x.replaceAll("[^a-zA-Z0-9]+", "")).collect(Collectors.toList())
									.contains(str)) {
								String nvalue = helper.replaceKeyValue(str, value.toLowerCase(), new ArrayList<>());
								if (!value.equalsIgnoreCase(nvalue)) {
									sameKey = true;
								}
							}
						}

						// Only a field waiting for its value is filled; the value goes through
						// that field's known values when the helper lists any, and the filled
						// object is pushed.
						if (paramObj.has("missing") && !sameKey) {
							if (paramObj.has("param-name") && paramObj.getString("param-name").length() > 0) {
								String paramName = paramObj.getString("param-name");
								List<String> pn = helper.findAllValuesForKey(paramName);
								if (!pn.isEmpty()) {
									value = helper.replaceKeyValue(paramName, value.toLowerCase(), new ArrayList<>());
								}

							}

							paramObj.put("param-value", value);
							paramObj.remove("missing");
							paramObj.put("isDone", true);
							operations.put(paramObj);
							paramObj = new JSONObject();
							addedForThisObject = true;
						}
					} else if (key.equalsIgnoreCase("value")) {

						if (!paramObj.has("param-value")) {
							if (paramObj.has("param-name") && paramObj.getString("param-name").equals("request")
									&& !key.equals("value")) {
								operations.put(paramObj);
								paramObj = new JSONObject();
								paramObj.put("param-value", value);
								paramObj.put("param-name", key);
								if (stopList.contains(key)) {
									foundFields.add(key);
								}

								foundPreviousFields.add(key);

								operations.put(paramObj);
								paramObj = new JSONObject();
							} else if (paramObj.has("missing")) {
								String paramName = paramObj.getString("param-name");
								String nvalue = helper.replaceValueForKnownFieldAndValue(paramName, value);
								if (nvalue != null) {
									paramObj.put("param-value", nvalue);
								} else {
									paramObj.put("param-value", value);
								}
								paramObj.remove("missing");
								paramObj.put("isDone", true);
								operations.put(paramObj);
								paramObj = new JSONObject();

							}
						}

					} else if (key.equals("IMPORTANT_STRINGS")) {
						// Unanswered text is first mapped with the fields already named, then it
						// fills pending request fields, fills a waiting field, or is held with
						// valueFirst until a field name arrives.
						if (!paramObj.has("param-value")) {

							value = helper.replaceKeyValue(key, value, foundFields);
							if (paramObj.has("param-name") && paramObj.getString("param-name").equals("request")
									&& !key.equals("value")) {

								// With a pending request object, every operation still missing a
								// value gets this value, not just the first one.
								boolean firstFilled = false;
								for (int i = 0; i < operations.length(); i++) {
									JSONObject op = operations.getJSONObject(i);
									if (op.has("missing")) {
										op.put("param-value", value);
										firstFilled = true;
										op.remove("missing");
									}
								}

								// If nothing was waiting, the text is checked for a special key
								// phrase at its start or end; for 'asset laptop' with asset among
								// some key's phrases, the phrase is removed and the rest mapped
								// through that key's values, falling back to mapping the full text
								// when the trimmed part maps to itself.
								if (!firstFilled) {
									String paramValue = value;
									Set<String> splKeysStrings = helper.getSplKeyPossibleStrings().keySet();
									String foundParamName = null;
									for (String str : splKeysStrings) {
										if (foundParamName != null) {
											break;
										}
										List<String> list = helper.getSplKeyPossibleStrings().get(str).stream()
												.filter(x -> !x.isEmpty()).collect(Collectors.toList());
										for (String name : list) {
											if ((paramValue.startsWith(name) || paramValue.endsWith(" " + name))
													&& checkParamEmpty(paramValue, name)) {
												foundParamName = str;
												String originalValue = paramValue;
												paramValue = paramValue.replaceFirst(name, "").trim();
												paramValue = helper.replaceOutputStrings(paramValue);
												String modParamValue = paramValue;

												paramValue = helper.replaceKeyValue(foundParamName, paramValue,
														new ArrayList<>());
												if (modParamValue.equals(paramValue)) {
													paramValue = helper.replaceKeyValue(foundParamName, originalValue,
															new ArrayList<>());
												}

												break;
											}
										}

									}
									// A detected key gives a finished object of its own; otherwise
									// the pending request object takes the text as its value and
									// is pushed.
									if (foundParamName != null) {
										paramObj.put("param-name", foundParamName);
										paramObj.put("param-value", paramValue);
										paramObj.put("isDone", true);
										paramObj.remove("valueFirst");
										operations.put(paramObj);
										paramObj = new JSONObject();
									} else {
										paramObj.put("param-value", value);
										if (paramObj.has("missing")) {
											paramObj.remove("missing");
										}

										if (stopList.contains(key)) {
											foundFields.add(key);
										}

										foundPreviousFields.add(key);

										operations.put(paramObj);
										paramObj = new JSONObject();
									}
								}

							} else if (paramObj.has("missing")) {
								String paramName = paramObj.getString("param-name");
								String nvalue = helper.replaceValueForKnownFieldAndValue(paramName, value);
								if (nvalue != null) {
									paramObj.put("param-value", nvalue);
								} else {
									paramObj.put("param-value", value);
								}
								if (paramObj.has("missing")) {
									paramObj.remove("missing");
									paramObj.put("isDone", true);
								}

								operations.put(paramObj);
								paramObj = new JSONObject();

							} else if (!paramObj.has("param-name")) {
								// A value with no field yet is held in paramObj; the keys branch
								// or the end-of-reply block below pairs it with a field.
								paramObj.put("valueFirst", true);
								paramObj.put("param-value", value);
							}
						}

					} else if (splKeys.contains(key)) {
						// A key that is itself a field name is recorded as found, and its reply
						// value is mapped through the field's known values with the earlier fields
						// as context.
						if (stopList.contains(key)) {
							foundFields.add(key);
						}

						foundPreviousFields.add(key);
						value = helper.replaceKeyValue(key, value, foundFields);
						if (paramObj.has("param-name")) {

							boolean added = false;
							// With a field pending, an ambiguous value is resolved against it:
							// candidates whose type equals the pending name with non-alphanumerics
							// removed are kept, or all of them when the pending name is request,
							// and the first one's value is used.
							if (response.has("hasMultiple")) {
								String iValue = obj.getString(key);
								List<JSONObject> list = multipleArray.stream()
										.filter(x -> x.getString("word").equalsIgnoreCase(iValue))
										.collect(Collectors.toList());
								String paramName = paramObj.getString("param-name");
								JSONArray mulArray = new JSONArray();
								for (JSONObject jsonObject : list) {
									if (jsonObject.getString("type")
											.equalsIgnoreCase(paramName.replaceAll("[^a-zA-Z0-9]", ""))) {
										mulArray.put(jsonObject);
									} else if (paramName.equalsIgnoreCase("request")) {
										mulArray.put(jsonObject);
									}
								}
								if (mulArray.length() > 0) {
									foundFieldForMultiple.add(paramName);

									paramObj.put("param-value", mulArray.getJSONObject(0).getString("value"));
									paramObj.put("isDone", true);
									paramObj.remove("missing");

									paramObj.put("hasMultiple", true);
									paramObj.put("multiple", mulArray);
									operations.put(paramObj);
									added = true;
									paramObj = new JSONObject();
								}

								response.remove("hasMultiple");
								multipleArray = new ArrayList<>();
							}

							// Otherwise the pending object is pushed as it is, and a separate
							// finished object is added for this key.
							if (!added) {

								operations.put(paramObj);
								paramObj = new JSONObject();

								paramObj.put("param-name", key);
								paramObj.put("param-value", value);
								paramObj.put("isDone", true);
								operations.put(paramObj);
								paramObj = new JSONObject();
							}
						} else {
							// With nothing pending, an ambiguous value is tied to each candidate
							// type already named by an earlier operation, one finished object per
							// match, each carrying all candidates; if none match, it goes to this
							// key with all candidates.
							boolean added = false;
							if (response.has("hasMultiple")) {
								String iValue = obj.getString(key);
								List<JSONObject> list = multipleArray.stream()
										.filter(x -> x.getString("word").equalsIgnoreCase(iValue))
										.collect(Collectors.toList());
								List<String> prevParamNames = new ArrayList<>();
								JSONArray mulArray = new JSONArray();
								for (JSONObject jsonObject : list) {
									mulArray.put(jsonObject);
								}

								for (int i = 0; i < operations.length(); i++) {
									prevParamNames.add(operations.getJSONObject(i).optString("param-name"));
								}
								prevParamNames = prevParamNames.stream().filter(x -> x != null)
										.collect(Collectors.toList());
								boolean foundInPreviousParamNames = false;
								for (JSONObject jsonObject : list) {
									if (prevParamNames.contains(jsonObject.getString("type"))) {
										foundFieldForMultiple.add(jsonObject.getString("type"));
										paramObj.put("param-name", jsonObject.getString("type"));
										paramObj.put("param-value", jsonObject.getString("value"));
										paramObj.put("isDone", true);
										paramObj.put("hasMultiple", true);
										paramObj.put("multiple", mulArray);
										operations.put(paramObj);
										added = true;
										paramObj = new JSONObject();
										foundInPreviousParamNames = true;
									}
								}
								if (!foundInPreviousParamNames) {
									paramObj.put("param-name", key);
									paramObj.put("param-value", value);
									paramObj.put("isDone", true);
									paramObj.put("hasMultiple", true);
									paramObj.put("multiple", mulArray);
									operations.put(paramObj);
									added = true;
									paramObj = new JSONObject();
									foundInPreviousParamNames = true;
								}

								response.remove("hasMultiple");
								multipleArray = new ArrayList<>();
							}

							// Without ambiguity the key and its mapped value make one finished
							// object.
							if (!added && !addedForThisObject) {
								paramObj.put("param-name", key);
								paramObj.put("param-value", value);
								paramObj.put("isDone", true);
								operations.put(paramObj);
								paramObj = new JSONObject();
							}
						}

					} else if (key.startsWith("keys")) {

						if (stopList.contains(value)) {
							foundFields.add(value);
						}
						// A keys reply names a field. If a field is already pending and the helper
						// maps this word as one of its values, the word fills it; otherwise the
						// pending object is pushed unfilled and a new one starts for the named
						// field.
						if (paramObj.has("param-name")) {

							String paramname = paramObj.getString("param-name");
							String nvalue = helper.replaceKeyValue(paramname, value, new ArrayList<>());
							// An unchanged mapping, or one that yields another keys name, means
							// the word is not a value of the pending field.
							if (nvalue.equals(value) || nvalue.startsWith("keys")) {
								value = helper.replaceOpsOrKeysValue(key, value);
								foundPreviousFields.add(value);
								if (paramObj.has("param-name")) {
									operations.put(paramObj);
									paramObj = new JSONObject();
								}

								paramObj.put("param-name", value);
								if (paramObj.has("valueFirst")) {
									paramObj.remove("valueFirst");
									operations.put(paramObj);
									paramObj = new JSONObject();
								} else {
									paramObj.put("missing", true);
								}

							} else {
								value = nvalue;
								paramObj.put("param-value", value);
								paramObj.remove("missing");
								paramObj.put("isDone", true);
								foundPreviousFields.add(value);
								operations.put(paramObj);
								paramObj = new JSONObject();

							}

						} else {
							value = helper.replaceOpsOrKeysValue(key, value);
							foundPreviousFields.add(value);
							paramObj.put("param-name", value);
							// A value held earlier with valueFirst is paired with this field and
							// pushed; otherwise the field waits with missing set.
							if (paramObj.has("valueFirst")) {
								paramObj.remove("valueFirst");
								operations.put(paramObj);
								paramObj = new JSONObject();
							} else {
								paramObj.put("missing", true);
							}

						}

						// Lists the fields named in the message; after the loop it decides whether
						// an ambiguous value's field was given.
						foundFromInput.add(value);

					} else if (key.startsWith("ops")) {
						// An ops reply sets an operation. If the last operation already has one, a
						// non-empty pending object is pushed and a new one starts; if the last
						// operation is unfinished, it also takes this operation; in every case
						// paramObj ends up holding it.
						if (operations.length() > 0) {
							JSONObject prevOp = operations.getJSONObject(operations.length() - 1);
							if (prevOp.has("operation")) {
								if (paramObj.length() != 0) {

									operations.put(paramObj);
									paramObj = new JSONObject();

									paramObj.put("operation", helper.replaceOpsOrKeysValue(key, value));
								} else {
									paramObj.put("operation", helper.replaceOpsOrKeysValue(key, value));
								}
							} else if (!prevOp.has("isDone")) {
								prevOp.put("operation", helper.replaceOpsOrKeysValue(key, value));
								// Removing and re-adding the same object leaves it last, so the
								// order of operations doesn't change.
								operations.remove(operations.length() - 1);
								operations.put(prevOp);
								paramObj.put("operation", helper.replaceOpsOrKeysValue(key, value));
							} else {

								paramObj.put("operation", helper.replaceOpsOrKeysValue(key, value));
							}
						} else {
							paramObj.put("operation", helper.replaceOpsOrKeysValue(key, value));
						}
					} else {
						// Any other reply key is a field name. A pending request object is pushed
						// first and this key starts a new object, while a field that was waiting
						// is marked done and takes this key's value below.
						if (paramObj.has("param-name") && paramObj.getString("param-name").equals("request")
								&& !key.equals("value")) {
							operations.put(paramObj);
							paramObj = new JSONObject();
							paramObj.put("param-name", key);
							if (stopList.contains(key)) {
								foundFields.add(key);
							}

							foundPreviousFields.add(key);
						} else if (paramObj.has("missing")) {
							paramObj.remove("missing");
							paramObj.put("isDone", true);
						}
						if (!paramObj.has("param-name")) {
							paramObj.put("param-name", key);
							if (stopList.contains(key)) {
								foundFields.add(key);
							}

							foundPreviousFields.add(key);
							// An ambiguous value is matched to candidates of this key's own type;
							// with no candidate for the word at all the value is mapped normally,
							// and with candidates of other types only the raw word is kept.
							if (response.has("hasMultiple")) {
								String iValue = obj.getString(key);
								List<JSONObject> list = multipleArray.stream()
										.filter(x -> x.getString("word").equalsIgnoreCase(iValue))
										.collect(Collectors.toList());
								String paramName = paramObj.getString("param-name");
								JSONArray mulArray = new JSONArray();
								for (JSONObject jsonObject : list) {
									if (jsonObject.getString("type")
											.equalsIgnoreCase(paramName.replaceAll("[^a-zA-Z0-9]", ""))) {
										mulArray.put(jsonObject);
									}
								}

								boolean isDone = false;
								for (JSONObject jsonObject : list) {
									if (jsonObject.getString("type")
											.equalsIgnoreCase(paramName.replaceAll("[^a-zA-Z0-9]", ""))) {
										foundFieldForMultiple.add(paramName);
										paramObj.put("param-value", jsonObject.getString("value"));
										paramObj.put("isDone", true);
										paramObj.remove("missing");
										paramObj.put("hasMultiple", true);
										paramObj.put("multiple", mulArray);
										operations.put(paramObj);
										paramObj = new JSONObject();
										isDone = true;
									}
								}

								if (list.isEmpty()) {
									value = helper.replaceKeyValue(key, iValue, foundFields);
									paramObj.put("param-value", value);
									paramObj.put("isDone", true);
									paramObj.remove("missing");
									operations.put(paramObj);
									paramObj = new JSONObject();
									isDone = true;
								}
								if (!isDone) {
									paramObj.put("param-value", iValue);
									operations.put(paramObj);
									paramObj = new JSONObject();
								}
								response.remove("hasMultiple");
								multipleArray = new ArrayList<>();
							} else if (!addedForThisObject) {
								// Without ambiguity, the value is checked for a special key phrase
								// before being used under this key.
								String paramValue = value;
								Set<String> splKeysStrings = helper.getSplKeyPossibleStrings().keySet();
								String foundParamName = null;
								boolean doNotAdd = false;
								for (String str : splKeysStrings) {

									if (foundParamName != null) {
										break;
									}
									List<String> list = helper.getSplKeyPossibleStrings().get(str).stream()
											.filter(x -> !x.isEmpty()).collect(Collectors.toList());
									for (String name : list) {
										if ((paramValue.startsWith(name) || paramValue.endsWith(" " + name))
												&& checkParamEmpty(paramValue, name)) {
											foundParamName = str;

											paramValue = paramValue.replaceFirst(name, "").trim();
											paramValue = helper.replaceOutputStrings(paramValue);

											String oldValue = paramValue;
											paramValue = helper.replaceKeyValue(foundParamName, paramValue,
													foundFields);

											// For a fixed-value field whose text maps to itself,
											// paramObj is reset and detection stops; the field
											// name and missing flag are then set below.
											if (helper.isFixedValueField(foundParamName)
													&& oldValue.equals(paramValue)) {
												paramObj = new JSONObject();
												doNotAdd = true;
												break;
											}

											// A mapping that is contained in the text before
											// mapping, including no change at all, cancels the
											// detected key.
											if (oldValue.contains(paramValue)) {
												foundParamName = null;
											}

											break;
										}
									}

								}

								if (foundParamName != null) {
									if (!paramObj.has("param-name")) {
										paramObj.put("param-name", foundParamName);
									}
									if (!doNotAdd) {
										paramObj.put("param-value", paramValue);
										paramObj.put("isDone", true);
									} else {
										paramObj.put("missing", true);
									}
									paramObj.remove("valueFirst");
									// With doNotAdd, paramObj stays current and the put after this
									// branch adds it to operations once.
									if (!doNotAdd) {
										operations.put(paramObj);
										paramObj = new JSONObject();
									}

								} else {
									// No detected key: the value is mapped under this key and
									// pushed by the put below.
									paramObj.put("param-value", helper.replaceKeyValue(key, value, foundFields));
								}

							} else {

								String paramName = operations.getJSONObject(operations.length() - 1)
										.getString("param-name");
								if (paramName.equalsIgnoreCase(key)) {

									operations.getJSONObject(operations.length() - 1).put("param-value",
											helper.replaceKeyValue(key, value, foundFields));
									paramObj = new JSONObject();

								}

							}
						} else if (response.has("hasMultiple")) {
							// A pending field with an ambiguous value takes the value of a
							// candidate of its own type, or the raw word when none matches.
							String iValue = obj.getString(key);
							List<JSONObject> list = multipleArray.stream()
									.filter(x -> x.getString("word").equalsIgnoreCase(iValue))
									.collect(Collectors.toList());
							String paramName = paramObj.getString("param-name");
							JSONArray mulArray = new JSONArray();
							for (JSONObject jsonObject : list) {
								if (jsonObject.getString("type").equalsIgnoreCase(paramName.replaceAll("[^a-zA-Z0-9]", "")))
								{
									mulArray.put(jsonObject);
								}
							}
							boolean isDone = false;
							for (JSONObject jsonObject : list) {
								if (jsonObject.getString("type").equalsIgnoreCase(paramName.replaceAll("[^a-zA-Z0-9]", "")))
								{
									foundFieldForMultiple.add(paramName);
									paramObj.put("param-value", jsonObject.getString("value"));
									paramObj.put("isDone", true);
									paramObj.remove("missing");
									paramObj.put("hasMultiple", true);
									paramObj.put("multiple", mulArray);
									operations.put(paramObj);
									paramObj = new JSONObject();
									isDone = true;
								}
							}

							if (!isDone) {
								paramObj.put("param-value", iValue);
								operations.put(paramObj);
								paramObj = new JSONObject();
							}
							response.remove("hasMultiple");
							multipleArray = new ArrayList<>();
						} else {
							// Otherwise the value fills the pending field, mapped through that
							// field's values.
							paramObj.put("param-value",
									helper.replaceKeyValue(paramObj.getString("param-name"), value, foundFields));
						}

						// Each field-name key ends with the current object pushed, whatever it
						// holds, and a fresh one started.
						operations.put(paramObj);
						paramObj = new JSONObject();

					}
				}
			}
			// After all keys of a reply, a value still held with valueFirst is placed: with
			// earlier operations it first tries the earliest non-request one missing a value,
			// unless the value carries its own special key phrase; failing that it stands alone
			// only if a phrase is found, otherwise only its operation is kept.
			if (paramObj.has("param-value") && paramObj.has("valueFirst")) {
				if (operations.length() > 0) {
					boolean done = false;
					for (int i = 0; i < operations.length(); i++) {
						JSONObject op = operations.getJSONObject(i);
						if (op.has("missing") && !op.has("param-value") && paramObj.has("param-value")) {

							String paramValue = paramObj.getString("param-value");
							boolean doNotAdd = false;
							Set<String> splKeysStrings = helper.getSplKeyPossibleStrings().keySet();
							String foundParamName = null;
							for (String str : splKeysStrings) {

								if (foundParamName != null) {
									break;
								}
								List<String> list = helper.getSplKeyPossibleStrings().get(str).stream()
										.filter(x -> !x.isEmpty()).collect(Collectors.toList());
								for (String name : list) {
									if ((paramValue.startsWith(name) || paramValue.endsWith(" " + name))
											&& checkParamEmpty(paramValue, name)) {
										foundParamName = str;

										// This copy removes every occurrence of the phrase and
										// maps the result twice, comparing the two mappings.
										paramValue = paramValue.replace(name, "").trim();
										paramValue = helper.replaceOutputStrings(paramValue);

										paramValue = helper.replaceKeyValue(foundParamName, paramValue,
												new ArrayList<>());

										String oldValue = paramValue;
										paramValue = helper.replaceKeyValue(foundParamName, paramValue,
												new ArrayList<>());
										if (helper.isFixedValueField(foundParamName) && oldValue.equals(paramValue)) {
											paramObj = new JSONObject();
											doNotAdd = true;
											break;
										}
										if (oldValue.contains(paramValue)) {
											foundParamName = null;
										}
										break;
									}
								}

							}

							if (foundParamName != null && !doNotAdd) {
								paramObj.put("param-name", foundParamName);
								paramObj.put("param-value", paramValue);
								paramObj.put("isDone", true);
								paramObj.remove("valueFirst");
								operations.put(paramObj);
								done = true;
								break;
							} else {
								// The value moves into the waiting operation and leaves paramObj,
								// so the checks after this loop find nothing to place.
								if (!doNotAdd && !op.getString("param-name").equals("request")) {
									op.remove("missing");
									done = true;
									op.put("param-value", paramObj.get("param-value"));
									paramObj.remove("param-value");
									break;
								}

							}
						}
					}
					if (!done && paramObj.has("param-value")) {
						String paramValue = paramObj.getString("param-value");
						Set<String> splKeysStrings = helper.getSplKeyPossibleStrings().keySet();
						String foundParamName = null;
						boolean doNotAdd = false;
						for (String str : splKeysStrings) {

							if (foundParamName != null) {
								break;
							}
							List<String> list = helper.getSplKeyPossibleStrings().get(str).stream()
									.filter(x -> !x.isEmpty()).collect(Collectors.toList());
							for (String name : list) {
								if ((paramValue.startsWith(name) || paramValue.endsWith(" " + name))
										&& checkParamEmpty(paramValue, name)) {
									foundParamName = str;

									paramValue = paramValue.replace(name, "").trim();
									paramValue = helper.replaceOutputStrings(paramValue);

									// Here the detected key is first normalized by
									// replaceOnlyKnownFieldName when that returns non-null.
									String nparamName = helper.replaceOnlyKnownFieldName(foundParamName);
									if (nparamName != null) {
										foundParamName = nparamName;
									}
									String oldValue = paramValue;
									paramValue = helper.replaceKeyValue(foundParamName, paramValue, new ArrayList<>());
									if (helper.isFixedValueField(foundParamName) && oldValue.equals(paramValue)) {
										paramObj = new JSONObject();
										doNotAdd = true;
										break;
									}

									if (oldValue.contains(paramValue)) {
										foundParamName = null;
									}

									break;
								}
							}

						}

						if (foundParamName != null && !doNotAdd) {
							paramObj.put("param-name", foundParamName);
							paramObj.put("param-value", paramValue);
							paramObj.put("isDone", true);
							paramObj.remove("valueFirst");
							operations.put(paramObj);
						} else {
							// With no phrase found, the held value is dropped and only the
							// operation, if any, stays in paramObj.
							if (foundParamName == null && !doNotAdd) {
								String operation = null;
								if (paramObj.has("operation")) {
									operation = paramObj.getString("operation");
								}
								paramObj = new JSONObject();
								paramObj.put("operation", operation);
							}
						}
					}
				} else {
					// With no operations yet, only a detected phrase places the value; otherwise
					// it stays held with valueFirst for the next reply.
					if (paramObj.has("param-value")) {
						String paramValue = paramObj.getString("param-value");
						Set<String> splKeysStrings = helper.getSplKeyPossibleStrings().keySet();
						String foundParamName = null;
						boolean doNotAdd = false;
						for (String str : splKeysStrings) {

							if (foundParamName != null) {
								break;
							}
							List<String> list = helper.getSplKeyPossibleStrings().get(str).stream()
									.filter(x -> !x.isEmpty()).collect(Collectors.toList());
							for (String name : list) {
								if ((paramValue.startsWith(name) || paramValue.endsWith(" " + name))
										&& checkParamEmpty(paramValue, name)) {
									foundParamName = str;

									paramValue = paramValue.replaceFirst(name, "").trim();
									paramValue = helper.replaceOutputStrings(paramValue);
									String oldValue = paramValue;
									paramValue = helper.replaceKeyValue(foundParamName, paramValue, new ArrayList<>());
									if (helper.isFixedValueField(foundParamName) && oldValue.equals(paramValue)) {
										paramObj = new JSONObject();
										doNotAdd = true;
										break;
									}
									if (oldValue.contains(paramValue)) {
										foundParamName = null;
									}

									break;
								}
							}

						}
						if (foundParamName != null) {
							paramObj.put("param-name", foundParamName);
							if (!doNotAdd) {
								paramObj.put("param-value", paramValue);
								paramObj.put("isDone", true);
							} else {
								paramObj.put("missing", true);
							}

							paramObj.remove("valueFirst");
							// With doNotAdd, paramObj stays current and is added once it is
							// pushed, filled or left pending at the end.
							if (!doNotAdd) {
								operations.put(paramObj);
								paramObj = new JSONObject();
							}

						}
					}
				}
			}
			// Every grouped reply must carry from and id; they are recorded in wayTrack and then
			// removed from obj.
			wayTrack.put(obj.getString("from") + "-" + obj.getString("id"));
			obj.remove("from");
			obj.remove("id");
		}

		// Leftovers: a field still waiting for its value is kept, and so is an object holding only
		// an operation.
		if (paramObj.has("param-name") && paramObj.has("missing")) {
			operations.put(paramObj);
		}
		if (paramObj.has("operation") && !opParams.contains(paramObj.getString("operation"))
				&& paramObj.keySet().size() == 1) {
			operations.put(paramObj);
		}

		response.put("debug", wayTrack);

		// Unconsumed candidates decide the multiple entry: a candidate whose type the message
		// named and which is the only candidate of that type settles it, and hasMultiple is
		// dropped; otherwise candidates whose type received an ambiguous value are returned.
		boolean foundMatch = false;
		JSONArray multipleJSON = new JSONArray();
		for (JSONObject jsonObject : multipleArray) {
			String field = jsonObject.getString("type");
			if (foundFromInput.contains(field)) {
				if (multipleArray.stream().filter(x -> x.getString("type").equalsIgnoreCase(field)).count() == 1) {
					foundMatch = true;
				} else {
					if (foundFieldForMultiple.contains(field)) {
						multipleJSON.put(jsonObject);
					}

				}

			} else {
				if (foundFieldForMultiple.contains(field)) {
					multipleJSON.put(jsonObject);
				}
			}

		}
		if (foundMatch) {
			response.remove("hasMultiple");
		} else {
			response.put("multiple", multipleJSON);
		}
		// Filtering pass: builds nops from operations, collects each field's module once into a
		// HashSet and notes whether any field is a date field.
		JSONArray nops = new JSONArray();
		JSONArray modules = new JSONArray();
		Set<String> mods = new HashSet<>();
		boolean hasDateField = false;
		for (int i = 0; i < operations.length(); i++) {
			JSONObject op = operations.getJSONObject(i);
			if (op.has("param-name")) {
				mods.add(helper.getModule(op.getString("param-name")));
				if (helper.isDateField(op.getString("param-name"))) {
					hasDateField = true;
				}
			}
			// An ambiguity with one candidate or none is no ambiguity, so its markers are removed.
			if (op.has("hasMultiple") && op.getJSONArray("multiple").length() <= 1) {
				op.remove("hasMultiple");
				op.remove("multiple");
			}

			// Holds every sub-entity name from the helper's map, rebuilt for each operation.
			List<String> values = new ArrayList<>();
			helper.getSubEntityMap().keySet().stream().map(x -> helper.getSubEntityMap().get(x))
					.collect(Collectors.toList()).forEach(x -> {
						values.addAll(x);
					});
			if (op.has("param-name")) {
				if (values.contains(op.getString("param-name"))) {
					// A waiting sub-entity field other than request is not kept itself: it tags
					// the next operation when that one has an operation, or every non-waiting
					// object already kept; it is kept only when nothing was kept before it and it
					// isn't last.
					if (op.has("missing")) {
						String param = op.getString("param-name");
						if (!param.equals("request")) {
							if (i + 1 < operations.length()) {
								if (operations.getJSONObject(i + 1).has("operation")) {
									operations.getJSONObject(i + 1).put("subEntity", param);

								} else {
									if (nops.length() > 0) {
										for (int j = 1; j <= nops.length(); j++) {
											JSONObject nn = nops.getJSONObject(nops.length() - j);
											if (!nn.has("missing")) {
												nn.put("subEntity", param);
											}
										}
									} else {
										nops.put(op);
									}
								}

							} else if (i + 1 == operations.length()) {
								if (nops.length() > 0) {
									for (int j = 1; j <= nops.length(); j++) {
										JSONObject nn = nops.getJSONObject(nops.length() - j);
										if (!nn.has("missing")) {
											nn.put("subEntity", param);
										}
									}

								}
							}

						} else {
							nops.put(op);
						}
					} else {
						nops.put(op);
					}
				} else {
					nops.put(op);
				}
			} else if (op.has("operation") && !op.has("param-name") && !op.has("param-value")) {
				// Objects with an operation but no field name are kept, and objects with neither
				// are dropped.
				nops.put(op);
			} else if (op.has("operation") && !op.has("param-name") && op.has("param-value")) {
				nops.put(op);
			}
		}
		for (String mod : mods) {
			modules.put(mod);
		}

		// Waiting technician objects are dropped, and an operation one of them carries is copied
		// to each later technician object that has none; every nops entry without an operation has
		// a param-name, so that lookup finds one.
		List<Integer> indexToRemove = new ArrayList<>();
		for (int j = 0; j < nops.length(); j++) {
			JSONObject obj = nops.getJSONObject(j);
			if (obj.has("missing") && obj.getString("param-name").equalsIgnoreCase("technician")) {
				if (obj.has("operation")) {
					for (int k = j + 1; k < nops.length(); k++) {
						if (!nops.getJSONObject(k).has("operation")) {
							if (nops.getJSONObject(k).getString("param-name").equals("technician")) {
								nops.getJSONObject(k).put("operation", obj.getString("operation"));
							}
						}
					}
				}
				indexToRemove.add(j);
			}
		}

		// Remove from the end so the remaining indices stay valid
		for (int r = indexToRemove.size() - 1; r >= 0; r--) {
			nops.remove(indexToRemove.get(r));
		}
		// From here the filtered list replaces operations.
		operations = nops;
		response.put("modules", modules);
		// The general reply is parsed only now, so a general reply that isn't JSON with msg and id
		// throws after all the domain work.
		if (general) {
			response.put("general", true);
			JSONObject gen = new JSONObject(generalReply);
			response.put("generalReply", gen.getString("msg"));
			response.put("generalId", gen.getString("id"));
		}
		// The parser's output is kept only when some operation names a date field.
		if (!hasDateField) {
			response.put("time", new JSONArray());
		}
		response.put("operations", operations);

		buildNaturalLanguage(response);

		response.put("removedWords", finalRemovedWords);
		// Domain-bot variables for this user are cleared after each answer, so nothing set during
		// this message carries into the next; the general bot's variables are not cleared here.
		bot.clearUservars(userid);
		return response;

	}

	/**
	 * Removes every occurrence of name from the value and accepts when only spaces remain or the
	 * rest begins with a space, so the phrase must stand as a separate word at the front. For
	 * 'asset laptop' with name 'asset' the rest is ' laptop' and it passes; 'assetlaptop' leaves
	 * 'laptop' and fails.
	 */
	private boolean checkParamEmpty(String paramValue, String name) {
		String parmVal = paramValue.replace(name, "");
		if (parmVal.trim().isEmpty()) {
			return true;
		}

		if (parmVal.length() > 0 && parmVal.charAt(0) == ' ') {
			return true;
		}
		return false;

	}

	/**
	 * Concatenates the operation, field name and value of each operation with single spaces,
	 * skipping the parts it lacks; an object holding only an operation or only a field name adds
	 * nothing. For operation close, param-name request and param-value 42 it adds 'close request
	 * 42 '.
	 */
	private String buildNaturalLanguage(JSONObject response) {
		StringBuilder builder = new StringBuilder();
		JSONArray operations = response.getJSONArray("operations");
		for (int i = 0; i < operations.length(); i++) {
			JSONObject op = operations.getJSONObject(i);
			if (op.has("operation") && op.has("param-name") && op.has("param-value")) {
				String operation = op.getString("operation");
				String paramName = op.getString("param-name");
				String paramValue = op.getString("param-value");
				builder.append(operation + " ");
				builder.append(paramName + " ");
				builder.append(paramValue + " ");
			} else if (op.has("param-name") && op.has("param-value")) {
				String paramName = op.getString("param-name");
				String paramValue = op.getString("param-value");
				builder.append(paramName + " ");
				builder.append(paramValue + " ");

			} else if (op.has("param-name") && op.has("operation")) {
				String operation = op.getString("operation");
				String paramName = op.getString("param-name");
				builder.append(operation + " ");
				builder.append(paramName + " ");
			}
		}
		return builder.toString();
	}

	public SDPHelper getHelper() {
		return helper;
	}

	/**
	 * Stores the helper and appends its two dictionaries to dicts; answer needs them at indices 0
	 * and 1, so call this after any setDicts and before the first answer.
	 */
	public void setHelper(SDPHelper helper) {
		this.helper = helper;
		initDicts();
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isEnableTime() {
		return enableTime;
	}

	public void setEnableTime(boolean enableTime) {
		this.enableTime = enableTime;
	}

	/**
	 * Returns the list itself, so a caller's changes affect the dictionaries answer reads.
	 */
	public List<Dictionary> getDicts() {
		return dicts;
	}

	/**
	 * Replaces the list wholesale; a list with fewer than two entries makes answer throw when it
	 * reads indices 0 and 1.
	 */
	public void setDicts(List<Dictionary> dicts) {
		this.dicts = dicts;
	}

}
