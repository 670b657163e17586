package com.zenvilin.yougov;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import replacement.PollServer;

/**
 * Starts the web-service replacement with the sample data and points the app at it.
 */
public abstract class AppTestBase {
	protected PollServer server;

	/** Whether the sample data's live rating event is on. */
	protected boolean withEvent() {
		return false;
	}

	protected void adjustEvent(JsonObject event) {
	}

	@Before
	public void startServer() throws Exception {
		JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/sample-data.json"))).getAsJsonObject();
		if (!withEvent())
			data.remove("event");
		else
			adjustEvent(data.getAsJsonObject("event"));
		server = new PollServer(data, 0);
		System.setProperty("webservice_address", server.address());
		if (server.ratings != null)
			System.setProperty("ratings_address", server.ratings.address());
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		System.clearProperty("webservice_address");
		System.clearProperty("ratings_address");
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.zenvilin.yougov", 0);
	}

	protected static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts past onboarding, on the first live questionnaire. */
	protected MainActivity startOnboarded() {
		prefs().edit().putBoolean("onboarding_done", true).commit();
		MainActivity activity = start();
		waitFor(() -> activity.current_questionnaire != null);
		return activity;
	}

	/** Runs the main looper, letting time pass, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			settle(20);
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/**
	 * Lets the time pass for real, as the app's animations and throttles read the wall clock, then
	 * runs the main looper over the same time.
	 */
	protected static void settle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Moves a wall-clock time the app keeps back, as if that much time had passed. */
	protected static void backdate(Object target, String field, long millis) throws Exception {
		java.lang.reflect.Field time = target.getClass().getDeclaredField(field);
		time.setAccessible(true);
		time.setLong(target, time.getLong(target) - millis);
	}

	/** Another device's answers, sent straight to the replacement. */
	protected void submitFrom(String device, int questionnaire, String zip, int... question_option_pairs) {
		StringBuilder answers = new StringBuilder("[");
		for (int i = 0; i < question_option_pairs.length; i += 2)
			answers.append(i == 0 ? "" : ",").append("{\"question_id\":").append(question_option_pairs[i])
					.append(",\"option_id\":").append(question_option_pairs[i + 1]).append("}");
		server.answer("questionnaire/submit", device, java.util.Map.of("questionnaire_id", "" + questionnaire,
				"zipcode", zip, "answers", answers.append("]").toString()));
	}

	protected static void tapOption(MainActivity activity, int index) {
		((android.view.ViewGroup) activity.findViewById(R.id.option_layout)).getChildAt(index).performClick();
	}

	/** Waits out the submit button's slide, then taps it. */
	protected static void tapSubmit(MainActivity activity) {
		settle(400);
		activity.findViewById(R.id.submit_button).performClick();
	}

	protected static String questionText(MainActivity activity) {
		return ((android.widget.TextView) activity.findViewById(R.id.question_text)).getText().toString();
	}
}
