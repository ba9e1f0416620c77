/*
 * Loads the JSON configuration named by the first argument into a helper, builds a stateless bot
 * from the chat script named by the second, then echoes and answers each line of standard input
 * until it ends.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

import com.norvatia.nlp.bots.application.BotType;
import com.norvatia.nlp.bots.application.NLBot;
import com.norvatia.nlp.bots.application.sdp.codegeneration.SDPHelper;

/**
 * Reads a configuration and a chat script (paths as arguments) and answers each line of standard
 * input.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SDPHelper helper = new SDPHelper();
		helper.initialize(new JSONObject(Files.readString(Path.of(args[0]))));
		NLBot bot = new NLBot.BotBuilder().setBotType(BotType.STATELESS).setBotFile(args[1]).build();
		bot.setHelper(helper);
		bot.setEnableTime(true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			System.out.println("> " + line);
			// Every line is answered as one user, with the name as third argument.
			System.out.println(bot.answer("user1", line, "Alex"));
		}
	}
}
