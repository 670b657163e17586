/*
 * Exercises the live rating event against the replacement server's ratings service. The sample
 * data's event is kept, with vote_persistence and vote_collection_interval set to 1. openEvent
 * starts past onboarding and waits for the ratings screen, exactly one open connection and enabled
 * vote buttons. The tests cover votes, comments and questions, pause, resume and stop,
 * reconnection back-off, a held-back second vote, and the graph's history. Private fields of the
 * fragment and the graph view are read by reflection.
 */
package com.zenvilin.yougov;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingsTest extends AppTestBase {

	@Override
	protected boolean withEvent() {
		return true;
	}

	@Override
	protected void adjustEvent(JsonObject event) {
		event.addProperty("vote_persistence", 1);
		event.addProperty("vote_collection_interval", 1);
	}

	private static Object field(Object target, String name) throws Exception {
		// getDeclaredField finds only fields declared on the target's own class, not inherited
		// ones.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static boolean enabled(MainActivity activity) {
		// The up button's background being the ratings_up colour is what these tests take as
		// voting being enabled.
		return ((ColorDrawable) activity.findViewById(R.id.u_button).getBackground()).getColor()
				== activity.getResources().getColor(R.color.ratings_up);
	}

	private MainActivity openEvent() {
		prefs().edit().putBoolean("onboarding_done", true).commit();
		MainActivity activity = start();
		waitFor(() -> activity.current_screen == MainActivity.Screen.RATINGS && activity.findViewById(R.id.ratings_graph) != null);
		// The second wait also needs exactly one connection, so a test starts with a single live
		// link.
		waitFor(() -> server.ratings.getConnections().size() == 1 && enabled(activity));
		return activity;
	}

	private static ViewGroup comments(MainActivity activity) {
		return (ViewGroup) activity.findViewById(R.id.comment_container);
	}

	@Test
	public void liveEventVotesCommentsQuestionsPauseAndStop() throws Exception {
		server.ratings.comment("Welcome, everyone");
		Thread.sleep(5);
		server.ratings.question("Was that fair?", "Fair", "Unfair");
		MainActivity activity = openEvent();
		assertEquals("Evening debate", ((TextView) activity.findViewById(R.id.title_bar)).getText().toString());
		// The welcome comment is expected at child index 1 of the comment container.
		assertEquals("Welcome, everyone", ((TextView) comments(activity).getChildAt(1)).getText().toString());
		// Result views are tagged with the question number; the question sent before the start is
		// expected as number 1.
		assertNotNull(comments(activity).findViewWithTag("ratings-result-1"));

		activity.findViewById(R.id.u_button).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.up_check).getVisibility());
		Object graph = activity.findViewById(R.id.ratings_graph);
		// The vote is first counted on the server, and then the graph's private up_votes has to
		// reach 1.
		waitFor(() -> server.ratings.counts().get("u").getAsInt() == 1);
		waitFor(() -> {
			try {
				return (float) field(graph, "up_votes") == 1f;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// Taking the count first means the new comment must add exactly one child, landing at
		// index shown.
		int shown = comments(activity).getChildCount();
		server.ratings.comment("Half time");
		waitFor(() -> comments(activity).getChildCount() == shown + 1);
		assertEquals("Half time", ((TextView) comments(activity).getChildAt(shown)).getText().toString());
		int question = server.ratings.question("Who is winning?", "Red", "Blue");
		waitFor(() -> comments(activity).findViewWithTag("ratings-question-" + question) != null);
		comments(activity).findViewWithTag("ratings-question-" + question).findViewById(R.id.question_a_button).performClick();
		View result = comments(activity).findViewWithTag("ratings-result-" + question);
		assertNotNull(result);
		// With this device's vote as the only one, Red's share reads 100%.
		waitFor(() -> ((TextView) result.findViewById(R.id.question_a_percent)).getText().toString().equals("100%"));
		assertEquals("Red", ((TextView) result.findViewById(R.id.question_a_label)).getText().toString());

		server.ratings.pause();
		waitFor(() -> RatingsFragment.state == RatingsFragment.EventState.PAUSED);
		// The short settle lets the UI catch up after the state flips, before checking that voting
		// is disabled.
		settle(50);
		assertFalse(enabled(activity));
		server.ratings.resume();
		waitFor(() -> enabled(activity));
		server.ratings.stopEvent();
		waitFor(() -> RatingsFragment.state == RatingsFragment.EventState.STOPPED);
		settle(50);
		assertFalse(enabled(activity));
		// A minute of looper time passes after the stop, after which the test expects the
		// questionnaire screen with the live list reloaded.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
		waitFor(() -> activity.current_screen == MainActivity.Screen.QUESTIONNAIRE);
		assertEquals(3, activity.live_questionnaires.length);
	}

	@Test
	public void droppedConnectionReconnectsWithBackOff() throws Exception {
		MainActivity activity = openEvent();
		Object fragment = activity.getFragmentManager().findFragmentById(R.id.container);
		// Closing the server-side connections makes the fragment flag the loss; the retry delay
		// reads 6000 ms after the loss and 3000 ms once reconnected.
		server.ratings.getConnections().forEach(connection -> connection.close());
		waitFor(() -> RatingsFragment.connection_lost);
		assertEquals(6000L, field(fragment, "connection_retry_delay"));
		waitFor(() -> server.ratings.getConnections().size() == 1 && !RatingsFragment.connection_lost);
		assertEquals(3000L, field(fragment, "connection_retry_delay"));
	}

	@Test
	public void secondVoteWithinPersistenceIsHeldBack() throws Exception {
		MainActivity activity = openEvent();
		activity.findViewById(R.id.u_button).performClick();
		// With vote_persistence at 1, the down vote made straight after the up vote is not sent;
		// once the buttons are enabled again, a new down vote goes through.
		activity.findViewById(R.id.d_button).performClick();
		waitFor(() -> server.ratings.counts().get("u").getAsInt() == 1);
		assertEquals(0, server.ratings.counts().get("d").getAsInt());
		waitFor(() -> enabled(activity));
		activity.findViewById(R.id.d_button).performClick();
		waitFor(() -> server.ratings.counts().get("d").getAsInt() == 1);
	}

	@Test
	public void graphKeepsHistoryOnlyWhileLive() throws Exception {
		MainActivity activity = start();
		// The graph is built directly so its history can be checked without a live event.
		RatingsGraphView graph = new RatingsGraphView(activity);
		java.util.List<?> history = (java.util.List<?>) field(graph, "previous_results");
		graph.setInitialState(RatingsFragment.EventState.PAUSED);
		graph.setVotes(2, 1, 4);
		// In PAUSED, setVotes adds nothing to the history.
		assertEquals(0, history.size());
		graph.resume();
		graph.setVotes(3, 1, 0);
		// After resume each setVotes adds one entry.
		assertEquals(1, history.size());
		assertEquals(1, field(graph, "total_votes"));
		graph.pause();
		// pause adds one more entry and zeroes up_votes; later votes leave the history alone until
		// resume clears it.
		assertEquals(2, history.size());
		assertEquals(0f, field(graph, "up_votes"));
		graph.setVotes(5, 5, 10);
		assertEquals(2, history.size());
		graph.resume();
		assertEquals(0, history.size());
	}
}
