/*
 * Checks the helper's configuration validation and its label lookups, each on a fresh helper built
 * from a minimal JSON configuration.
 */
package com.norvatia.nlp.bots.application.sdp.codegeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import com.norvatia.nlp.bots.ZiaScriptException;

public class SDPHelperTest {

	@Test
	public void rejectsConfigurationWithoutKeysOrWithNonIntegerId() {
		// A missing keys object fails with org.json's JSONException, while a label whose id is not
		// an integer fails with ZiaScriptException.
		assertThrows(JSONException.class, () -> new SDPHelper()
				.initialize(new JSONObject("{\"request\":{},\"subentity\":{},\"operations\":{}}")));
		assertThrows(ZiaScriptException.class, () -> new SDPHelper().initialize(new JSONObject(
				"{\"request\":{\"status\":{\"Open\":\"one\"}},\"subentity\":{},\"keys\":{},\"operations\":{}}")));
	}

	@Test
	public void swapsSymbolLabelForPlaceholderAndBack() {
		SDPHelper helper = new SDPHelper();
		helper.initialize(new JSONObject("{\"request\":{\"language\":{\"++\":7}},\"subentity\":{},"
				+ "\"keys\":{\"language\":[\"language\"]},\"operations\":{}}"));
		// A quoted symbol label becomes a placeholder token, which the unquoted label also gets;
		// output replacement restores the symbol and the placeholder resolves to id 7.
		String placeholder = helper.replaceInputStrings("language \"++\"").split(" ")[1];
		assertNotEquals("++", placeholder);
		assertEquals("language " + placeholder, helper.replaceInputStrings("language ++"));
		assertEquals("++", helper.replaceOutputStrings(placeholder));
		assertEquals("7", helper.replaceValueForKnownFieldAndValue("language", placeholder));
	}

	@Test
	public void pairsFieldWordsWithLabelsOfCapitalisedField() {
		SDPHelper helper = new SDPHelper();
		helper.initialize(new JSONObject("{\"request\":{\"Site\":{\"London\":1}},\"subentity\":{},"
				+ "\"keys\":{\"Site\":[\"site\",\"location\"]},\"operations\":{}}"));
		// The field is capitalised in the configuration, yet "location" is one of its words and
		// "london" resolves to id 1.
		assertEquals("1", helper.replaceKeyValue("Site", "location london", new ArrayList<>()));
	}
}
