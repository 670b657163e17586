package com.zenvilin.yougov;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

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

	@Before
	public void startServer() throws Exception {
		server = PollServer.fromFile("stubs/sample-data.json", 0);
		System.setProperty("webservice_address", server.address());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("webservice_address");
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

	protected static void settle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(Math.min(millis, 20));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
