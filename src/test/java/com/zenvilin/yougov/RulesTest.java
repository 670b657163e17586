/*
 * Checks three rules of MainActivity. The first is which strings validateEmail accepts. The second
 * is how postRequest throttles requests through its private static request_times queue. The third
 * is that a category checked and then unchecked before leaving the screen sends no change.
 */
package com.zenvilin.yougov;

import static org.junit.Assert.*;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.reflect.Field;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

	@Test
	public void validateEmailNeedsAnAtThenADotAndNoSpace() {
		// An empty string passes; otherwise the address needs text before the @, a dot after it
		// with text following the dot, and no space.
		assertTrue(MainActivity.validateEmail(""));
		assertTrue(MainActivity.validateEmail("a@b.co"));
		assertFalse(MainActivity.validateEmail("@b.co"));
		assertFalse(MainActivity.validateEmail("a.b@co"));
		assertFalse(MainActivity.validateEmail("a@b."));
		assertFalse(MainActivity.validateEmail("a b@c.de"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void postRequestRefusesAFifthRequestWithinFiveSeconds() throws Exception {
		MainActivity activity = startOnboarded();
		// request_times is private and static, so reflection reads the single shared queue of
		// request timestamps that postRequest keeps.
		Field field = MainActivity.class.getDeclaredField("request_times");
		field.setAccessible(true);
		Queue<Long> times = (Queue<Long>) field.get(null);
		AtomicReference<VolleyError> refused = new AtomicReference<>();
		Response.Listener<String> ignore = response -> { };
		// Fills the queue up to the limit; none of these calls may be refused, so their error
		// listener fails the test.
		while (times.size() < MainActivity.MAXIMUM_REQUESTS_PER_INTERVAL)
			MainActivity.postRequest(activity, "category", "fetch_all", null, ignore, error -> fail());
		MainActivity.postRequest(activity, "category", "fetch_all", null, ignore, refused::set);
		assertEquals("Request limit exceeeded", refused.get().getMessage());
		assertEquals(MainActivity.MAXIMUM_REQUESTS_PER_INTERVAL, times.size());
		long oldest = times.peek();
		// Every stored time is replaced with one older than the oldest minus the throttle
		// interval, so all of them lie outside the window. The next request then goes through, and
		// the size stays at the limit because one old entry leaves as the new one enters.
		times.clear();
		for (int i = 0; i < MainActivity.MAXIMUM_REQUESTS_PER_INTERVAL; i++)
			times.add(oldest - MainActivity.REQUEST_THROTTLE_INTERVAL - 1);
		refused.set(null);
		MainActivity.postRequest(activity, "category", "fetch_all", null, ignore, refused::set);
		assertNull(refused.get());
		assertEquals(MainActivity.MAXIMUM_REQUESTS_PER_INTERVAL, times.size());
	}

	@Test
	public void categoryToggledTwiceSendsNothing() {
		MainActivity activity = startOnboarded();
		activity.showScreen(MainActivity.Screen.CATEGORIES);
		settle(50);
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
		waitFor(() -> fragment.findPreference("category_3") != null);
		CheckBoxPreference politics = (CheckBoxPreference) fragment.findPreference("category_3");
		// Checking and then unchecking leaves the category as it was, so leaving the screen shows
		// no toast and the server still reports it with selected 0.
		politics.setChecked(true);
		politics.setChecked(false);
		ShadowToast.reset();
		activity.showScreen(MainActivity.Screen.ABOUT);
		settle(500);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(server.answer("category/fetch_all", MainActivity.getPseudoDeviceToken(activity), java.util.Map.of())
				.contains("{\"category_id\":3,\"category_name\":\"Politics\",\"selected\":0}"));
	}
}
