// Replacement for the app's live-ratings server, which can't be had here: a web socket server for
// the one event in the data file. It counts each device's latest up or down vote while it is
// within vote persistence, counts connected users, keeps the answers to the event's questions,
// and sends the counts every collection interval and after a ping. Comments, questions, pause,
// resume and stop come from the event's operator: lines on standard input (see PollServer.main)
// or these methods.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RatingsServer extends WebSocketServer {

	private final JsonObject event;
	private String state;
	/** device token, then {time of the latest vote, 1 for up or 0 for down}. */
	private final Map<String, long[]> votes = new HashMap<>();
	private final JsonArray comments = new JsonArray();
	private final List<JsonObject> questions = new ArrayList<>();
	/** question id, then device token, then true for answer A. */
	private final Map<Integer, Map<String, Boolean>> answers = new HashMap<>();
	private final CountDownLatch started = new CountDownLatch(1);
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	public RatingsServer(JsonObject event, int port) throws InterruptedException {
		super(new InetSocketAddress("127.0.0.1", port));
		this.event = event;
		state = event.has("event_state") ? event.get("event_state").getAsString() : "live";
		setReuseAddr(true);
		start();
		started.await(10, TimeUnit.SECONDS);
		long interval = Math.max(1, event.get("vote_collection_interval").getAsLong());
		timer.scheduleAtFixedRate(() -> broadcast(counts().toString()), interval, interval, TimeUnit.SECONDS);
	}

	/** The address the app's ratings_address setting takes. */
	public String address() {
		return "ws://127.0.0.1:" + getPort() + "/";
	}

	public void shutdown() throws InterruptedException {
		timer.shutdownNow();
		stop(1000);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket socket, ClientHandshake handshake) {
		String[] path = handshake.getResourceDescriptor().split("/");
		if (path.length != 4 || !path[1].equals(event.get("app_name").getAsString())
				|| !path[2].equals(event.get("event_id").getAsString())) {
			socket.close(1008, "unknown event");
			return;
		}
		socket.setAttachment(path[3]);
		socket.send(counts().toString());
	}

	@Override
	public synchronized void onMessage(WebSocket socket, String message) {
		String device = socket.getAttachment();
		if (message.equals("ping")) {
			socket.send(counts().toString());
		} else if ((message.equals("u") || message.equals("d")) && state.equals("live")) {
			votes.put(device, new long[] { System.currentTimeMillis(), message.equals("u") ? 1 : 0 });
		} else if (message.matches("[ab],\\d+")) {
			int question = Integer.parseInt(message.substring(2));
			answers.computeIfAbsent(question, id -> new HashMap<>()).put(device, message.charAt(0) == 'a');
			JsonObject results = new JsonObject();
			JsonObject totals = totals(question);
			results.add("" + question, totals);
			for (JsonObject asked : questions)
				if (asked.get("question_id").getAsInt() == question) {
					asked.add("a_total", totals.get("a"));
					asked.add("b_total", totals.get("b"));
				}
			broadcast(withState("r", results));
		}
	}

	@Override
	public void onClose(WebSocket socket, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket socket, Exception e) {
	}

	private JsonObject totals(int question) {
		int a = 0, b = 0;
		for (boolean answer : answers.getOrDefault(question, Map.of()).values())
			if (answer)
				a++;
			else
				b++;
		JsonObject totals = new JsonObject();
		totals.addProperty("a", a);
		totals.addProperty("b", b);
		return totals;
	}

	/** Up and down votes still within vote persistence, and the connected users. */
	public synchronized JsonObject counts() {
		long since = System.currentTimeMillis() - event.get("vote_persistence").getAsLong() * 1000;
		int up = 0, down = 0;
		for (long[] vote : votes.values())
			if (vote[0] > since) {
				if (vote[1] == 1)
					up++;
				else
					down++;
			}
		JsonObject counts = new JsonObject();
		counts.addProperty("u", up);
		counts.addProperty("d", down);
		counts.addProperty("c", getConnections().size());
		addState(counts);
		return counts;
	}

	private void addState(JsonObject message) {
		if (state.equals("stopped"))
			message.addProperty("s", 1);
		else if (!state.equals("live"))
			message.addProperty("p", 1);
	}

	private String withState(String key, Object value) {
		JsonObject message = new JsonObject();
		if (value instanceof JsonObject)
			message.add(key, (JsonObject) value);
		else
			message.addProperty(key, value.toString());
		addState(message);
		return message.toString();
	}

	public synchronized void comment(String text) {
		JsonObject comment = new JsonObject();
		comment.addProperty("send_time", System.currentTimeMillis());
		comment.addProperty("comment", text);
		comments.add(comment);
		broadcast(withState("m", text));
	}

	public synchronized int question(String text, String a_label, String b_label) {
		int id = questions.size() + 1;
		JsonObject question = new JsonObject();
		question.addProperty("question_id", id);
		question.addProperty("question_text", text);
		question.addProperty("a_label", a_label);
		question.addProperty("b_label", b_label);
		question.addProperty("a_total", 0);
		question.addProperty("b_total", 0);
		question.addProperty("send_time", System.currentTimeMillis());
		questions.add(question);
		JsonObject sent = new JsonObject();
		sent.addProperty("qid", id);
		sent.addProperty("question_text", text);
		sent.addProperty("a_label", a_label);
		sent.addProperty("b_label", b_label);
		broadcast(withState("q", sent));
		return id;
	}

	public void pause() {
		setState("paused");
	}

	public void resume() {
		setState("live");
	}

	public void stopEvent() {
		setState("stopped");
	}

	private synchronized void setState(String new_state) {
		state = new_state;
		broadcast(counts().toString());
	}

	public synchronized boolean isStopped() {
		return state.equals("stopped");
	}

	/** The live element that ends fetch_live while the event is on. */
	synchronized JsonObject liveElement() {
		JsonObject live = event.deepCopy();
		live.addProperty("event_state", state);
		live.addProperty("connected_users", getConnections().size());
		live.add("comments", comments.deepCopy());
		JsonArray asked = new JsonArray();
		for (JsonObject question : questions)
			asked.add(question.deepCopy());
		live.add("questions", asked);
		return live;
	}
}
