// Replacement for the app's web service, which can't be had here: a small working server that
// answers every call from the questionnaires, categories and demographic groups of a JSON data
// file and from what the devices have sent it (registrations, submissions, category choices and
// comments, kept in memory). When the data file has an event, it starts the live-ratings
// replacement (RatingsServer) beside it, and fetch_live ends with the event until it is stopped.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PollServer {

	/** One device's answers to one questionnaire. */
	public static class Submission {
		public final String zip, email;
		public final Set<Integer> options = new HashSet<>();
		public final Map<Integer, String> texts = new HashMap<>();

		Submission(String zip, String email) {
			this.zip = zip;
			this.email = email;
		}
	}

	/** What the server keeps for each device token. */
	public static class Device {
		public String imei = "", push_token = "";
		final Map<Integer, Boolean> categories = new HashMap<>();
	}

	private final JsonObject data;
	private final HttpServer http;
	public final RatingsServer ratings;
	/** questionnaire id, then device token. */
	private final Map<Integer, Map<String, Submission>> submissions = new HashMap<>();
	public final Map<String, Device> devices = new HashMap<>();
	/** Each comment as its fields: comment, email, zipcode, device_token. */
	public final List<Map<String, String>> comments = new ArrayList<>();

	public PollServer(JsonObject data, int port) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		try {
			ratings = data.has("event") ? new RatingsServer(data.getAsJsonObject("event"), port == 0 ? 0 : port + 1) : null;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public static PollServer fromFile(String path, int port) throws IOException {
		return new PollServer(JsonParser.parseString(Files.readString(Paths.get(path))).getAsJsonObject(), port);
	}

	/** The address the app's webservice_address setting takes. */
	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/webservice/";
	}

	public void stop() throws InterruptedException {
		http.stop(0);
		if (ratings != null)
			ratings.shutdown();
	}

	/**
	 * Serves on the port given (the ratings socket on the next one) and takes the event operator's
	 * lines: "comment TEXT", "question TEXT|A LABEL|B LABEL", "pause", "resume" and "stop".
	 */
	public static void main(String[] args) throws Exception {
		PollServer server = fromFile(args.length > 1 ? args[1] : "stubs/sample-data.json",
				args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("webservice_address=" + server.address());
		if (server.ratings == null)
			return;
		System.out.println("ratings_address=" + server.ratings.address());
		java.io.BufferedReader operator = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		for (String line; (line = operator.readLine()) != null;) {
			String[] words = line.trim().split(" ", 2);
			String[] question = words.length > 1 ? words[1].split("\\|") : new String[0];
			if (words[0].equals("comment") && words.length > 1)
				server.ratings.comment(words[1]);
			else if (words[0].equals("question") && question.length == 3)
				System.out.println("question " + server.ratings.question(question[0], question[1], question[2]));
			else if (words[0].equals("pause"))
				server.ratings.pause();
			else if (words[0].equals("resume"))
				server.ratings.resume();
			else if (words[0].equals("stop"))
				server.ratings.stopEvent();
			else
				System.out.println("operator lines: comment TEXT | question TEXT|A|B | pause | resume | stop");
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			String[] path = exchange.getRequestURI().getPath().split("/");
			Map<String, String> params = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			String device = params.get("device_token");
			if (path.length < 2 || device == null || device.isEmpty() || !params.containsKey("app_key"))
				body = error("missing device_token or app_key");
			else
				body = answer(path[path.length - 2] + "/" + path[path.length - 1], device, params);
		} catch (RuntimeException e) {
			body = error(String.valueOf(e.getMessage()));
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		return error.toString();
	}

	public synchronized String answer(String call, String device_token, Map<String, String> params) {
		Device device = devices.computeIfAbsent(device_token, token -> new Device());
		switch (call) {
			case "user/register": {
				device.imei = params.getOrDefault("imei", "");
				device.push_token = params.getOrDefault("push_token", "");
				JsonObject reply = new JsonObject();
				reply.add("live_questionnaires", liveList());
				JsonArray answered = new JsonArray();
				for (Map.Entry<Integer, Map<String, Submission>> entry : submissions.entrySet())
					if (entry.getValue().containsKey(device_token)) {
						JsonObject id = new JsonObject();
						id.addProperty("questionnaire_id", entry.getKey());
						answered.add(id);
					}
				reply.add("answered_questionnaires", answered);
				return reply.toString();
			}
			case "questionnaire/fetch_live":
				return liveList().toString();
			case "questionnaire/submit":
				return submit(device_token, params);
			case "questionnaire/results": {
				JsonObject questionnaire = questionnaire(Integer.parseInt(params.get("questionnaire_id")));
				return questionnaire == null ? error("unknown questionnaire") : results(questionnaire).toString();
			}
			case "category/save":
				for (JsonElement id : JsonParser.parseString(params.getOrDefault("add", "[]")).getAsJsonArray())
					device.categories.put(id.getAsInt(), true);
				for (JsonElement id : JsonParser.parseString(params.getOrDefault("remove", "[]")).getAsJsonArray())
					device.categories.put(id.getAsInt(), false);
				return categories(device).toString();
			case "category/fetch_all":
				return categories(device).toString();
			case "comment/send": {
				if (params.getOrDefault("comment", "").isEmpty())
					return error("empty comment");
				Map<String, String> comment = new LinkedHashMap<>();
				for (String field : new String[] { "comment", "email", "zipcode", "device_token" })
					comment.put(field, params.getOrDefault(field, ""));
				comments.add(comment);
				return "{\"success\":true}";
			}
			default:
				return error("unknown call " + call);
		}
	}

	/** The live questionnaires, newest first, with their questions. */
	JsonArray liveList() {
		List<JsonObject> live = new ArrayList<>();
		for (JsonElement element : data.getAsJsonArray("questionnaires"))
			if (isLive(element.getAsJsonObject()))
				live.add(element.getAsJsonObject());
		live.sort((a, b) -> Long.compare(b.get("schedule_time").getAsLong(), a.get("schedule_time").getAsLong()));
		JsonArray list = new JsonArray();
		for (JsonObject questionnaire : live) {
			JsonObject entry = questionnaire.deepCopy();
			entry.remove("live");
			entry.remove("extra_message");
			list.add(entry);
		}
		if (ratings != null && !ratings.isStopped()) {
			JsonObject event = new JsonObject();
			event.add("live", ratings.liveElement());
			list.add(event);
		}
		return list;
	}

	private static boolean isLive(JsonObject questionnaire) {
		return !questionnaire.has("live") || questionnaire.get("live").getAsBoolean();
	}

	/** Ends a questionnaire: it leaves the live list, and its results stay. */
	public synchronized void expire(int questionnaire_id) {
		questionnaire(questionnaire_id).addProperty("live", false);
	}

	private JsonObject questionnaire(int id) {
		for (JsonElement element : data.getAsJsonArray("questionnaires"))
			if (element.getAsJsonObject().get("questionnaire_id").getAsInt() == id)
				return element.getAsJsonObject();
		return null;
	}

	public synchronized Submission submission(int questionnaire_id, String device_token) {
		return submissions.getOrDefault(questionnaire_id, Map.of()).get(device_token);
	}

	private String submit(String device_token, Map<String, String> params) {
		JsonObject questionnaire = questionnaire(Integer.parseInt(params.get("questionnaire_id")));
		if (questionnaire == null || !isLive(questionnaire))
			return error("questionnaire is not live");
		Set<Integer> valid_options = new HashSet<>();
		for (JsonElement question : questionnaire.getAsJsonArray("questions"))
			for (JsonElement option : question.getAsJsonObject().getAsJsonArray("options"))
				valid_options.add(option.getAsJsonObject().get("option_id").getAsInt());
		Submission submission = new Submission(params.getOrDefault("zipcode", ""), params.getOrDefault("email_id", ""));
		for (JsonElement answer : JsonParser.parseString(params.getOrDefault("answers", "[]")).getAsJsonArray()) {
			int option = answer.getAsJsonObject().get("option_id").getAsInt();
			if (!valid_options.contains(option))
				return error("unknown option " + option);
			submission.options.add(option);
		}
		for (JsonElement text : JsonParser.parseString(params.getOrDefault("text_responses", "[]")).getAsJsonArray())
			submission.texts.put(text.getAsJsonObject().get("question_id").getAsInt(),
					text.getAsJsonObject().get("response").getAsString());
		submissions.computeIfAbsent(questionnaire.get("questionnaire_id").getAsInt(), id -> new LinkedHashMap<>())
				.put(device_token, submission);
		return results(questionnaire).toString();
	}

	/**
	 * Shares of all respondents, of each demographic group with at least slice_min respondents (a
	 * group is the respondents whose zip code has digit_value at digit_place), and among those who
	 * chose each option.
	 */
	JsonObject results(JsonObject questionnaire) {
		List<Submission> all = new ArrayList<>(
				submissions.getOrDefault(questionnaire.get("questionnaire_id").getAsInt(), Map.of()).values());
		List<Integer> options = new ArrayList<>();
		for (JsonElement question : questionnaire.getAsJsonArray("questions"))
			for (JsonElement option : question.getAsJsonObject().getAsJsonArray("options"))
				options.add(option.getAsJsonObject().get("option_id").getAsInt());
		int slice_min = data.has("slice_min") ? data.get("slice_min").getAsInt() : 25;

		JsonObject results = new JsonObject();
		results.addProperty("total_responses", all.size());
		results.addProperty("extra_message",
				questionnaire.has("extra_message") ? questionnaire.get("extra_message").getAsString() : "");
		results.add("weighted_results", shares(all, options));

		TreeMap<Integer, JsonObject> types = new TreeMap<>();
		for (JsonElement type : data.getAsJsonArray("demographics"))
			types.put(type.getAsJsonObject().get("digit_place").getAsInt(), type.getAsJsonObject());
		JsonArray demographics = new JsonArray();
		for (Map.Entry<Integer, JsonObject> type : types.entrySet()) {
			TreeMap<Integer, String> names = new TreeMap<>();
			for (Map.Entry<String, JsonElement> name : type.getValue().getAsJsonObject("names").entrySet())
				names.put(Integer.parseInt(name.getKey()), name.getValue().getAsString());
			for (Map.Entry<Integer, String> name : names.entrySet()) {
				List<Submission> group = new ArrayList<>();
				for (Submission submission : all)
					if (submission.zip.length() > type.getKey()
							&& Character.digit(submission.zip.charAt(type.getKey()), 10) == name.getKey())
						group.add(submission);
				if (group.size() < slice_min || group.isEmpty())
					continue;
				JsonObject demographic = new JsonObject();
				demographic.addProperty("slice_type", type.getValue().get("slice_type").getAsString());
				demographic.addProperty("slice_name", name.getValue());
				demographic.addProperty("digit_place", type.getKey());
				demographic.addProperty("digit_value", name.getKey());
				demographic.add("results", shares(group, options));
				demographics.add(demographic);
			}
		}
		results.add("demographics", demographics);

		JsonObject slices = new JsonObject();
		for (int option : options) {
			List<Submission> chose = new ArrayList<>();
			for (Submission submission : all)
				if (submission.options.contains(option))
					chose.add(submission);
			if (!chose.isEmpty())
				slices.add("" + option, shares(chose, options));
		}
		results.add("slices", slices);
		results.addProperty("slice_min", slice_min);
		return results;
	}

	private static JsonObject shares(List<Submission> respondents, List<Integer> options) {
		JsonObject shares = new JsonObject();
		for (int option : options) {
			int count = 0;
			for (Submission submission : respondents)
				if (submission.options.contains(option))
					count++;
			shares.addProperty("" + option, respondents.isEmpty() ? 0.0 : (double) count / respondents.size());
		}
		return shares;
	}

	private JsonArray categories(Device device) {
		JsonArray list = new JsonArray();
		for (JsonElement element : data.getAsJsonArray("categories")) {
			JsonObject category = element.getAsJsonObject();
			int id = category.get("category_id").getAsInt();
			boolean selected = device.categories.getOrDefault(id,
					!category.has("selected") || category.get("selected").getAsBoolean());
			JsonObject entry = new JsonObject();
			entry.addProperty("category_id", id);
			entry.addProperty("category_name", category.get("category_name").getAsString());
			entry.addProperty("selected", selected ? 1 : 0);
			list.add(entry);
		}
		return list;
	}
}
