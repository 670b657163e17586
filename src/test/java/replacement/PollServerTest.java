package replacement;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PollServerTest {
	private PollServer server;

	@Before
	public void start() throws Exception {
		JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/sample-data.json"))).getAsJsonObject();
		data.addProperty("slice_min", 2);
		data.remove("event");
		server = new PollServer(data, 0);
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private JsonObject submit(String device, String zip, String answers) {
		return JsonParser.parseString(server.answer("questionnaire/submit", device,
				Map.of("questionnaire_id", "101", "zipcode", zip, "answers", answers))).getAsJsonObject();
	}

	private static String answer(int question, int option) {
		return "{\"question_id\":" + question + ",\"option_id\":" + option + "}";
	}

	@Test
	public void resultsAreSharesOfAllRespondents() {
		submit("a", "", "[" + answer(1011, 10111) + "," + answer(1012, 10121) + "," + answer(1012, 10122) + "]");
		JsonObject results = submit("b", "", "[" + answer(1011, 10112) + "," + answer(1012, 10122) + "]");
		assertEquals(2, results.get("total_responses").getAsInt());
		JsonObject weighted = results.getAsJsonObject("weighted_results");
		assertEquals(0.5, weighted.get("10111").getAsDouble(), 1e-9);
		assertEquals(0.5, weighted.get("10112").getAsDouble(), 1e-9);
		assertEquals(0.0, weighted.get("10113").getAsDouble(), 1e-9);
		assertEquals(1.0, weighted.get("10122").getAsDouble(), 1e-9);
		// a device answering again replaces its earlier answers
		results = submit("b", "", "[" + answer(1011, 10111) + "]");
		assertEquals(1.0, results.getAsJsonObject("weighted_results").get("10111").getAsDouble(), 1e-9);
	}

	@Test
	public void demographicGroupsComeFromZipDigitsOnceTheyReachSliceMin() {
		submit("a", "10000", "[" + answer(1011, 10111) + "]");
		submit("b", "10001", "[" + answer(1011, 10112) + "]");
		JsonObject results = submit("c", "20001", "[" + answer(1011, 10112) + "]");
		var groups = results.getAsJsonArray("demographics");
		assertEquals(2, groups.size());
		JsonObject north = groups.get(0).getAsJsonObject();
		assertEquals("Region", north.get("slice_type").getAsString());
		assertEquals("North", north.get("slice_name").getAsString());
		assertEquals(0, north.get("digit_place").getAsInt());
		assertEquals(1, north.get("digit_value").getAsInt());
		assertEquals(0.5, north.getAsJsonObject("results").get("10111").getAsDouble(), 1e-9);
		JsonObject suburban = groups.get(1).getAsJsonObject();
		assertEquals("Suburban", suburban.get("slice_name").getAsString());
		assertEquals(4, suburban.get("digit_place").getAsInt());
		assertEquals(1.0, suburban.getAsJsonObject("results").get("10112").getAsDouble(), 1e-9);
		assertEquals(2, results.get("slice_min").getAsInt());
	}

	@Test
	public void slicesAreSharesAmongThoseWhoChoseTheOption() {
		submit("a", "", "[" + answer(1011, 10111) + "," + answer(1012, 10121) + "]");
		submit("b", "", "[" + answer(1011, 10111) + "," + answer(1012, 10123) + "]");
		JsonObject results = submit("c", "", "[" + answer(1011, 10112) + "," + answer(1012, 10121) + "]");
		JsonObject outdoors = results.getAsJsonObject("slices").getAsJsonObject("10111");
		assertEquals(0.5, outdoors.get("10121").getAsDouble(), 1e-9);
		assertEquals(0.5, outdoors.get("10123").getAsDouble(), 1e-9);
		assertEquals(1.0, results.getAsJsonObject("slices").getAsJsonObject("10112").get("10121").getAsDouble(), 1e-9);
		assertFalse(results.getAsJsonObject("slices").has("10113"));
	}

	@Test
	public void submitRefusesUnknownOptionsAndEndedQuestionnaires() {
		assertTrue(submit("a", "", "[" + answer(1011, 99999) + "]").has("error"));
		server.expire(101);
		assertTrue(submit("a", "", "[" + answer(1011, 10111) + "]").has("error"));
		assertFalse(server.answer("questionnaire/fetch_live", "a", Map.of()).contains("Weekend plans"));
	}

	@Test
	public void categorySaveIsKeptPerDevice() {
		String saved = server.answer("category/save", "a", Map.of("add", "[3]", "remove", "[1]"));
		assertTrue(saved.contains("{\"category_id\":1,\"category_name\":\"Lifestyle\",\"selected\":0}"));
		String fetched = server.answer("category/fetch_all", "a", Map.of());
		assertTrue(fetched.contains("{\"category_id\":3,\"category_name\":\"Politics\",\"selected\":1}"));
		assertTrue(fetched.contains("{\"category_id\":1,\"category_name\":\"Lifestyle\",\"selected\":0}"));
		String other = server.answer("category/fetch_all", "b", Map.of());
		assertTrue(other.contains("{\"category_id\":1,\"category_name\":\"Lifestyle\",\"selected\":1}"));
	}
}
