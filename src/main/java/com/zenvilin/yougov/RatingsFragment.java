/*
 * Runs a live ratings screen: a vote graph, a scrolling list of comments and two-choice questions,
 * and up and down vote buttons, all fed by one WebSocket. onCreate builds the views and replays
 * the stored comments and questions in timestamp order. It then starts a 10 ms loop that animates
 * question result bars, opens the socket, and starts a watchdog (pending_check) that pings a
 * silent socket and reconnects through onDisconnect with a growing delay. Each incoming JSON
 * message is parsed on the UI thread. It updates the graph, appends comments or questions, stores
 * question results for the animation loop, and sets the event state that decides whether the
 * buttons are enabled.
 */
package com.zenvilin.yougov;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingsFragment extends Fragment {
	/**
	 * Starting retry delay in ms. onDisconnect doubles the delay after each disconnect, and any
	 * received message resets it to this value.
	 */
	private static final long MIN_CONNECTION_RETRY = 3000;
	/**
	 * Read only through Math.max(1, THROTTLE_VOTES), so at least one vote per vote_persistence
	 * window is always allowed and vote_times is trimmed to that many entries.
	 */
	private static final int THROTTLE_VOTES = 1;

	public static int event_id;
	public static long vote_persistence;
	public static long vote_interval;
	public static String app_name;
	public static String event_name;
	public static String event_description;
	public static String up_label;
	public static String down_label;
	public static int initial_votes;
	public static boolean connection_lost = false;
	/**
	 * Keyed by System.currentTimeMillis() at arrival, so onCreate can replay questions and
	 * comments in arrival order. Both maps must be non-null before onCreate runs.
	 */
	public static TreeMap<Long, RatingsQuestion> existing_questions;
	public static TreeMap<Long, String> existing_comments;



	/**
	 * Send times of recent votes, oldest first. The click handler trims it and compares its head
	 * with vote_persistence to decide whether to send a vote now or defer it.
	 */
	private Queue<Long> vote_times;
	/**
	 * Created in onCreate on the UI thread, so everything posted to it (deferred votes, watchdog,
	 * scroll animations, reconnects) runs on that thread.
	 */
	private Handler pending_action_handler;
	/**
	 * At most one deferred vote is pending at a time, because the click handler removes both
	 * runnables before posting either.
	 */
	private Runnable pending_up_runnable;
	private Runnable pending_down_runnable;
	private Runnable pending_check;
	/**
	 * Keyed by question id. Each value is {a share, b share, time}, with shares in thousandths.
	 * This array holds where the bar animation starts, and question_results holds where it ends.
	 */
	private SparseArray<long[]> last_question_results;
	private SparseArray<long[]> question_results;
	/**
	 * Kept so onDisconnect can reconnect with the same handler that the first connect used.
	 */
	private AsyncHttpClient.WebSocketConnectCallback webservice_callback;

	public final String web_address = System.getProperty("ratings_address", "ws://live.ratings.example/");
	/**
	 * Written by socket callbacks and read by UI-thread code, hence volatile. Null means no usable
	 * connection.
	 */
	private volatile WebSocket socket = null;

	/**
	 * Grows 3000, 6000, 10000 and then stays at 10000 across repeated disconnects.
	 */
	private volatile long connection_retry_delay = MIN_CONNECTION_RETRY;
	/**
	 * Set at onCreate and on every message. The watchdog pings once the socket has been silent
	 * longer than vote_interval plus the retry delay.
	 */
	private volatile long last_message_time = 0;
	/**
	 * Set when the watchdog sends a ping and cleared by any message. If it is still set at the
	 * next check, the connection is treated as lost.
	 */
	private volatile boolean ping_sent = false;
	/**
	 * Set first in onDestroy so that late callbacks, the animation loop and onDisconnect all stop
	 * without touching views or reconnecting.
	 */
	private volatile boolean isdestroyed = false;
	/**
	 * Gates both the button highlight and the click handler. Only setButtonsEnabled changes it.
	 */
	private boolean buttons_enabled = false;
	/**
	 * Time of the last sent up or down vote. Buttons stay disabled until vote_persistence ms after
	 * it.
	 */
	private long last_vote_time = 0;

	/**
	 * Newest question that is still answerable. showRatingsQuestionResults swaps it for a result
	 * view.
	 */
	private View last_question_view = null;

	/**
	 * Messages map to states as follows: "s" gives STOPPED, "p" gives PAUSED, and any other parsed
	 * message gives LIVE.
	 */
	public enum EventState {
		PUBLISHED,
		LIVE,
		PAUSED,
		STOPPED
	}



	/**
	 * Static, so it outlives this fragment. It seeds the graph's initial state and is overwritten
	 * by every parsed message.
	 */
	public static EventState state;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		vote_times = new LinkedList<Long>();
		last_question_results = new SparseArray<long[]>();
		question_results = new SparseArray<long[]>();

		pending_action_handler = new Handler();
		pending_up_runnable = new Runnable() {
			@Override
			public void run() {
				vote(true);
			}};
			pending_down_runnable = new Runnable() {
				@Override
				public void run() {
					vote(false);
				}};

				// Counting now as the last message keeps the watchdog from pinging before the
				// socket has had a chance to talk.
				last_message_time = System.currentTimeMillis();

				// Without the container nothing else is set up: no socket, no watchdog, no
				// listeners.
				if (MainActivity.getMainActivity().findViewById(R.id.container) == null) {	return; }
				((ViewGroup) MainActivity.getMainActivity().findViewById(R.id.container)).removeAllViews();
				// Inflating with attachToRoot true returns the root, so layout is the container
				// itself and later findViewById calls search all of it.
				final ViewGroup layout = (ViewGroup) LayoutInflater.from(MainActivity.getMainActivity()).inflate(R.layout.ratings, (ViewGroup) MainActivity.getMainActivity().findViewById(R.id.container), true);
				final Handler handler = new Handler();
				final RatingsGraphView ratings_view = (RatingsGraphView) layout.findViewById(R.id.ratings_graph);
				final ViewGroup comments = ((ViewGroup) layout.findViewById(R.id.comment_container));
				// With attach set to true this returns comments itself, so the next line sets the
				// first comment_text in the container, which shows the event description.
				View default_comment = LayoutInflater.from(MainActivity.getMainActivity()).inflate(R.layout.ratings_comment, comments, true);
				((TextView) default_comment.findViewById(R.id.comment_text)).setText(event_description);
				ratings_view.setLabels(up_label, down_label);
				ratings_view.setVotePersistence(vote_persistence);
				ratings_view.setInitialUsers(initial_votes);
				// Starts the graph at zero up and down with initial_votes as the count, until the
				// first message with "u", "d" and "c" arrives.
				ratings_view.setVotes(0, 0, initial_votes);
				ratings_view.setInitialState(state);
				((TextView) layout.findViewById(R.id.up_label)).setText(up_label);
				((TextView) layout.findViewById(R.id.down_label)).setText(down_label);
				((TextView) layout.findViewById(R.id.title_bar)).setText(event_name);

				// i is a timestamp cursor. Each pass takes the earliest key strictly after i from
				// either map, and comments go first only when strictly earlier, so ties go to the
				// question. For example, comments at 100 and 300 with a question at 200 replay as
				// comment, question, comment. When neither map has a later key, the setup branch
				// runs and returns.
				for (long i = 0; ; ) {
					// The Long.MAX_VALUE test keeps i + 1 from overflowing after a key equal to
					// Long.MAX_VALUE.
					if (i >= Long.MAX_VALUE || existing_comments.ceilingKey(i + 1) == null && existing_questions.ceilingKey(i + 1) == null) {

						// animate the question result bars from their previous values towards the latest results
						final Handler update_handler = new Handler();
						// First runs after 500 ms, then reposts itself every 10 ms until the
						// screen changes or the fragment is destroyed. After that it stops for
						// good.
						update_handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS || isdestroyed) return;
								long current_time = System.currentTimeMillis();
								// Only questions with both a start and a target, where the two
								// differ, and with a result view tagged ratings-result-<id>, are
								// redrawn.
								for (int i = 0; i < last_question_results.size(); i++) {
									int key = last_question_results.keyAt(i);
									if (question_results.indexOfKey(key) < 0) continue;
									if (question_results.get(key)[0] != last_question_results.get(key)[0] || question_results.get(key)[1] != last_question_results.get(key)[1]) {
										if (comments.findViewWithTag("ratings-result-" + key) == null) continue;
										// Blends linearly over one second from the start share to
										// the target share and converts thousandths to a fraction.
										// For example, with start 400, target 600 and 250 ms
										// elapsed, the result is 400*0.75/1000 + 600*0.25/1000 =
										// 0.45. From 1000 ms on, only the target counts.
										float a_percent = last_question_results.get(key)[0] * (Math.max(0, (1000 + last_question_results.get(key)[2] - current_time) / 1000f)) / 1000 +
												question_results.get(key)[0] * (Math.min(1, ((current_time - last_question_results.get(key)[2]) / 1000f))) / 1000;

										// For the percent text below, a is nudged up and b down
										// before rounding, so a 12.5/87.5 split shows 13% and 87%,
										// which still totals 100.
										float b_percent = last_question_results.get(key)[1] * (Math.max(0, (1000 + last_question_results.get(key)[2] - current_time) / 1000f)) / 1000 +
												question_results.get(key)[1] * (Math.min(1, ((current_time - last_question_results.get(key)[2]) / 1000f))) / 1000;

										((TextView) comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_a_percent)).setText(Math.round(a_percent * 100 + 0.001f) + "%");
										((TextView) comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_b_percent)).setText(Math.round(b_percent * 100 - 0.001f) + "%");

										// Each bar and its empty filler share a weight of 1000.
										// For example, a share of 0.45 gives the bar weight 450
										// and the filler 550.
										LinearLayout.LayoutParams lp;
										lp = (LinearLayout.LayoutParams) comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_a_bar).getLayoutParams();
										lp.weight = Math.round(a_percent * 1000);
										comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_a_bar).setLayoutParams(lp);
										lp = (LinearLayout.LayoutParams) comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_a_empty).getLayoutParams();
										lp.weight = 1000 - ((LinearLayout.LayoutParams) comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_a_bar).getLayoutParams()).weight;
										comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_a_empty).setLayoutParams(lp);
										lp = (LinearLayout.LayoutParams) comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_b_bar).getLayoutParams();
										lp.weight = Math.round(b_percent * 1000);
										comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_b_bar).setLayoutParams(lp);
										lp = (LinearLayout.LayoutParams) comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_b_empty).getLayoutParams();
										lp.weight = 1000 - ((LinearLayout.LayoutParams) comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_b_bar).getLayoutParams()).weight;
										comments.findViewWithTag("ratings-result-" + key).findViewById(R.id.question_b_empty).setLayoutParams(lp);

										comments.findViewWithTag("ratings-result-" + key).invalidate();

									}

								}
								// Reposting from inside run keeps one loop alive. The early return
								// above is the only thing that ends it.
								update_handler.postDelayed(this, 10);
							}

						}, 500);

						// Handles both the first connect and every reconnect started by
						// onDisconnect.
						webservice_callback = new AsyncHttpClient.WebSocketConnectCallback() {

							@Override
							public void onCompleted(Exception ex, final WebSocket ws) {
								// If the screen has gone, a socket that arrives late is closed
								// instead of being kept.
								if(MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS || isdestroyed) {
									if (ws != null) ws.close();
									return;
								}
								// A failed connect leaves socket unchanged. If it is null, the
								// next watchdog pass calls onDisconnect, which schedules the
								// retry.
								if (ex != null) {
									return;
								}
								webservice_callback = this;
								WebSocket.StringCallback string_callback = new WebSocket.StringCallback() {
									public void onStringAvailable(final String input) {
										// Every message, including the ones skipped below, counts
										// as proof that the connection is alive: it clears the
										// ping flag, restores the minimum retry delay and
										// refreshes last_message_time.
										ping_sent = false;
										if(MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS) return;

										ratings_view.setConnectionState(true);
										connection_retry_delay = MIN_CONNECTION_RETRY;
										last_message_time = System.currentTimeMillis();

										Log.d("socket", "read data: " + input);
										// Text starting with "You said" only counts as liveness
										// and is never parsed.
										if (input.startsWith("You said")) return;

										// handler was created on the UI thread in onCreate, so
										// parsing and all view changes happen there rather than on
										// the socket's thread.
										handler.post(new Runnable() {
											@Override
											public void run() {
												if(MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS || isdestroyed) return;

												try {
													// One message may carry several keys, and they are
													// handled in this order: votes, comment, question,
													// results, then state.
													JSONObject json = new JSONObject(input);
													if (json.has("u") && json.has("d") && json.has("c")) {
														ratings_view.setVotes((float) json.getDouble("u"), (float) json.getDouble("d"), json.getInt("c"));
													}
													if (json.has("m")) {
														final String comment_str = json.getString("m");
														// Stored so that a later onCreate replays it in
														// arrival order.
														existing_comments.put(System.currentTimeMillis(), comment_str);
														pending_action_handler.post(new Runnable() {

															@Override
															public void run() {
																// Inflated without attaching and then added
																// explicitly, so default_comment here is the new row
																// and not the container.
																View default_comment = LayoutInflater.from(MainActivity.getMainActivity()).inflate(R.layout.ratings_comment, comments, false);
																((TextView) default_comment.findViewById(R.id.comment_text)).setText(comment_str);

																comments.addView(default_comment);
																comments.invalidate();
																// After 200 ms the list scrolls 15 px every 5 ms for
																// one second, then jumps by the container's full
																// height so the new row ends up at the bottom.
																final long start_time = System.currentTimeMillis();
																pending_action_handler.postDelayed(new Runnable() {

																	@Override
																	public void run() {
																		if (System.currentTimeMillis() < start_time + 1000) {
																			layout.findViewById(R.id.comment_scroll).scrollBy(0, 15);
																			pending_action_handler.postDelayed(this, 5);
																		} else {
																			layout.findViewById(R.id.comment_scroll).scrollBy(0, comments.getHeight());
																		}
																	}

																}, 200);
															}});
													}
													if (json.has("q")) {
														JSONObject question_json = json.getJSONObject("q");
														final int qid = question_json.getInt("qid");
														final String question_str = question_json.getString("question_text");
														final String question_a_str = question_json.getString("a_label");
														final String question_b_str = question_json.getString("b_label");

														// Stored with zero results, so a later replay shows
														// it as a result view and no longer as a question to
														// answer.
														existing_questions.put(System.currentTimeMillis(), new RatingsQuestion(qid, question_str, question_a_str, question_b_str, 0, 0));

														pending_action_handler.post(new Runnable() {

															@Override
															public void run() {

																View question_view = LayoutInflater.from(MainActivity.getMainActivity()).inflate(R.layout.ratings_question, comments, false);
																((TextView) question_view.findViewById(R.id.question_text)).setText(question_str);
																((TextView) question_view.findViewById(R.id.question_a_text)).setText(question_a_str);
																((TextView) question_view.findViewById(R.id.question_b_text)).setText(question_b_str);

																// Highlights whichever choice is pressed. Any view
																// other than the a button gets the down colors.
																SelectableTouchListener question_touch_listener = new SelectableTouchListener() {

																	@Override
																	public void select(View v) {
																		if (v.getId() == R.id.question_a_button) {
																			v.setBackgroundColor(getResources().getColor(R.color.ratings_up_selected));
																		} else {
																			v.setBackgroundColor(getResources().getColor(R.color.ratings_down_selected));
																		}
																	}

																	@Override
																	public void deselect(View v) {
																		if (v.getId() == R.id.question_a_button) {
																			v.setBackgroundColor(getResources().getColor(R.color.ratings_up));
																		} else {
																			v.setBackgroundColor(getResources().getColor(R.color.ratings_down));
																		}
																	}};


																	// Both choice buttons share this listener, and the
																	// button id decides which choice is sent.
																	View.OnClickListener question_click_listener = new View.OnClickListener() {

																		@Override
																		public void onClick(View v) {
																			voteOnQuestion(qid, v.getId() == R.id.question_a_button);
																			final long start_time = System.currentTimeMillis();
																			pending_action_handler.postDelayed(new Runnable() {

																				@Override
																				public void run() {
																					if (System.currentTimeMillis() < start_time + 1000) {
																						layout.findViewById(R.id.comment_scroll).scrollBy(0, 15);
																						pending_action_handler.postDelayed(this, 5);
																					} else {
																						layout.findViewById(R.id.comment_scroll).scrollBy(0, comments.getHeight());
																					}
																				}

																			}, 200);
																		}};


																		question_view.findViewById(R.id.question_a_button).setOnClickListener(question_click_listener);
																		question_view.findViewById(R.id.question_b_button).setOnClickListener(question_click_listener);
																		question_view.findViewById(R.id.question_a_button).setOnTouchListener(question_touch_listener);
																		question_view.findViewById(R.id.question_b_button).setOnTouchListener(question_touch_listener);

																		// The tag is rewritten to ratings-result-<qid> by
																		// showRatingsQuestionResults, and the animation loop
																		// finds result views by that tag.
																		question_view.setTag("ratings-question-" + qid);

																		comments.addView(question_view);
																		// Must run before last_question_view is replaced.
																		// This turns the previous unanswered question into a
																		// result view, so only the newest question stays
																		// answerable.
																		showRatingsQuestionResults();
																		last_question_view = question_view;
																		comments.invalidate();

																		final long start_time = System.currentTimeMillis();
																		pending_action_handler.postDelayed(new Runnable() {

																			@Override
																			public void run() {
																				if (System.currentTimeMillis() < start_time + 1000) {
																					layout.findViewById(R.id.comment_scroll).scrollBy(0, 15);
																					pending_action_handler.postDelayed(this, 5);
																				} else {
																					layout.findViewById(R.id.comment_scroll).scrollBy(0, comments.getHeight());
																				}
																			}

																		}, 200);

															}});
													}
													// Keys are decimal question ids, and each value
													// holds vote totals "a" and "b".
													if (json.has("r")) {
														JSONObject result_array = json.getJSONObject("r");
														final long current_time = System.currentTimeMillis();

														Iterator<String> key_iterator = result_array.keys();
														while (key_iterator.hasNext()) {
															String key = key_iterator.next();
															JSONObject result_json = result_array.getJSONObject(key);
															int qid = Integer.parseInt(key);
															float total_a_votes = (float) result_json.getDouble("a");
															float total_b_votes = (float) result_json.getDouble("b");
															// Clamping to 0.001 avoids division by zero. With no
															// votes both shares become 0, and with a=3, b=1 they
															// become 750 and 250.
															float total_vote = Math.max(total_a_votes + total_b_votes, 0.001f);


															// If an animation is already under way, its current
															// blended value becomes the new start so the bars do
															// not jump. Otherwise the bars grow from zero.
															if (last_question_results.get(qid) != null && question_results.get(qid) != null) {
																float a_percent = last_question_results.get(qid)[0] * (Math.max(0, (1000 + last_question_results.get(qid)[2] - current_time) / 1000f)) / 1000 +
																		question_results.get(qid)[0] * (Math.min(1, ((current_time - last_question_results.get(qid)[2]) / 1000f))) / 1000;
																float b_percent = last_question_results.get(qid)[1] * (Math.max(0, (1000 + last_question_results.get(qid)[2] - current_time) / 1000f)) / 1000 +
																		question_results.get(qid)[1] * (Math.min(1, ((current_time - last_question_results.get(qid)[2]) / 1000f))) / 1000;
																last_question_results.put(qid, new long[]{Math.round(a_percent * 1000), Math.round(b_percent * 1000), current_time});
															} else {
																last_question_results.put(qid, new long[]{0, 0, current_time});
															}
															question_results.put(qid, new long[]{(long) (total_a_votes * 1000f / total_vote), (long) (total_b_votes * 1000f / total_vote), current_time});
														}
													}
													// Stopping is final here. onDisconnect stops
													// reconnecting once state is STOPPED, and the list
													// refresh runs 60 s later only if the screen is
													// still shown.
													if (json.has("s")) {
														ratings_view.stop();
														state = EventState.STOPPED;
														// WAIT 60 seconds
														pending_action_handler.postDelayed(new Runnable() {

															@Override
															public void run() {
																if (MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS || isdestroyed) {
																	return;
																}
																MainActivity.getMainActivity().refreshQuestionnaireList();
															}
														}, 60000);
													} else {
														// Any message without "s" or "p", even a plain vote
														// update, sets the state back to LIVE and resumes
														// the graph.
														if (json.has("p")) {
															ratings_view.pause();
															state = EventState.PAUSED;
														} else {
															state = EventState.LIVE;
															ratings_view.resume();
														}
													}

													// Checked again on each parsed message, so after a
													// vote the buttons come back only with the first
													// message that arrives at least vote_persistence ms
													// later.
													setButtonsEnabled(state == EventState.LIVE && !connection_lost && last_vote_time + vote_persistence<= System.currentTimeMillis());
												} catch (JSONException e) {
													// malformed messages are ignored
												}





											}
										});


									}
								};

								ws.setStringCallback(string_callback);

								// Used for both the close and end callbacks. Setting socket to
								// null also makes the second of the two return early, so one drop
								// triggers one onDisconnect.
								CompletedCallback closed_callback = new CompletedCallback () {
									@Override
									public void onCompleted(Exception error) {
										// Only the socket in use counts; one already replaced was closed on purpose.
										if (socket != ws) return;
										socket = null;
										onDisconnect();
									}
								};

								ws.setClosedCallback(closed_callback);
								ws.setEndCallback(closed_callback);

								// The new socket is stored before the old one is closed, so the
								// old socket's close callback sees socket != ws and does not start
								// another reconnect.
								WebSocket replaced_socket = socket;
								socket = ws;
								if (replaced_socket != null) replaced_socket.close();

							}
						};

						// The URL path is app_name, event_id and the device token, and "ws" is
						// passed as the protocol.
						AsyncHttpClient.getDefaultInstance().websocket(web_address + app_name + "/" + event_id + "/" + MainActivity.getPseudoDeviceToken(MainActivity.getMainActivity()), "ws", webservice_callback);
						// Watchdog that reschedules itself on the UI thread until the screen
						// changes or onDestroy removes it.
						pending_check = new Runnable() {
							@Override
							public void run() {
								if (MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS) return;
								final long current_time = System.currentTimeMillis();

								// Here onDisconnect has already doubled the delay, so with 3000
								// the reconnect fires after 3000 ms and the next check after 6000
								// + vote_interval.
								if (socket == null) {
									onDisconnect();
									pending_action_handler.postDelayed(this, connection_retry_delay + vote_interval);
								} else if (ping_sent) {
									// No message arrived since the last ping. The next check is
									// scheduled with the delay before doubling, and the
									// reconnect's new socket replaces and closes the current one.
									ping_sent = false;
									pending_action_handler.postDelayed(this, connection_retry_delay);
									onDisconnect();
								} else if (current_time > last_message_time + vote_interval + connection_retry_delay) {
									// The socket has been silent too long: one ping is sent, and
									// the result is checked 3000 ms later.
									ping_sent = true;
									socket.send("ping");
									pending_action_handler.postDelayed(this, 3000);
								} else {
									pending_action_handler.postDelayed(this, connection_retry_delay + vote_interval);
								}
							}};
							// First check after the minimum retry delay of 3000 ms.
							pending_action_handler.postDelayed(pending_check, connection_retry_delay);

							SelectableTouchListener touch_listener = new SelectableTouchListener() {

								@Override
								protected void select(View v) {
									if (buttons_enabled == false) return;
									if (v.getId() == R.id.u_button) {
										v.setBackgroundColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_up_selected));
									} else if (v.getId() == R.id.d_button) {
										v.setBackgroundColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_down_selected));
									}
								}

								@Override
								protected void deselect(View v) {
									if (buttons_enabled == false) return;
									if (v.getId() == R.id.u_button) {
										v.setBackgroundColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_up));
									} else if (v.getId() == R.id.d_button) {
										v.setBackgroundColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_down));
									}
								}
							};


							View.OnClickListener click_listener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (buttons_enabled == false) return;
									if (socket != null) {
										// Keeps only the most recent send time or times, so the
										// head is the oldest vote that still counts.
										while (vote_times.size() > Math.max(1, THROTTLE_VOTES)) {
											vote_times.poll();
										}

										// The graph registers the vote at once, even when sending
										// is deferred below.
										if (v.getId() == R.id.u_button) {
											ratings_view.onVoteUp();
										} else if (v.getId() == R.id.d_button) {
											ratings_view.onVoteDown();
										}

										// Sends now if no vote is recorded or the oldest is at
										// least vote_persistence old. Otherwise the send waits
										// until it is. For example, with persistence 5000, a last
										// vote at 10000 and a click at 12000, the vote is sent
										// 3000 ms later.
										if (vote_times.size() < Math.max(1, THROTTLE_VOTES) || vote_times.peek() <= System.currentTimeMillis() - vote_persistence) {
											vote(v.getId() == R.id.u_button);
										} else {
											// A newer click replaces any deferred vote, so only
											// the last direction chosen is sent.
											pending_action_handler.removeCallbacks(pending_up_runnable);
											pending_action_handler.removeCallbacks(pending_down_runnable);
											if (v.getId() == R.id.u_button) {
												pending_action_handler.postDelayed(pending_up_runnable, vote_times.peek() + vote_persistence - System.currentTimeMillis());
											} else {
												pending_action_handler.postDelayed(pending_down_runnable, vote_times.peek() + vote_persistence - System.currentTimeMillis());
											}
										}


									} else {
										MainActivity.showToast(getActivity(), R.string.error_internal);
									}

								}
							};
							layout.findViewById(R.id.u_button).setOnTouchListener(touch_listener);
							layout.findViewById(R.id.d_button).setOnTouchListener(touch_listener);

							layout.findViewById(R.id.u_button).setOnClickListener(click_listener);
							layout.findViewById(R.id.d_button).setOnClickListener(click_listener);
							// Setup is complete. This return is the only normal exit from the
							// replay loop.
							return;
					} else {
						// get first question/comment after i
						if (existing_comments.ceilingKey(i + 1) !=  null && (existing_questions.ceilingKey(i + 1) == null || existing_questions.ceilingKey(i + 1) > existing_comments.ceilingKey(i + 1))) {
							// process comment first
							i = existing_comments.ceilingKey(i + 1);
							// i now holds this comment's timestamp, so the next pass searches
							// strictly after it.
							final String comment_str = existing_comments.get(i);
							View comment_view = LayoutInflater.from(MainActivity.getMainActivity()).inflate(R.layout.ratings_comment, comments, false);
							((TextView) comment_view.findViewById(R.id.comment_text)).setText(comment_str);
							comments.addView(comment_view);
						} else {
							// process question
							i = existing_questions.ceilingKey(i + 1);
							final RatingsQuestion question = existing_questions.get(i);
							// Replayed questions are shown as result views and cannot be answered
							// again. Their results are read as fractions, as the *100 percent text
							// shows.
							View question_view = LayoutInflater.from(MainActivity.getMainActivity()).inflate(R.layout.ratings_question_result, comments, false);
							question_view.setTag("ratings-result-" + question.id);
							((TextView) question_view.findViewById(R.id.question_text)).setText(question.text);
							((TextView) question_view.findViewById(R.id.question_a_label)).setText(question.a_text);
							((TextView) question_view.findViewById(R.id.question_b_label)).setText(question.b_text);
							((TextView) question_view.findViewById(R.id.question_a_percent)).setText(Math.round(question.getResultA() * 100 + 0.001f) + "%");
							((TextView) question_view.findViewById(R.id.question_b_percent)).setText(Math.round(question.getResultB() * 100 - 0.001f) + "%");
							// Target shares in thousandths, truncated.
							question_results.put(question.id, new long[]{(long) (question.getResultA() * 1000), (long) (question.getResultB() * 1000), System.currentTimeMillis()});
							// A zero start makes the animation loop grow the bars from empty to
							// the stored shares over one second. It also rewrites the percent text
							// set above unless both shares are zero.
							last_question_results.put(question.id, new long[]{0, 0, System.currentTimeMillis()});
							comments.addView(question_view);
						}
					}
				}
	};

	@Override
	public void onDestroy() {
		// Setting the flag before closing means any close callback that leads into onDisconnect
		// returns without reconnecting.
		isdestroyed = true;
		pending_action_handler.removeCallbacks(pending_check);
		if (socket != null) {
			socket.close();
			socket = null;
		}

		super.onDestroy();
	}

	/**
	 * Replaces last_question_view at the same list position with a result view that has the same
	 * texts. Calling it again is harmless, because the removed view's index becomes -1 and the
	 * method returns.
	 */
	private void showRatingsQuestionResults() {
		if (last_question_view == null) return;
		final ViewGroup comments = ((ViewGroup) MainActivity.getMainActivity().findViewById(R.id.comment_container));
		final String a_label = ((TextView) last_question_view.findViewById(R.id.question_a_text)).getText().toString();
		final String b_label = ((TextView) last_question_view.findViewById(R.id.question_b_text)).getText().toString();
		final String q_text = ((TextView) last_question_view.findViewById(R.id.question_text)).getText().toString();

		int q_index = comments.indexOfChild(last_question_view);
		if (q_index == -1) return;
		// Turns "ratings-question-42" into "ratings-result-42". substring(15) skips
		// "ratings-result-" and leaves "42" as the id.
		String result_tag = ((String) last_question_view.getTag()).replace("question", "result");
		comments.removeViewAt(q_index);
		View question_view = LayoutInflater.from(MainActivity.getMainActivity()).inflate(R.layout.ratings_question_result, comments, false);
		question_view.setTag(result_tag);
		// Starting from zero lets the animation loop grow the bars once a target for this id
		// arrives in an "r" message.
		last_question_results.put(Integer.parseInt(result_tag.substring(15)), new long[]{0, 0, System.currentTimeMillis()});
		((TextView) question_view.findViewById(R.id.question_a_label)).setText(a_label);
		((TextView) question_view.findViewById(R.id.question_b_label)).setText(b_label);
		((TextView) question_view.findViewById(R.id.question_text)).setText(q_text);

		comments.addView(question_view, q_index);
	}

	/**
	 * Converts the question to results and sends "a,<id>" or "b,<id>". Without a socket nothing
	 * happens, and the question stays answerable.
	 */
	private void voteOnQuestion(int question_id, boolean a_choice) {

		if(MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS || isdestroyed) {
			return;
		}


		if (socket != null) {
			showRatingsQuestionResults();
			if (a_choice == true) socket.send("a," + question_id);
			else socket.send("b," + question_id);
		}
	}

	/**
	 * Records the vote for throttling and for the persistence check, sends "u" or "d", shows the
	 * matching check mark and disables the buttons. Without a socket it does nothing.
	 */
	private void vote(boolean up) {
		if(MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS || isdestroyed) {
			return;
		}

		if (socket != null) {
			vote_times.add(System.currentTimeMillis());
			last_vote_time = System.currentTimeMillis();
			if (up) {
				socket.send("u");
				MainActivity.getMainActivity().findViewById(R.id.up_check).setVisibility(View.VISIBLE);
			} else {
				socket.send("d");
				MainActivity.getMainActivity().findViewById(R.id.down_check).setVisibility(View.VISIBLE);
			}
			setButtonsEnabled(false);
		}
	}

	/**
	 * Updates buttons_enabled together with the button colors. Checks are skipped when the screen
	 * has gone or the fragment is destroyed.
	 */
	private void setButtonsEnabled(boolean enabled) {
		if(MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS || isdestroyed) {
			return;
		}

		buttons_enabled = enabled;
		View layout = MainActivity.getMainActivity().findViewById(R.id.buttons_container);
		// Only enabling hides the check marks. Disabling leaves them as they are, so the one shown
		// by vote stays visible.
		if (enabled) {
			layout.findViewById(R.id.u_button).setBackgroundColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_up));
			layout.findViewById(R.id.d_button).setBackgroundColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_down));
			layout.findViewById(R.id.up_check).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.down_check).setVisibility(View.INVISIBLE);
			((TextView) layout.findViewById(R.id.up_label)).setTextColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_button_text));
			((TextView) layout.findViewById(R.id.down_label)).setTextColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_button_text));
		} else {
			layout.findViewById(R.id.u_button).setBackgroundColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_up_disabled));
			layout.findViewById(R.id.d_button).setBackgroundColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_down_disabled));
			((TextView) layout.findViewById(R.id.up_label)).setTextColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_button_text_disabled));
			((TextView) layout.findViewById(R.id.down_label)).setTextColor(MainActivity.getMainActivity().getResources().getColor(R.color.ratings_button_text_disabled));
		}
	}

	/**
	 * Reached from the close callback and the watchdog. It marks the graph disconnected, disables
	 * the buttons, schedules one reconnect after the current delay and then doubles the delay.
	 */
	private void onDisconnect() {
		if (MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS || isdestroyed) {
			return;
		}

		Log.d("error", "error : disconnected");
		// A stopped event is never reconnected.
		if (state == EventState.STOPPED) return;

		// The toast appears only when the delay is above the minimum, that is, from the second
		// disconnect in a row without a message in between.
		if (connection_retry_delay > MIN_CONNECTION_RETRY) MainActivity.showToast(getActivity(), R.string.error_internal);
		((RatingsGraphView) MainActivity.getMainActivity().findViewById(R.id.ratings_graph)).setConnectionState(false);
		// Posted so that button changes happen on the UI thread, even when this runs from a socket
		// callback.
		pending_action_handler.post(new Runnable() {

			@Override
			public void run() {
				setButtonsEnabled(false);
			}});
		// Reconnects through webservice_callback, and the new socket then replaces any old one.
		pending_action_handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (MainActivity.getMainActivity() == null || MainActivity.getMainActivity().current_screen != MainActivity.Screen.RATINGS || isdestroyed) return;
				AsyncHttpClient.getDefaultInstance().websocket(web_address + app_name + "/" + event_id + "/" + MainActivity.getPseudoDeviceToken(MainActivity.getMainActivity()), "ws", webservice_callback);
			}

		}, connection_retry_delay);
		// Capped at 10000 ms, so the sequence is 3000, 6000, 10000, 10000.
		connection_retry_delay *= 2;
		if (connection_retry_delay > 10000) {
			connection_retry_delay = 10000;
		}
	}

	/**
	 * Reads the static state, so the answer reflects the last message handled by any instance.
	 */
	public boolean isEventStopped() {
		return state == EventState.STOPPED;
	}
}
