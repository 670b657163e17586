/*
 * Walks MainActivity's secondary screens under Robolectric: sharing from results, the list of live
 * and past questionnaires, the about, comment, categories and settings sections, and the home and
 * back buttons. Sections are opened through navigation drawer entries tagged with their Screen
 * value. Each click's started intent is read back from Robolectric's shadow of the activity.
 * Category and comment changes are checked against the inherited poll server's in-memory state,
 * and settings against the shared preferences.
 */
package com.zenvilin.yougov;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.widget.DrawerLayout;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

	private static Intent nextActivity(MainActivity activity) {
		// getNextStartedActivity takes the intent off Robolectric's list of started intents, so
		// each click's intent is read once and in order.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void openSection(MainActivity activity, MainActivity.Screen screen) {
		// Clicking the drawer entry tagged with the Screen value opens that section the same way a
		// user's tap would.
		activity.findViewById(R.id.navigation_drawer).findViewWithTag(screen).performClick();
		settle(50);
	}

	/** Whether the screen on top of the container hides and shields the one beneath. */
	private static boolean coversWhatIsBeneath(MainActivity activity) {
		// The last child draws over the others, so it must both take clicks and have a fully
		// opaque background; a clickable but translucent screen, or an opaque one that lets clicks
		// through, fails the check.
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
		View top = container.getChildAt(container.getChildCount() - 1);
		return top.isClickable() && top.getBackground() != null
				&& top.getBackground().getOpacity() == PixelFormat.OPAQUE;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void shareByEmailFacebookAndTwitter() {
		MainActivity activity = startOnboarded();
		tapOption(activity, 0);
		tapSubmit(activity);
		tapOption(activity, 1);
		tapSubmit(activity);
		// The third submit leaves the free-text answer blank. As the only respondent, this
		// device's Outdoors answer appears at 100% and the other option at 0% in the shared text.
		tapSubmit(activity);
		waitFor(() -> activity.current_screen == MainActivity.Screen.RESULTS);
		activity.findViewById(R.id.share_button_email).performClick();
		Intent email = nextActivity(activity);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		// The mail intent uses a bare mailto: address with no recipient, and carries the question
		// and this device's answer in EXTRA_TEXT.
		assertEquals("mailto:", email.getDataString());
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Q. \"How will you spend Saturday?\"\n \nMy answer:\n\"Outdoors\" (100%)"));
		assertTrue(text, text.contains("Other answers:\n- At home (0%)"));
		activity.findViewById(R.id.share_button_facebook).performClick();
		Intent facebook = nextActivity(activity);
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		// The social share buttons each put the share link, percent-encoded, inside their own
		// share URL; the link's path holds poll 101 and, as the last check shows, each answered
		// question id followed by a letter.
		assertTrue(facebook.getDataString(), facebook.getDataString().startsWith(
				"https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fshare-links.example%2Fshare%2Fpolls%2F101%2F"));
		activity.findViewById(R.id.share_button_twitter).performClick();
		Intent twitter = nextActivity(activity);
		assertTrue(twitter.getDataString(), twitter.getDataString().startsWith("https://twitter.com/share?url=http%3A%2F%2Fshare-links.example"));
		assertTrue(twitter.getDataString().contains("%2F1011%2Fa%2F1012%2Fb"));
	}

	@Test
	public void showAllListsLiveAndPastQuestionnaires() {
		MainActivity activity = startOnboarded();
		// Expiring 103 removes it from the server's live list. After the refresh only two
		// questionnaires stay live, and 103 moves to the past list with the expired check mark.
		server.expire(103);
		activity.refreshQuestionnaireList();
		waitFor(() -> activity.live_questionnaires.length == 2);
		// The expired one now shares its scheduled minute with a live one, and both stay listed.
		String summary = prefs().getString("questionnaire_103_summary", "");
		assertTrue(summary, summary.contains("1796893200000"));
		prefs().edit().putString("questionnaire_103_summary", summary.replace("1796893200000", "1797238830000")).commit();
		activity.findViewById(R.id.drawer_show_all).performClick();
		settle(50);
		assertEquals(MainActivity.Screen.ALL, activity.current_screen);
		ViewGroup live = (ViewGroup) activity.findViewById(R.id.live_questionnaires_container);
		ViewGroup past = (ViewGroup) activity.findViewById(R.id.past_questionnaires_container);
		// The server sends live questionnaires sorted newest schedule time first, and Weekend
		// plans is expected at the top.
		assertEquals(2, live.getChildCount());
		assertEquals("Weekend plans", ((TextView) live.getChildAt(0).findViewById(R.id.questionnaire_title)).getText().toString());
		assertEquals(1, past.getChildCount());
		assertEquals(R.drawable.check_expired, shadowOf(((ImageView) past.getChildAt(0).findViewById(R.id.questionnaire_check)).getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.more_results).performClick();
		assertEquals(activity.getString(R.string.blog_link), nextActivity(activity).getDataString());
		// Tapping a past questionnaire opens its results screen, not its questions.
		past.getChildAt(0).performClick();
		assertEquals(MainActivity.Screen.RESULTS, activity.current_screen);
		assertEquals(103, activity.current_questionnaire.id);
	}

	@Test
	public void aboutButtonsOpenTheirLinks() {
		MainActivity activity = startOnboarded();
		openSection(activity, MainActivity.Screen.ABOUT);
		assertTrue(coversWhatIsBeneath(activity));
		activity.findViewById(R.id.privacy_policy_button).performClick();
		assertEquals(activity.getString(R.string.privacy_policy_link), nextActivity(activity).getDataString());
		activity.findViewById(R.id.blog_button).performClick();
		assertEquals(activity.getString(R.string.blog_link), nextActivity(activity).getDataString());
	}

	private static Menu optionsMenu(MainActivity activity) {
		// A PopupMenu only supplies an empty Menu to fill, so onCreateOptionsMenu can be called
		// directly and its items inspected each time the comment text changes.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.container)).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void commentIsValidatedSentAndReturnsToTheQuestionnaire() {
		prefs().edit().putString("zip_code", "12345").commit();
		MainActivity activity = startOnboarded();
		openSection(activity, MainActivity.Screen.COMMENT);
		assertTrue(coversWhatIsBeneath(activity));
		EditText comment = (EditText) activity.findViewById(R.id.comment_box);
		EditText email = (EditText) activity.findViewById(R.id.email_box);
		// Sending from the keyboard with an empty comment gives the comment_empty toast, and the
		// send item stays out of the options menu until the comment has text.
		comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
		settle(50);
		assertEquals(activity.getString(R.string.comment_empty), toast());
		assertNull(optionsMenu(activity).findItem(R.id.action_send_comment));
		comment.setText("More polls please");
		assertNotNull(optionsMenu(activity).findItem(R.id.action_send_comment));
		// bob@ has no dot after the @, so validateEmail rejects it and the comment is not sent.
		email.setText("bob@");
		comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
		settle(50);
		assertEquals(activity.getString(R.string.error_invalid_email), toast());
		email.setText("bob@example.org");
		// Sending through the menu item with a valid address returns to the questionnaire, and the
		// server records the comment with the zip code stored before start, 12345.
		activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.action_send_comment));
		waitFor(() -> activity.current_screen == MainActivity.Screen.QUESTIONNAIRE);
		settle(50);
		assertEquals(activity.getString(R.string.comment_received), toast());
		assertEquals("More polls please", server.comments.get(0).get("comment"));
		assertEquals("bob@example.org", server.comments.get(0).get("email"));
		assertEquals("12345", server.comments.get(0).get("zipcode"));
	}

	private static PreferenceFragment screenFragment(MainActivity activity) {
		// The categories and settings sections are preference fragments placed in the container,
		// so their checkboxes and text fields are reached by preference key.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void categoryTogglesAreSavedWhenLeaving() {
		MainActivity activity = startOnboarded();
		openSection(activity, MainActivity.Screen.CATEGORIES);
		// The category preferences only appear once the list has been fetched, so the test waits
		// for category_3 before reading it.
		waitFor(() -> screenFragment(activity).findPreference("category_3") != null);
		CheckBoxPreference politics = (CheckBoxPreference) screenFragment(activity).findPreference("category_3");
		assertEquals("Politics", politics.getTitle().toString());
		assertFalse(politics.isChecked());
		// Checking Politics and unchecking Lifestyle are saved together when the section is left;
		// the server's category list then shows them with selected 1 and 0.
		politics.setChecked(true);
		((CheckBoxPreference) screenFragment(activity).findPreference("category_1")).setChecked(false);
		openSection(activity, MainActivity.Screen.ABOUT);
		waitFor(() -> activity.getString(R.string.changes_saved).equals(toast()));
		String saved = server.answer("category/fetch_all", MainActivity.getPseudoDeviceToken(activity), java.util.Map.of());
		assertTrue(saved.contains("{\"category_id\":3,\"category_name\":\"Politics\",\"selected\":1}"));
		assertTrue(saved.contains("{\"category_id\":1,\"category_name\":\"Lifestyle\",\"selected\":0}"));
	}

	@Test
	public void settingsAreCopiedIntoTheAppPreferences() {
		MainActivity activity = startOnboarded();
		openSection(activity, MainActivity.Screen.SETTINGS);
		EditTextPreference email = (EditTextPreference) screenFragment(activity).findPreference("email_address");
		// With no address stored, the summary reads settings_email_not_shared; after setText it
		// shows the address itself.
		assertEquals(activity.getString(R.string.settings_email_not_shared), email.getSummary().toString());
		email.setText("cy@example.org");
		((EditTextPreference) screenFragment(activity).findPreference("zip_code")).setText("54321");
		((CheckBoxPreference) screenFragment(activity).findPreference("push_enabled")).setChecked(false);
		assertEquals("cy@example.org", email.getSummary().toString());
		// Each change reaches the app's own preferences as soon as it is made, before the section
		// is left; leaving then shows the changes_saved toast.
		assertEquals("cy@example.org", prefs().getString("email_address", ""));
		assertEquals("54321", prefs().getString("zip_code", ""));
		assertFalse(prefs().getBoolean("push_enabled", true));
		openSection(activity, MainActivity.Screen.ABOUT);
		assertEquals(activity.getString(R.string.changes_saved), toast());
	}

	@Test
	public void homeButtonOpensTheDrawerAndBackFollowsTheScreens() {
		MainActivity activity = startOnboarded();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// android.R.id.home is the action bar's home button, which opens the navigation drawer.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// plays the display's frames, which move the drawer
		for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.START); i++) {
			// The loop stops after 50 rounds of 20 ms each, so a drawer that never opens ends it
			// and fails the assertion below.
			settle(20);
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		openSection(activity, MainActivity.Screen.ABOUT);
		// Back from a drawer section returns to the questionnaire shown before it, 101.
		activity.onBackPressed();
		assertEquals(MainActivity.Screen.QUESTIONNAIRE, activity.current_screen);
		assertEquals(101, activity.current_questionnaire.id);
		activity.showQuestionnaire(activity.live_questionnaires[1]);
		// Back from a questionnaire opened directly goes to the ALL list, the next back returns to
		// questionnaire 101, and a final back finishes the activity.
		activity.onBackPressed();
		settle(50);
		assertEquals(MainActivity.Screen.ALL, activity.current_screen);
		activity.onBackPressed();
		assertEquals(101, activity.current_questionnaire.id);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
