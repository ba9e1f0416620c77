/*
 * Runs the bot end to end on the example service-desk script and configuration: each test builds a
 * stateless bot, attaches a helper initialised from JSON, and checks fields of the JSON answer
 * such as operations, modules, removedWords, time and the small-talk reply.
 */
package com.norvatia.nlp.bots.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.norvatia.nlp.bots.ZiaScriptException;
import com.norvatia.nlp.bots.application.sdp.codegeneration.SDPHelper;

public class NLBotTest {
	private static final String SCRIPT = "example/servicedesk.cs";
	/**
	 * Expected operations for "show open requests": status set to id 1 and the request field
	 * flagged missing.
	 */
	private static final String OPEN_REQUESTS = "[{\"operation\":\"show\",\"param-name\":\"status\",\"param-value\":\"1\",\"isDone\":true},"
			+ "{\"param-name\":\"request\",\"missing\":true}]";

	private static SDPHelper helper(String json) {
		SDPHelper helper = new SDPHelper();
		helper.initialize(new JSONObject(json));
		return helper;
	}

	/**
	 * Forces STATELESS on any builder passed in, then attaches the helper.
	 */
	private static NLBot bot(NLBot.BotBuilder builder, SDPHelper helper) {
		NLBot bot = builder.setBotType(BotType.STATELESS).build();
		bot.setHelper(helper);
		return bot;
	}

	private static NLBot exampleBot() throws IOException {
		return bot(new NLBot.BotBuilder().setBotFile(SCRIPT),
				helper(Files.readString(Path.of("example/servicedesk.json"))));
	}

	private static void assertOperations(String expected, JSONObject answer) {
		// JSONArray.similar compares elements in order but ignores key order inside each object;
		// the whole answer is the failure message.
		assertTrue(answer.toString(), new JSONArray(expected).similar(answer.getJSONArray("operations")));
	}

	@Test
	public void buildsFromScriptCodeFileAndDirectory() throws IOException {
		NLBot.BotBuilder fromDirectory = new NLBot.BotBuilder();
		fromDirectory.setBotDirectory("example");
		// The same script given as code, as a file and through its directory must yield the same
		// operations, each bot with its own helper.
		for (NLBot.BotBuilder builder : List.of(new NLBot.BotBuilder().setBotCode(Files.readString(Path.of(SCRIPT))),
				new NLBot.BotBuilder().setBotFile(SCRIPT), fromDirectory)) {
			SDPHelper helper = helper(Files.readString(Path.of("example/servicedesk.json")));
			assertOperations(OPEN_REQUESTS, bot(builder, helper).answer("u1", "show open requests"));
		}
		// A builder given no script fails on build.
		assertThrows(ZiaScriptException.class, () -> new NLBot.BotBuilder().build());
	}

	@Test
	public void answersQueryWithOperationsFieldIdsModulesAndRemovedWords() throws IOException {
		// "laptop" maps to nothing known, so it comes back in removedWords, while "high priority"
		// adds a priority entry.
		JSONObject answer = exampleBot().answer("u1", "list open tickets with high priority for laptop");
		assertOperations("[{\"operation\":\"show\",\"param-name\":\"status\",\"param-value\":\"1\",\"isDone\":true},"
				+ "{\"param-name\":\"request\",\"missing\":true},"
				+ "{\"param-name\":\"priority\",\"param-value\":\"1\",\"isDone\":true}]", answer);
		assertEquals("[\"request\"]", answer.getJSONArray("modules").toString());
		assertEquals("[\"laptop\"]", answer.getJSONArray("removedWords").toString());
	}

	@Test
	public void reportsBothCandidatesOfAmbiguousValue() throws IOException {
		// "high" alone is a label of both priority and urgency, so the first operation lists both
		// under "multiple"; a set makes their order irrelevant.
		JSONObject op = exampleBot().answer("u1", "show high requests").getJSONArray("operations").getJSONObject(0);
		Set<String> types = new HashSet<>();
		for (Object candidate : op.getJSONArray("multiple")) {
			types.add(((JSONObject) candidate).getString("type"));
		}
		assertEquals(Set.of("priority", "urgency"), types);
	}

	@Test
	public void answersSmallTalkButNotQueries() throws IOException {
		NLBot bot = exampleBot();
		// The third argument is the user's name, and the small-talk reply must include it.
		JSONObject answer = bot.answer("u1", "hi", "Sam");
		assertTrue(answer.getBoolean("general"));
		assertTrue(answer.getString("generalReply"), answer.getString("generalReply").contains("Sam"));
		assertEquals("greeting", answer.getString("generalId"));
		assertFalse(bot.answer("u1", "show open requests", "Sam").has("general"));
	}

