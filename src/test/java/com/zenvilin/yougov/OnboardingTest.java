/*
 * Follows a first start through onboarding against the replacement server. A start without the
 * onboarding flag registers the device and caches the live questionnaire list in preferences. The
 * register screen stores the zip code and only a well-formed email address, switching its button
 * label between skip and register, and finishing opens the first live questionnaire. The drawer
 * test records an answer on the server before the app starts, then checks the drawer rows' titles
 * and check marks, and that tapping a row opens either the questionnaire or, for an answered one,
 * its results.
 */
package com.zenvilin.yougov;

import static org.junit.Assert.*;

import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends AppTestBase {

	@Test
	public void firstStartRegistersTheDeviceAndCachesTheLiveList() {
		MainActivity activity = start();
		assertEquals(MainActivity.Screen.ONBOARDING, activity.current_screen);
		// The list is fetched asynchronously, so the test waits until its cached JSON is
		// non-empty.
		waitFor(() -> prefs().getString("questionnaire_list_json", "").length() > 0);
		assertTrue(server.devices.containsKey(MainActivity.getPseudoDeviceToken(activity)));
		assertTrue(prefs().getString("questionnaire_list_json", "").contains("Weekend plans"));
		// The sample data has three live questionnaires.
		assertEquals(3, activity.live_questionnaires.length);
	}

	@Test
	public void registrationStoresValidEmailOnlyAndOpensFirstQuestionnaire() {
		MainActivity activity = start();
		waitFor(() -> prefs().getString("questionnaire_list_json", "").length() > 0);
		activity.findViewById(R.id.next_button).performClick();
		assertEquals(MainActivity.Screen.REGISTER, activity.current_screen);
		EditText zip = (EditText) activity.findViewById(R.id.zip_field);
		EditText email = (EditText) activity.findViewById(R.id.email_field);
		Button button = (Button) activity.findViewById(R.id.register_button);
		zip.setText("12345");
		email.setText("not an address");
		// The editor's done action triggers the save: the zip code is stored, while the malformed
		// address leaves email_address empty and the button reads skip.
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(activity.getString(R.string.skip), button.getText().toString());
		assertEquals("", prefs().getString("email_address", ""));
		assertEquals("12345", prefs().getString("zip_code", ""));
		email.setText("ann@example.org");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(activity.getString(R.string.register), button.getText().toString());
		assertEquals("ann@example.org", prefs().getString("email_address", ""));
		button.performClick();
		assertTrue(prefs().getBoolean("onboarding_done", false));
		assertEquals(MainActivity.Screen.QUESTIONNAIRE, activity.current_screen);
		// 101 is the id of the first live questionnaire in the sample data.
		assertEquals(101, activity.current_questionnaire.id);
		assertTrue(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void drawerListsLiveQuestionnairesWithChecksAndOpensThem() {
		String token = "Android-drawertestdevicetokenxx";
		// Fixing the pseudo token before start makes the server-side answer to questionnaire 102
		// belong to this device.
		prefs().edit().putString("pseudo_token", token).commit();
		server.answer("questionnaire/submit", token, java.util.Map.of("questionnaire_id", "102",
				"answers", "[{\"question_id\":1022,\"option_id\":10222}]"));
		MainActivity activity = start();
		waitFor(() -> prefs().getString("answered_questionnaire_list_json", "").contains("102"));
		activity.findViewById(R.id.next_button).performClick();
		// Pressing the button finishes onboarding, which leaves the drawer's questionnaire rows
		// built.
		activity.findViewById(R.id.register_button).performClick();
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.drawer_questionnaires_layout);
		assertEquals(3, rows.getChildCount());
		String[] titles = { "Weekend plans", "Getting to work", "Local news" };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.drawer_questionnaire_title)).getText().toString());
			int check = shadowOf(((ImageView) rows.getChildAt(i).findViewById(R.id.drawer_questionnaire_check)).getDrawable()).getCreatedFromResId();
			// Only row 1, questionnaire 102, the answered one, carries the check drawable; the
			// others show check_unselected.
			assertEquals(i == 1 ? R.drawable.check : R.drawable.check_unselected, check);
		}
		rows.getChildAt(2).performClick();
		assertEquals(MainActivity.Screen.QUESTIONNAIRE, activity.current_screen);
		assertEquals(103, activity.current_questionnaire.id);
		assertEquals("Local news", ((TextView) activity.findViewById(R.id.questionnaire_text)).getText().toString());
		rows.getChildAt(1).performClick();
		// An answered questionnaire opens on its results instead of its questions.
		assertEquals(MainActivity.Screen.RESULTS, activity.current_screen);
	}
}
