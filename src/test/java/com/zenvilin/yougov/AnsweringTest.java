/*
 * Drives MainActivity's answering flow against the sample data that AppTestBase serves. The first
 * test answers question by question, checking that submit is enabled only when the current
 * question has a valid answer. It then destroys the activity and starts a new one, and checks that
 * the position and the selections come back. Other tests cover a split question sending the flow
 * into one of two follow-up groups, an empty free-text answer that still leads to results, and the
 * per-type rules of Question.clickOption on bare objects.
 */
package com.zenvilin.yougov;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnsweringTest extends AppTestBase {

	@Test
	public void answersAdvanceAndResumeAfterRestart() {
		// Setting the flag skips onboarding, so start opens the first live questionnaire.
		prefs().edit().putBoolean("onboarding_done", true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitFor(() -> activity.current_questionnaire != null);
		Question single = activity.current_questionnaire.questions[0];
		Button submit = (Button) activity.findViewById(R.id.submit_button);
		// Nothing is chosen on the single-choice first question yet, so submit starts disabled.
		assertFalse(submit.isEnabled());
		tapOption(activity, 0);
		assertTrue(single.options[0].isSelected());
		assertTrue(submit.isEnabled());
		// Tapping the selected option again deselects it, which leaves no answer and disables
		// submit again.
		tapOption(activity, 0);
		assertFalse(single.options[0].isSelected());
		assertFalse(submit.isEnabled());
		// Option 1 of question 0 is what the restarted activity later expects to find still
		// selected.
		tapOption(activity, 1);
		tapSubmit(activity);
		assertEquals("Which of these do you enjoy?", questionText(activity));
		Question multi = activity.current_questionnaire.questions[1];
		// On the multi-choice question each tap toggles one option: 0 on, 2 on, 0 off, which
		// leaves only option 2 selected.
		tapOption(activity, 0);
		tapOption(activity, 2);
		tapOption(activity, 0);
		assertFalse(multi.options[0].isSelected());
		assertTrue(multi.options[2].isSelected());
		tapSubmit(activity);
		assertEquals("Anything else you would like to tell us?", questionText(activity));
		// The free-text question enables submit straight away, even though nothing has been typed.
		assertTrue(submit.isEnabled());

		// Full teardown before a fresh start, so the restored answers must come from stored state
		// rather than from the old instance.
		controller.pause().stop().destroy();
		MainActivity restarted = startOnboarded();
		assertEquals(MainActivity.Screen.QUESTIONNAIRE, restarted.current_screen);
		assertEquals("Anything else you would like to tell us?", questionText(restarted));
		assertTrue(restarted.current_questionnaire.questions[0].options[1].isSelected());
		assertTrue(restarted.current_questionnaire.questions[1].options[2].isSelected());
		assertFalse(restarted.current_questionnaire.questions[1].options[0].isSelected());
	}

	@Test
	public void splitQuestionRoutesThroughItsGroup() {
		MainActivity activity = startOnboarded();
		// In the sample data, live_questionnaires[1] begins with a split question whose answer
		// picks which follow-up group comes next.
		activity.showQuestionnaire(activity.live_questionnaires[1]);
		tapOption(activity, 0);
		tapSubmit(activity);
		assertEquals("Do you travel to a workplace?", questionText(activity));
		tapOption(activity, 1);
		tapSubmit(activity);
		assertEquals("Would you like to work away from home?", questionText(activity));

		// After question 1's options are unlocked and the questionnaire is left and reopened, the
		// flow resumes at the workplace question, where option 0 now leads to the other follow-up.
		activity.live_questionnaires[1].questions[1].unlockOptions();
		activity.showQuestionnaire(activity.live_questionnaires[2]);
		activity.showQuestionnaire(activity.live_questionnaires[1]);
		assertEquals("Do you travel to a workplace?", questionText(activity));
		tapOption(activity, 0);
		tapSubmit(activity);
		assertEquals("How do you get there?", questionText(activity));
		tapOption(activity, 1);
		// Once the last question is answered, the button label switches to submit_answers.
		assertEquals(activity.getString(R.string.submit_answers),
				((Button) activity.findViewById(R.id.submit_button)).getText().toString());
	}

	@Test
	public void freeTextLeftUntouchedStillSubmits() {
		MainActivity activity = startOnboarded();
		tapOption(activity, 0);
		tapSubmit(activity);
		tapOption(activity, 1);
		tapSubmit(activity);
		((EditText) activity.findViewById(R.id.freetext)).setText("");
		// Results arrive asynchronously, so waitFor polls until the RESULTS screen is current.
		tapSubmit(activity);
		waitFor(() -> activity.current_screen == MainActivity.Screen.RESULTS);
	}

	@Test
	public void clickOptionFollowsTheQuestionType() {
		startOnboarded();
		Question single = new Question(1, "q", "single");
		Question multi = new Question(2, "q", "multi");
		Question text = new Question(3, "q", "freetext");
		Option a = new Option(1, "a"), b = new Option(2, "b");
		single.options = new Option[] { a, b };
		// Each return value matches whether the clicked option ends up selected: on a
		// single-choice question, clicking b moves the selection away from a, and clicking b again
		// clears it and returns false.
		assertTrue(single.clickOption(a));
		assertTrue(single.clickOption(b));
		assertFalse(a.isSelected());
		assertFalse(single.clickOption(b));
		assertFalse(b.isSelected());
		Option c = new Option(3, "c"), d = new Option(4, "d");
		multi.options = new Option[] { c, d };
		assertTrue(multi.clickOption(c));
		assertTrue(multi.clickOption(d));
		assertTrue(c.isSelected());
		assertFalse(multi.clickOption(c));
		// A free-text question never selects an option, and it counts as validly answered with no
		// input at all.
		assertFalse(text.clickOption(c));
		assertTrue(text.hasValidAnswer());
		// d is already selected, so once it is locked a click leaves it selected instead of
		// toggling it off.
		d.lock();
		assertTrue(multi.clickOption(d));
		assertTrue(d.isSelected());
		// The type string's prefix sets the type, and its first and hidden suffixes set the group
		// and hidden flags.
		Question flagged = new Question(4, "q", "split-first-hidden");
		assertEquals(Question.Type.SPLIT, flagged.getType());
		assertTrue(flagged.isFirstSplitGroup() && flagged.isHidden() && !flagged.isSecondSplitGroup());
	}
}