	@Test
	public void keepsTimesOnlyForDateFieldsAndLeavesTimeWordsOut() throws IOException {
		NLBot bot = exampleBot();
		bot.setEnableTime(true);
		JSONObject answer = bot.answer("u1", "count tickets created last week");
		// With "created" naming a date field, "last week" is kept as a time match and not reported
		// as removed; without one the time array is empty.
		assertEquals("last week", answer.getJSONArray("time").getJSONObject(0).getString("match"));
		assertTrue(answer.toString(), answer.getJSONArray("removedWords").isEmpty());
		assertTrue(bot.answer("u1", "show tickets last week").getJSONArray("time").isEmpty());
	}

	@Test
	public void customTypesGiveScriptForGeneratedNamesAndPatterns() {
		// The regex is escaped twice, for Java and JSON, so the pattern reads [A-Z]{2} followed by
		// \d{4}.
		SDPHelper helper = helper("{\"custom_types\":{\"Device\":{\"names\":[\"laptop\"],\"regex\":\"[A-Z]{2}\\\\d{4}\"}}}");
		NLBot bot = bot(new NLBot.BotBuilder().setBotCode(helper.getCustomCode().toString()), helper);
		// The quoted plural still reaches the generated rule, whose id appears in the debug array.
		JSONObject answer = bot.answer("u1", "show \"laptops\"");
		assertEquals(answer.toString(), "[\"custom-keys-c1\"]", answer.getJSONArray("debug").toString());
		assertTrue(helper.getRegexMap().get("Device").matcher("AB1234").matches());
	}

	@Test
	public void keepsQuotedAndBracketedPartsAsItems() throws IOException {
		NLBot bot = exampleBot();
		// A quoted phrase after status becomes that entry's value as written, and nothing is
		// reported removed.
		JSONObject answer = bot.answer("u1", "show requests with status \"blue screen\"");
		assertEquals("blue screen", answer.getJSONArray("operations").getJSONObject(1).getString("param-value"));
		assertTrue(answer.toString(), answer.getJSONArray("removedWords").isEmpty());
		// The quoted "on hold" comes back as id 3 rather than as text.
		answer = bot.answer("u1", "show requests with status \"on hold\"");
		assertTrue(answer.toString(), answer.getJSONArray("operations").toString().contains("\"param-value\":\"3\""));
		// A bracketed list gives one status entry per item, ids 1 and 2.
		assertOperations("[{\"operation\":\"count\",\"param-name\":\"request\",\"missing\":true},"
				+ "{\"param-name\":\"status\",\"param-value\":\"1\",\"isDone\":true},"
				+ "{\"param-name\":\"status\",\"param-value\":\"2\",\"isDone\":true}]",
				bot.answer("u1", "count requests with status [open, closed]"));
	}

	@Test
	public void attachesTrailingSubEntityToKeptEntries() throws IOException {
		JSONObject answer = exampleBot().answer("u1", "show open requests tasks");
		assertEquals("task", answer.getJSONArray("operations").getJSONObject(0).getString("subEntity"));
		// The sub-entity word is attached too when a clause follows it.
		answer = exampleBot().answer("u1", "show open tasks with high priority");
		assertEquals("task", answer.getJSONArray("operations").getJSONObject(0).getString("subEntity"));
	}

	@Test
	public void keepsSpecialFieldWordsAndUnknownValuesAsOnePendingEntry() {
		// requester is a special key with one known value; the script has rules for its field
		// words alone and followed by text.
		SDPHelper helper = helper("{\"request\":{\"requester\":{\"Alex\":5}},\"subentity\":{},"
				+ "\"keys\":{\"requester\":[\"requester\",\"requested by\"]},\"operations\":{},\"splkeys\":[\"requester\"]}");
		NLBot bot = bot(new NLBot.BotBuilder().setBotCode("+ (requester|requested by) [requester|requested by]\n"
				+ "- {\"from\":\"keysrequester\",\"id\":\"12\",\"keysrequester\":\"<star>\"}\n"
				+ "+ requested by *\n- {\"from\":\"text\",\"id\":\"13\",\"text\":\"requested by <star>\"}\n"), helper);
		// Repeated field words, field words with an unknown quoted value, and both quoted together
		// each collapse to one requester entry marked missing.
		for (String message : List.of("requester requested by", "requested by \"bob\"", "\"requester bob\"")) {
			assertOperations("[{\"param-name\":\"requester\",\"missing\":true}]", bot.answer("u1", message));
		}
	}
}
