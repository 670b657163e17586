/*
 * Covers push registration and incoming push messages. Starting the activity asks for a
 * PushIntentService start carrying a registration id. Running that service stores the id and the
 * registration time in preferences and sends the id to the replacement server under this device's
 * token. Broadcasts shaped like push messages post a notification that opens MainActivity unless
 * push_enabled is false. A stored app_version that differs from the app's own clears the saved
 * token and triggers registration again.
 */
package com.zenvilin.yougov;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenvilin.yougov.pushmessaging.PushIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void registrationIdIsStoredAndSentToTheServer() {
		MainActivity activity = start();
		// Settling gives the start-up work time to request the service start.
		settle(50);
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(PushIntentService.class.getName(), started.getComponent().getClassName());
		String id = started.getStringExtra("registration_id");
		// Only a non-empty id counts; its exact value is compared later against preferences and
		// the server.
		assertTrue(id.length() > 0);
		// Android's part: the service the receiver asked for is started with its intent
		Robolectric.buildService(PushIntentService.class, started).create().startCommand(0, 1);
		waitFor(() -> prefs().getBoolean("push_token_saved", false));
		assertEquals(id, prefs().getString("push_token", ""));
		assertTrue(prefs().getLong("last_push_registration_time", 0) > 0);
		assertEquals(id, server.devices.get(MainActivity.getPseudoDeviceToken(activity)).push_token);
	}

	private static Intent pushMessage(String alert) {
		// The action and extra key are the ones the receiver reads; setPackage restricts delivery
		// to this app.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
				.putExtra("com.urbanairship.push.ALERT", alert);
	}

	@Test
	public void pushMessageShowsANotificationUnlessSwitchedOff() {
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		app().sendBroadcast(pushMessage("A new poll is live"));
		settle(50);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("A new poll is live", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Clearing the notifications here means the next count sees only what the second message
		// produced.
		notifications.cancelAll();
		prefs().edit().putBoolean("push_enabled", false).commit();
		app().sendBroadcast(pushMessage("Another poll"));
		settle(50);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void newAppVersionClearsTheStoredToken() {
		// The old version, saved token and recent registration time are set together, so a start
		// that still clears the token shows the version check alone causes it.
		prefs().edit().putString("app_version", "0.9").putString("push_token", "old-token")
				.putBoolean("push_token_saved", true).putLong("last_push_registration_time", System.currentTimeMillis()).commit();
		start();
		settle(50);
		assertEquals("", prefs().getString("push_token", "x"));
		assertEquals("1.0", prefs().getString("app_version", ""));
		// A service start is requested again even though the last registration time is recent.
		assertNotNull(shadowOf(app()).getNextStartedService());
	}
}
