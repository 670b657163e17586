/*
 * Checks the submit-and-results flow of MainActivity under Robolectric. Each test starts an
 * onboarded activity and answers a questionnaire by tapping options and the submit button. It then
 * inspects either what the inherited poll server recorded or the percentages, placeholders and
 * respondent count drawn on the results screen. The helpers find result views by tag, so they rely
 * on each option bar being tagged graph_bar_ followed by its option id.
 */
package com.zenvilin.yougov;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest extends AppTestBase {

	/** Answers Weekend plans: Saturday option, one enjoyed option, and the free text. */
	private static void answerWeekend(MainActivity activity, int saturday, int enjoy, String text) {
		// The first two answers are taps; the third question takes typed free text, and in the
		// tests below the submit after it moves the activity to the results screen.
		tapOption(activity, saturday);
		tapSubmit(activity);
		tapOption(activity, enjoy);
		tapSubmit(activity);
		((EditText) activity.findViewById(R.id.freetext)).setText(text);
		tapSubmit(activity);
	}

	/**
	 * findViewWithTag gives null when no bar with that tag is drawn, so an option with no bar
	 * makes the next line throw rather than return a string.
	 */
	private static String percentage(MainActivity activity, int option_id) {
		View bar = activity.findViewById(R.id.question_container).findViewWithTag("graph_bar_" + option_id);
		return ((TextView) bar.findViewById(R.id.percentage)).getText().toString();
	}

	private static String respondents(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.total_respondent_count)).getText().toString().trim();
	}

	@Test
	public void submitSendsAnswersAndOpensResults() {
		// Stored before the activity starts so the submission carries them; the server reads them
		// from the zipcode and email_id form fields into the Submission's zip and email.
		prefs().edit().putString("email_address", "ann@example.org").putString("zip_code", "12345").commit();
		MainActivity activity = startOnboarded();
		answerWeekend(activity, 0, 1, "ok");
		waitFor(() -> activity.current_screen == MainActivity.Screen.RESULTS);
		{
			// The server files each submission under the questionnaire id and then the sending
			// device's token, so this reads back exactly what this activity sent. Tapping option 0
			// and then option 1 arrives as option ids 10111 and 10122, and the free text as
			// question 1013.
			replacement.PollServer.Submission sent = server.submission(101, MainActivity.getPseudoDeviceToken(activity));
			assertEquals(java.util.Set.of(10111, 10122), sent.options);
			assertEquals(java.util.Map.of(1013, "ok"), sent.texts);
			assertEquals("12345", sent.zip);
			assertEquals("ann@example.org", sent.email);
		}
		View row = activity.findViewById(R.id.drawer_questionnaires_layout).findViewWithTag(activity.current_questionnaire);
		assertEquals(R.drawable.check, shadowOf(((ImageView) row.findViewById(R.id.drawer_questionnaire_check)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void submitErrorUnlocksTheLastQuestion() {
		MainActivity activity = startOnboarded();
		// Once 101 is no longer live, the server's submit answers with an error object instead of
		// results, which the activity reports with the internal-error toast.
		server.expire(101);
		answerWeekend(activity, 0, 1, "a");
		waitFor(() -> activity.getString(R.string.error_internal).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(MainActivity.Screen.QUESTIONNAIRE, activity.current_screen);
		assertFalse(activity.current_questionnaire.questions[2].alreadyAnswered());
		assertTrue(activity.findViewById(R.id.submit_button).isEnabled());
	}

	@Test
	public void resultsShowSharesPlaceholdersAndRefresh() throws Exception {
		submitFrom("other", 101, "", 1011, 10112, 1012, 10121);
		MainActivity activity = startOnboarded();
		answerWeekend(activity, 0, 1, "");
		waitFor(() -> activity.current_screen == MainActivity.Screen.RESULTS);
		settle(1000);
		// Another device answered first, and this device picks 10111 and 10122 as in the first
		// test, so there are two respondents. An option picked by one of them shows 1 of 2, or
		// 50%, and 10113, picked by nobody, shows 0%.
		assertEquals("2", respondents(activity));
		assertEquals("50%", percentage(activity, 10111));
		assertEquals("50%", percentage(activity, 10112));
		assertEquals("0%", percentage(activity, 10113));
		assertEquals("50%", percentage(activity, 10122));
		ViewGroup results = (ViewGroup) activity.findViewById(R.id.result_layout);
		assertEquals(activity.getString(R.string.result_placeholder_free_response), ((TextView) results
				.findViewWithTag("question_1013").findViewById(R.id.placeholder_text)).getText().toString());
		assertTrue(((TextView) results.findViewWithTag("extra_message").findViewById(R.id.question_text)).getText()
				.toString().contains("our blog"));

		// A third device also picks 10111, so after the next refresh that option has 2 of 3
		// respondents, about 66.7%, shown as 67%.
		submitFrom("third", 101, "", 1011, 10111);
		// backdate is given last_resume and one refresh interval, and the main looper is then run
		// for that long so the refresh loop fetches results again without real waiting; the count
		// reaching 3 shows that it did.
		backdate(activity, "last_resume", MainActivity.RESULT_REFRESH_INTERVAL);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(MainActivity.RESULT_REFRESH_INTERVAL));
		waitFor(() -> respondents(activity).equals("3"));
		settle(1000);
		assertEquals("67%", percentage(activity, 10111));
	}

	@Test
	public void splitResultsShowHiddenAndSplitPlaceholders() {
		MainActivity activity = startOnboarded();
		activity.showQuestionnaire(activity.live_questionnaires[1]);
		tapOption(activity, 0);
		tapSubmit(activity);
		tapOption(activity, 0);
		tapSubmit(activity);
		tapOption(activity, 2);
		tapSubmit(activity);
		waitFor(() -> activity.current_screen == MainActivity.Screen.RESULTS);
		settle(1000);
		ViewGroup results = (ViewGroup) activity.findViewById(R.id.result_layout);
		assertEquals(activity.getString(R.string.result_placeholder_hidden), ((TextView) results
				.findViewWithTag("question_1021").findViewById(R.id.placeholder_text)).getText().toString());
		assertNotNull(results.findViewWithTag("split_placeholder"));
		assertEquals("100%", percentage(activity, 10233));
	}

	@Test
	public void refreshLoopEndsWithItsActivity() {
		prefs().edit().putBoolean("onboarding_done", true).commit();
		org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().recreate();
		// Running the looper for two refresh intervals lets every live refresh loop post its next
		// callback, so a loop left over from the replaced activity would still be queued.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2 * MainActivity.RESULT_REFRESH_INTERVAL));
		StringBuilder queue = new StringBuilder();
		// Splitting the dump on the MainActivity inner-class callback name and subtracting one
		// counts its occurrences; the dump itself is passed as the failure message.
		android.os.Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
		// Only the new instance's refresh loop is left waiting; the replaced one has ended.
		assertEquals(queue.toString(), 1, queue.toString().split("callback=com.zenvilin.yougov.MainActivity\\$").length - 1);
	}
}
