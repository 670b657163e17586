/*
 * Runs a polling app's main screen: it loads live questionnaires from a web service or from a
 * cached copy in preferences, lists them in the navigation drawer, steps the user through the
 * questions one at a time, submits the chosen options and shows each option's share as an animated
 * bar, which can be split by demographic or by one option. Screens are either layouts inflated
 * into the container or fragments placed there, and current_screen, current_questionnaire and
 * current_question_index record what is showing. Network calls pass through postRequest, which
 * throttles them and adds the device token and app key. onCreate must run first, since it sets
 * main_activity and both request queues.
 */
package com.zenvilin.yougov;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer's callback interface, where a drawer item selection swaps in a
 * PlaceholderFragment. The questionnaire rows and the show-all row built in
 * createQuestionnaireListFromJSON call showQuestionnaire and showScreen directly.
 */
public class MainActivity extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Tag set on every queued request so that onDestroy can cancel all pending ones with a single
	 * cancelAll call.
	 */
	private static final String REQUEST_TAG = "FF_REQ_TAG";
	/**
	 * Together with MAXIMUM_REQUESTS_PER_INTERVAL this caps traffic at four requests in any 5000
	 * ms window, which postRequest enforces through request_times.
	 */
	public static final long REQUEST_THROTTLE_INTERVAL = 5000;
	public static final int MAXIMUM_REQUESTS_PER_INTERVAL = 4;
	/**
	 * Static so the static postRequest can reach it; created in onCreate and set to null in
	 * onDestroy after its pending requests are cancelled.
	 */
	private static RequestQueue network_queue;
	/**
	 * Start times of up to the last four accepted requests, oldest at the head; rejected requests
	 * are never added.
	 */
	private static Queue<Long> request_times;

	/**
	 * Length of the submit button's slide in or out. commitAnswerForQuestion also ignores taps for
	 * 1.5 times this, 375 ms, after the button last toggled.
	 */
	public static final long SUBMIT_BUTTON_ANIMATE_TIME = 250;
	/**
	 * Minimum gap between result refreshes, used by onResume and by the repeating check that
	 * openToQuestionnaire starts.
	 */
	public static final long RESULT_REFRESH_INTERVAL = 30 * 1000;
	public static final long GRAPH_BAR_ANIMATE_TIME = 250;
	/**
	 * Delay before a result bar starts growing. The animation's start time is set this far in the
	 * future, so the first frames, posted after 400 ms, still draw the bar at its starting width.
	 */
	public static final long GRAPH_BAR_ANIMATE_DELAY = 500;
	/**
	 * How long question dividers and result extras stay hidden after slice bars are added or
	 * removed, before they are shown again.
	 */
	public static final long QUESTION_DIVIDER_HIDE_TIME = 650;

	/**
	 * An option can be picked for slicing only when its weighted share times the total response
	 * count exceeds this. With 300 responses, a 4% option (12 people) qualifies and a 3% option (9
	 * people) does not.
	 */
	public static final int MIN_USERS_FOR_SLICE = 10;

	/**
	 * Questionnaires from the latest parsed list, in server order; entry 0 is the one that back
	 * navigation and the initial display treat as the default.
	 */
	public Questionnaire[] live_questionnaires;
	public Questionnaire current_questionnaire = null;
	public Screen current_screen = Screen.NONE;
	/**
	 * Set only by showScreen for fragment screens and cleared by destroyFragment. Back and menu
	 * handling cast it to the fragment type that current_screen names.
	 */
	private Fragment current_fragment = null;

	/**
	 * Index into current_questionnaire.questions of the question on screen;
	 * commitAnswerForQuestion advances it and showQuestionnaire resets it past questions already
	 * answered.
	 */
	private int current_question_index;
	/**
	 * Time the submit button last changed its enabled state, recorded by setSubmitButtonEnabled.
	 */
	private long last_submit_button_toggle_time = 0;
	/**
	 * Time of the last list or result refresh; refreshes are skipped until RESULT_REFRESH_INTERVAL
	 * has passed since it.
	 */
	private long last_resume;
	/**
	 * True while the results footer shows a slice legend or the slice-by-option prompt. A back
	 * press then calls showSliceFooter, which restores the plain footer and clears this flag.
	 */
	private boolean slice_shown = false;
	private boolean paused = false;
	/**
	 * Set when results are shown with zero total responses, so the next refreshResultsDisplay
	 * rebuilds the whole results layout instead of only animating bar widths.
	 */
	private boolean results_need_reload = false;
	/**
	 * True while the parsed list carries a live ratings event. Back navigation then returns to the
	 * ratings screen, and the list parse does not open a questionnaire on its own.
	 */
	private boolean ratings_event_live = false;

	/**
	 * The running instance, set in onCreate and cleared in onDestroy. Repeating callbacks compare
	 * against it to know when to stop, and the static helpers read preferences through it.
	 */
	private static MainActivity main_activity;

	/**
	 * The screens current_screen can name. showScreen looks for a drawer view tagged with the
	 * Screen value to tint its section icon.
	 */
	public enum Screen {
		NONE, QUESTIONNAIRE, RESULTS, ABOUT, COMMENT, CATEGORIES, SETTINGS, ONBOARDING, ALL, RATINGS, REGISTER
	}

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * The activity title at creation.
	 */
	private CharSequence mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// main_activity, network_queue and request_times must exist before any path below reaches
		// postRequest, which returns early without main_activity and sends through the other two.
		main_activity = this;

		network_queue = Volley.newRequestQueue(this);
		request_times = new LinkedList<Long>();

		// Empty rather than null, so back handling, showScreen and the first parse, which keeps it
		// as old_questionnaires, can read its length.
		live_questionnaires = new Questionnaire[0];
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		FacebookSdk.sdkInitialize(getApplicationContext());

		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		// Checked on every launch, before the onboarding branch, whichever screen then opens.
		registerForPushNotifications();

		// onboarding_done is written only by the register button once a list has been cached, so a
		// returning user goes straight to the questionnaires.
		if (MainActivity.this.getPreferences(Context.MODE_PRIVATE).getBoolean("onboarding_done",
				false)) {
			// The fetch is asynchronous. openToQuestionnaire then builds the drawer at once from
			// the cached JSON, and the reply rebuilds it when it arrives.
			refreshQuestionnaireList();
			openToQuestionnaire();
		} else {
			openToOnboarding();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels every request carrying REQUEST_TAG, so no response handler runs against the
		// destroyed instance, then drops the queue.
		if (network_queue != null) {
			network_queue.cancelAll(REQUEST_TAG);
			network_queue = null;
		}
		// Clearing these stops the repeating refresh check in openToQuestionnaire and makes
		// postRequest return without sending.
		main_activity = null;
		request_times = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Read by the periodic refresh check, which skips result refreshes while the activity is
		// in the background.
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Refreshes when more than 30 s have passed since the last refresh and a questionnaire or
		// its results are showing. With last_resume at T, returning at T + 31 s refreshes, while
		// returning at T + 20 s does not. On the results screen, the shown results are also
		// refetched.
		if (System.currentTimeMillis() > last_resume + RESULT_REFRESH_INTERVAL
				&& (current_screen == Screen.RESULTS || current_screen == Screen.QUESTIONNAIRE)) {
			refreshQuestionnaireList();
			last_resume = System.currentTimeMillis();
			if (current_screen == Screen.RESULTS
					&& current_questionnaire != null) {
				current_questionnaire.refreshResults();
			}
		} else if (current_screen == Screen.RATINGS && current_fragment != null
				&& ((RatingsFragment) current_fragment).isEventStopped()) {
			// On the ratings screen the list is refetched whenever the event has stopped, without
			// the 30 s check.
			refreshQuestionnaireList();
			last_resume = System.currentTimeMillis();
		}
	}

	@Override
	public void onBackPressed() {
		// With the soft keyboard up, the first back press only hides it; hideSoftInputFromWindow
		// returns true when it actually hid something.
		if (getCurrentFocus() != null) {
			InputMethodManager input_manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (input_manager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
				return;
			}
		}
		// Onboarding, and below it the NONE screen, let the default back handling run, which
		// finishes the activity.
		if (current_screen == Screen.ONBOARDING) {
			super.onBackPressed();
		} else if (current_screen == Screen.REGISTER) {
			// From registration, back returns to the onboarding page instead of leaving.
			openToOnboarding();
		} else if (current_screen == Screen.RATINGS) {
			// The ratings fragment is removed first, then the default back handling runs.
			destroyFragment();
			super.onBackPressed();
		} else if (current_screen == Screen.RESULTS && slice_shown
				&& current_questionnaire != null) {
			// With a slice showing, back restores the unsliced results instead of leaving the
			// screen.
			showSliceFooter(current_questionnaire);
		} else if (current_screen == Screen.RESULTS
				|| current_screen == Screen.QUESTIONNAIRE) {
			// From a questionnaire or its results, back goes to ratings while an event is live.
			// Otherwise it leaves the app from the newest questionnaire and opens the full list
			// from any other one.
			if (ratings_event_live) {
				showScreen(Screen.RATINGS);
			} else if (live_questionnaires.length > 0
					&& live_questionnaires[0] == current_questionnaire) {
				super.onBackPressed();
			} else {
				showScreen(Screen.ALL);
			}
		} else if (current_screen == Screen.NONE) {
			super.onBackPressed();
		} else {
			// The remaining screens (about, comment, categories, settings and the full list) go to
			// ratings during a live event, and otherwise back to the current questionnaire.
			if (ratings_event_live) {
				showScreen(Screen.RATINGS);
			} else {
				// Leaving the full list returns to the newest questionnaire, rather than whichever
				// one was current before the list opened.
				if (current_screen == Screen.ALL
						&& live_questionnaires.length > 0) {
					current_questionnaire = live_questionnaires[0];
				}
				destroyFragment();
				showCurrentQuestionnaireFromOtherScreen();
			}
		}
	}

	@Override
	public SharedPreferences getPreferences(int type) {
		// Every caller gets the one file named after the package. The static helpers open the same
		// file with getSharedPreferences, so values such as pseudo_token and push_token_saved are
		// shared; the mode argument is passed through.
		return getSharedPreferences(this.getPackageName(), type);
	}

	/**
	 * Locks the drawer and hides the action bar for the onboarding page. openToQuestionnaire
	 * unlocks the drawer, and the register button shows the bar again.
	 */
	public void openToOnboarding() {
		mNavigationDrawerFragment.lockDrawer();
		// Registering here starts the fetch whose reply caches questionnaire_list_json, which the
		// register button waits for before finishing onboarding.
		MainActivity.registerDevice(main_activity);
		current_screen = Screen.ONBOARDING;
		getSupportActionBar().hide();
		((ViewGroup) findViewById(R.id.container)).removeAllViews();
		View onboarding = LayoutInflater.from(this).inflate(
				R.layout.onboarding, (ViewGroup) findViewById(R.id.container),
				true);
		// Touch feedback only; the click listener below moves on to registration.
		onboarding.findViewById(R.id.next_button).setOnTouchListener(
				new SelectableTouchListener() {

					@Override
					protected void select(View v) {
						v.setBackgroundColor(v.getResources().getColor(
								R.color.button_background_selected));
					}

					@Override
					protected void deselect(View v) {
						v.setBackgroundColor(v.getResources().getColor(
								R.color.button_background));
					}

				});
		onboarding.findViewById(R.id.next_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openToRegistration();
					}

				});
	}

	/**
	 * Replaces the onboarding page with the email and zip form. Both fields share one editor
	 * listener, and the button finishes onboarding.
	 */
	public void openToRegistration() {
		current_screen = Screen.REGISTER;
		((ViewGroup) findViewById(R.id.container)).removeAllViews();
		final View register = LayoutInflater.from(this).inflate(
				R.layout.register, (ViewGroup) findViewById(R.id.container),
				true);
		// Runs when the keyboard's Done or Next key is pressed in either field. It relabels the
		// button Register for a valid, non-empty address and Skip otherwise, then stores the
		// fields. Returning false leaves the keyboard's default action, such as moving focus, in
		// place.
		TextView.OnEditorActionListener edit_listener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					String zip = ((EditText) register
							.findViewById(R.id.zip_field)).getText()
							.toString();
					String email = ((EditText) register
							.findViewById(R.id.email_field)).getText()
							.toString();
					// The length check matters because validateEmail accepts an empty string.
					if (email.length() > 0 && validateEmail(email)) {
						register.findViewById(R.id.register_button)
								.setBackgroundColor(
										v.getResources().getColor(
												R.color.button_background));
						((Button) register.findViewById(R.id.register_button))
								.setText(getResources().getText(
										R.string.register));
					} else {
						register.findViewById(R.id.register_button)
								.setBackgroundColor(
										v.getResources().getColor(
												R.color.unselected));
						((Button) register.findViewById(R.id.register_button))
								.setText(getResources().getText(R.string.skip));
					}
					// An empty field passes validateEmail too, so clearing the email field stores
					// an empty address.
					if (validateEmail(email)) {
						getPreferences(Context.MODE_PRIVATE).edit()
								.putString(SettingsFragment.email_address, email)
								.apply();
					}
					// The zip code is stored as typed, with no check.
					getPreferences(Context.MODE_PRIVATE).edit()
							.putString(SettingsFragment.zip_code, zip).apply();
				}
				return false;
			}

		};
		((EditText) register.findViewById(R.id.zip_field))
				.setOnEditorActionListener(edit_listener);
		((EditText) register.findViewById(R.id.email_field))
				.setOnEditorActionListener(edit_listener);
		// Pressed and released colors follow the same rule as the label: the normal button colors
		// for a valid, non-empty address, and muted ones otherwise.
		register.findViewById(R.id.register_button).setOnTouchListener(
				new SelectableTouchListener() {

					@Override
					protected void select(View v) {
						if (((EditText) register
								.findViewById(R.id.email_field)).getText()
								.length() > 0
								&& validateEmail(((EditText) register
										.findViewById(R.id.email_field))
										.getText().toString())) {
							v.setBackgroundColor(v.getResources().getColor(
									R.color.button_background_selected));
						} else {
							v.setBackgroundColor(v.getResources().getColor(
									R.color.text_second_color));
						}
					}

					@Override
					protected void deselect(View v) {
						if (((EditText) register
								.findViewById(R.id.email_field)).getText()
								.length() > 0
								&& validateEmail(((EditText) register
										.findViewById(R.id.email_field))
										.getText().toString())) {
							v.setBackgroundColor(v.getResources().getColor(
									R.color.button_background));
						} else {
							v.setBackgroundColor(v.getResources().getColor(
									R.color.unselected));
						}
					}

				});
		// Onboarding finishes only once a questionnaire list is cached; the tap does not depend on
		// the email being valid.
		register.findViewById(R.id.register_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With a cached list, onboarding is marked done, the action bar returns
						// and the questionnaire screen is built. current_screen is set to NONE
						// first, so showQuestionnaire does not treat any layout as reusable.
						if (getPreferences(Context.MODE_PRIVATE).getString(
								"questionnaire_list_json", "").length() > 0) {
							getPreferences(Context.MODE_PRIVATE).edit()
									.putBoolean("onboarding_done", true)
									.apply();
							getSupportActionBar().show();
							((ViewGroup) findViewById(R.id.container))
									.removeAllViews();
							current_screen = Screen.NONE;
							openToQuestionnaire();
						} else {
							// Without a cached list, registration is sent again and checked once
							// after 500 ms. If the reply has not been cached by then, nothing
							// changes and the user must tap again.
							registerDevice(main_activity);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									// Re-checks the screen because the user may have pressed back
									// to onboarding during the delay.
									if (current_screen == Screen.REGISTER
											&& getPreferences(Context.MODE_PRIVATE)
													.getString(
															"questionnaire_list_json",
															"").length() > 0) {
										getPreferences(Context.MODE_PRIVATE).edit()
												.putBoolean("onboarding_done",
														true).apply();
										getSupportActionBar().show();
										((ViewGroup) findViewById(R.id.container))
												.removeAllViews();
										current_screen = Screen.NONE;
										openToQuestionnaire();
									}
								}
							}, 500);
						}
					}
				});
	}

	/**
	 * Restores the list and submitted state from preferences. It then starts a loop every
	 * RESULT_REFRESH_INTERVAL that refetches results only on the results screen, while not paused,
	 * and when no refresh happened in the last 30 s. The loop ends once main_activity is no longer
	 * this activity, as after onDestroy or when a new instance replaces it.
	 */
	public void openToQuestionnaire() {
		mNavigationDrawerFragment.unlockDrawer();
		// Rebuilds the drawer and list from the cached JSON when one exists. The answered list is
		// applied after it, because markAlreadySubmittedFromJSON can only mark questionnaires
		// already in live_questionnaires.
		if (getPreferences(Context.MODE_PRIVATE).getString("questionnaire_list_json", "").length() > 0) {
			createQuestionnaireListFromJSON(getPreferences(Context.MODE_PRIVATE).getString(
					"questionnaire_list_json", ""));
		}
		if (getPreferences(Context.MODE_PRIVATE).getString("answered_questionnaire_list_json", "")
				.length() > 0) {
			MainActivity.markAlreadySubmittedFromJSON(live_questionnaires,
					getPreferences(Context.MODE_PRIVATE).getString(
							"answered_questionnaire_list_json", ""));
		}
		// Resets the refresh clock that onResume and the loop below compare against.
		last_resume = System.currentTimeMillis();
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (main_activity == MainActivity.this) {
					if (current_screen == Screen.RESULTS
							&& current_questionnaire != null && !paused
							&& System.currentTimeMillis() > last_resume
									+ RESULT_REFRESH_INTERVAL) {
						current_questionnaire.refreshResults();
					}
					handler.postDelayed(this, RESULT_REFRESH_INTERVAL);
				}
			}
		}, RESULT_REFRESH_INTERVAL);
	}

	/**
	 * Removes the fragment only for fragment screens, clears the drawer's section tints and sets
	 * current_screen to NONE. Callers that show another screen set current_screen after calling
	 * it.
	 */
	public void destroyFragment() {
		if (current_fragment != null
				&& (current_fragment.getClass() == CommentFragment.class
						|| current_fragment.getClass() == CategoryFragment.class
						|| current_fragment.getClass() == SettingsFragment.class
						|| current_fragment.getClass() == PastResultsFragment.class || current_fragment
						.getClass() == RatingsFragment.class)) {
			// commit throws IllegalStateException once the activity's state has been saved. The
			// removal is then skipped, but current_fragment is still dropped.
			try {
				getFragmentManager().beginTransaction()
						.remove(current_fragment).commit();
			} catch (IllegalStateException e) {
			}
		}
		current_fragment = null;
		// Section rows in the drawer are found by the tags in SECTION_IDS, and each row found
		// loses the icon tint that showScreen gave it.
		for (int i = 0; i < NavigationDrawerFragment.SECTION_IDS.length; i++) {
			if (mNavigationDrawerFragment.getView().findViewWithTag(
					NavigationDrawerFragment.SECTION_IDS[i]) != null) {
				((ImageView) mNavigationDrawerFragment
						.getView()
						.findViewWithTag(
								NavigationDrawerFragment.SECTION_IDS[i])
						.findViewById(R.id.section_image)).setColorFilter(null);
			}
		}
		current_screen = Screen.NONE;
	}

	/**
	 * Opens a questionnaire: submitted or expired ones go to the results view, and others to the
	 * question view, which is rebuilt unless the same questionnaire's questions are already
	 * showing. current_questionnaire still names the previous questionnaire until
	 * setQuestionnaireInDrawer runs near the end, and the comparisons below rely on that.
	 */
	public void showQuestionnaire(Questionnaire questionnaire) {
		// Saved before destroyFragment resets current_screen to NONE.
		Screen previous_screen = current_screen;
		destroyFragment();
		if (questionnaire.alreadySubmitted() || questionnaire.isExpired()) {
			// Results are refetched only when switching to this questionnaire; reopening the
			// current one keeps what is shown.
			if (questionnaire != current_questionnaire) {
				questionnaire.refreshResults();
			}
			showResultsForQuestionnaire(questionnaire);
		} else {
			if (questionnaire != current_questionnaire
					|| previous_screen != Screen.QUESTIONNAIRE) {
				ViewGroup container = (ViewGroup) findViewById(R.id.container);
				container.removeAllViews();
				// Starts at the first question and skips answered ones, never passing the last
				// question. A split question ends the skip: after its first option, the walk
				// continues through answered questions outside the second split group. Example:
				// with A, S, F1, F2, G1, where S is the split question, and A, S (first option)
				// and F1 answered, the index ends at 3, F2.
				current_question_index = 0;
				Log.d("type",
						"answered="
								+ questionnaire.questions[current_question_index]
										.alreadyAnswered());
				while (current_question_index < questionnaire.questions.length - 1
						&& questionnaire.questions[current_question_index]
								.alreadyAnswered()) {
					if (questionnaire.questions[current_question_index]
							.getType() == Question.Type.SPLIT) {
						if (questionnaire.questions[current_question_index].options[0]
								.isSelected()) {
							while (current_question_index < questionnaire.questions.length - 1
									&& questionnaire.questions[current_question_index]
											.alreadyAnswered()
									&& !questionnaire.questions[current_question_index]
											.isSecondSplitGroup()) {
								current_question_index++;
							}
						} else {
							// After the split question's other option, the walk first jumps to the
							// first second-group question, answered or not, then moves past
							// answered questions outside the first group.
							while (current_question_index < questionnaire.questions.length - 1
									&& !questionnaire.questions[current_question_index]
											.isSecondSplitGroup()) {
								current_question_index++;
							}
							while (current_question_index < questionnaire.questions.length - 1
									&& questionnaire.questions[current_question_index]
											.alreadyAnswered()
									&& !questionnaire.questions[current_question_index]
											.isFirstSplitGroup()) {
								current_question_index++;
							}
						}
						// The split question settles the position on its own, so the outer loop
						// stops here.
						break;
					}
					current_question_index++;
				}
				View questionnaire_layout = LayoutInflater
						.from(this)
						.inflate(R.layout.questionnaire, container, true);
				((TextView) questionnaire_layout
						.findViewById(R.id.questionnaire_text))
						.setText(questionnaire.title);
				View first_question;
				// Free-text questions use their own layout. Releasing a touch on the field starts
				// scrolling the enclosing scroll view down by 25 px every 5 ms, beginning 100 ms
				// later and ending once 2 s have passed since the release.
				if (questionnaire.questions[current_question_index]
						.isTextResponse()) {
					first_question = LayoutInflater
							.from(this)
							.inflate(
									R.layout.question_freetext,
									(ViewGroup) questionnaire_layout
											.findViewById(R.id.question_container),
									true);
					((EditText) first_question.findViewById(R.id.freetext))
							.setOnTouchListener(new OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if (event.getActionMasked() == MotionEvent.ACTION_UP
											|| event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
										final long start_time = System
												.currentTimeMillis();
										final Handler handler = new Handler();
										handler.postDelayed(new Runnable() {
											public void run() {
												findViewById(
														R.id.question_freetext_scroll)
														.scrollBy(0, 25);
												if (System
														.currentTimeMillis() - start_time < 2000) {
													handler.postDelayed(this, 5);
												}
											}
										}, 100);
									}
									// Returning false lets the text field still handle the touch
									// itself.
									return false;
								}

							});
				} else {
					first_question = LayoutInflater.from(this).inflate(
							R.layout.question,
							(ViewGroup) questionnaire_layout
									.findViewById(R.id.question_container),
							true);
				}
				((TextView) first_question.findViewById(R.id.question_text))
						.setText(questionnaire.questions[current_question_index].text);
				((DrawerLayout) findViewById(R.id.drawer_layout))
						.closeDrawers();
				loadOptionsForQuestion(
						questionnaire.questions[current_question_index],
						first_question);
				// The button reads Submit when this is the last question the user will get: either
				// the final question, or, after the split question's first option, a question
				// whose successor is not in the first split group. Otherwise it reads Next.
				if (current_question_index != questionnaire.questions.length - 1) {
					if (questionnaire.getSplitQuestion() != null
							&& questionnaire.getSplitQuestion().options[0]
									.isSelected()
							&& !questionnaire.questions[current_question_index + 1]
									.isFirstSplitGroup()) {
						((Button) container.findViewById(R.id.submit_button))
								.setText(getString(R.string.submit_answers));
					} else {
						((Button) container.findViewById(R.id.submit_button))
								.setText(getString(R.string.next_question));
					}
				} else {
					((Button) container.findViewById(R.id.submit_button))
							.setText(getString(R.string.submit_answers));
				}

				// The button starts pushed down by its own height and disabled;
				// setSubmitButtonEnabled slides it up once an answer is valid.
				container.findViewById(R.id.submit_button)
						.setTranslationY(getResources().getDimension(
								R.dimen.submit_button_height));
				container.findViewById(R.id.submit_button)
						.setEnabled(false);
				container.findViewById(R.id.submit_button)
						.setOnTouchListener(new SelectableTouchListener() {

							@Override
							protected void select(View v) {
								container
										.findViewById(R.id.submit_button)
										.setBackgroundColor(v.getResources()
												.getColor(
														R.color.button_background_selected));
							}

							@Override
							protected void deselect(View v) {
								container
										.findViewById(R.id.submit_button)
										.setBackgroundColor(v.getResources()
												.getColor(
														R.color.button_background));
							}

						});
				container.findViewById(R.id.submit_button)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								commitAnswerForQuestion();
							}

						});

			}
			// Set after the build because destroyFragment above reset current_screen to NONE.
			current_screen = Screen.QUESTIONNAIRE;
			// Also makes this questionnaire the current_questionnaire.
			setQuestionnaireInDrawer(questionnaire);
			// For a rebuilt view, this slides the button in when the shown question already has a
			// valid answer; for a kept view, it brings the button in line with the answer.
			setSubmitButtonEnabled(questionnaire.questions[current_question_index]
					.hasValidAnswer());
		}
	}

	/**
	 * Acts only when the results of the current, submitted or expired questionnaire are on screen.
	 * It either rebuilds everything, when the first display had no responses, or, while no slice
	 * is showing, updates the slice button, the respondent count and the bar widths in place.
	 */
	public void refreshResultsDisplay() {
		if (current_questionnaire != null
				&& (current_questionnaire.alreadySubmitted() || current_questionnaire
						.isExpired()) && current_screen == Screen.RESULTS) {
			// Counts as a refresh for onResume and for the periodic loop.
			last_resume = System.currentTimeMillis();
			if (results_need_reload) {
				((ViewGroup) findViewById(R.id.container)).removeAllViews();
				showResultsForQuestionnaire(current_questionnaire);
			} else {
				// With a slice showing, the bars have extra children, so the in-place update waits
				// until the footer is reset.
				if (!slice_shown) {
					ViewGroup slice_button = (ViewGroup) findViewById(R.id.container)
							.findViewWithTag("slice_option_button");
					if (slice_button != null) {
						// The slice-by-option button is found by its tag and enabled only when
						// some option can be sliced.
						if (current_questionnaire.hasOptionSlices()) {
							((TextView) slice_button
									.findViewById(R.id.slice_button_label))
									.setTextColor(getResources().getColor(
											R.color.text_tint));
							slice_button.setEnabled(true);
						} else {
							((TextView) slice_button
									.findViewById(R.id.slice_button_label))
									.setTextColor(getResources().getColor(
											R.color.slice_button_disabled));
							slice_button.setEnabled(false);
						}
					}
					((TextView) findViewById(R.id.total_respondent_count))
							.setText(NumberFormat
									.getNumberInstance()
									.format(current_questionnaire
											.getTotalResponses()) + " ");
					// Free-text and hidden questions have no bars. Each other option's bar is
					// found by its "graph_bar_<id>" tag and animated from its current width.
					for (int i = 0; i < current_questionnaire.questions.length; i++) {
						if (!current_questionnaire.questions[i].isHidden()
								&& !current_questionnaire.questions[i]
										.isTextResponse()) {
							for (int opt = 0; opt < current_questionnaire.questions[i].options.length; opt++) {
								final View graph_bar = findViewById(R.id.question_container)
										.findViewWithTag("graph_bar_"
												+ current_questionnaire.questions[i].options[opt].id);
								// Growth starts 500 ms from now, while the first frame runs at 400
								// ms, so the early frames draw the start width.
								final long start_time = System
										.currentTimeMillis()
										+ GRAPH_BAR_ANIMATE_DELAY;
								final Option option = current_questionnaire.questions[i].options[opt];
								final Handler handler = new Handler();
								// Captured before animating, so the bar grows or shrinks from what
								// is already on screen.
								final float start_weight = ((LinearLayout.LayoutParams) graph_bar
										.findViewById(R.id.filled_bar)
										.getLayoutParams()).weight;
								handler.postDelayed(new Runnable() {
									public void run() {
										// A lookup that fails after the layout has changed throws
										// NullPointerException, which is swallowed for that frame.
										try {
											if (current_screen == Screen.RESULTS) {
												// Each frame reposts itself 1 ms later until 250 ms
												// past start_time. Leaving the results screen ends
												// the chain, since the repost sits inside this
												// check.
												if (System
														.currentTimeMillis() - start_time < GRAPH_BAR_ANIMATE_TIME) {
													handler.postDelayed(this,
															1);
												}
												LinearLayout.LayoutParams lp_full = ((LinearLayout.LayoutParams) graph_bar
														.findViewById(
																R.id.filled_bar)
														.getLayoutParams());
												// A linear blend from the starting weight to the new
												// share on a 0 to 1000 scale, with progress clamped
												// to 0..1. Example: start 300 (30%), new share 0.5,
												// 125 ms into the 250 ms window gives 300 + (0.5 −
												// 0.3) × 1000 × 0.5 = 400, labelled 40%.
												lp_full.weight = start_weight
														+ ((option
																.getWeightedResult() - start_weight / 1000) * 1000)
														* Math.min(
																Math.max(
																		System.currentTimeMillis()
																				- start_time,
																		0)
																		/ (float) GRAPH_BAR_ANIMATE_TIME,
																1);
												graph_bar
														.findViewById(
																R.id.filled_bar)
														.setLayoutParams(
																lp_full);
												LinearLayout.LayoutParams lp_empty = ((LinearLayout.LayoutParams) graph_bar
														.findViewById(
																R.id.empty_bar)
														.getLayoutParams());
												// The filled and empty weights add up to 1000, so
												// the filled part's width is its share of the bar.
												lp_empty.weight = 1000
														- lp_full.weight;
												graph_bar
														.findViewById(
																R.id.empty_bar)
														.setLayoutParams(
																lp_empty);
												((TextView) graph_bar
														.findViewById(R.id.percentage))
														.setText(Math
																.round(100
																		* lp_full.weight
																		/ 1000)
																+ "%");
												graph_bar.invalidate();
											}
										} catch (NullPointerException e) {
										}
									}
								}, 400);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the touch and click handlers that the slice-by-option prompt put on result option
	 * rows, found by their "option_<id>" tags; rows that are not present are skipped.
	 */
	private void removeOptionListeners(Questionnaire questionnaire) {
		for (int q = 0; q < questionnaire.questions.length; q++) {
			for (int opt = 0; opt < questionnaire.questions[q].options.length; opt++) {
				if (main_activity
						.findViewById(R.id.container)
						.findViewWithTag(
								"option_" + questionnaire.questions[q].options[opt].id) != null) {
					main_activity.findViewById(R.id.container)
							.findViewWithTag(
									"option_"
											+ questionnaire.questions[q].options[opt].id)
							.setOnTouchListener(null);
					main_activity.findViewById(R.id.container)
							.findViewWithTag(
									"option_"
											+ questionnaire.questions[q].options[opt].id)
							.setOnClickListener(null);
				}
			}
		}
	}

	/**
	 * Returns the results to their unsliced form and rebuilds the footer. Extra slice bars are
	 * removed, options hidden by an option slice come back, and the scroll position is corrected
	 * for the height removed. The footer then gets one button per demographic type plus a
	 * slice-by-option button, or a placeholder when there are no demographics.
	 */
	public void showSliceFooter(final Questionnaire questionnaire) {
		removeOptionListeners(questionnaire);
		float extra_scroll_height = 0;
		boolean last_option_hidden = false;
		boolean view_changed = false;
		int scroll_bar_count = 0;
		// The undo steps are skipped when no results layout is in the window.
		if (findViewById(R.id.result_layout) != null) {
			for (int q = 0; q < questionnaire.questions.length; q++) {
				if (!questionnaire.questions[q].isHidden()
						&& !questionnaire.questions[q].isTextResponse()) {
					for (int opt = 0; opt < questionnaire.questions[q].options.length; opt++) {
						ViewGroup option_container = (ViewGroup) findViewById(R.id.container)
								.findViewWithTag("option_"
										+ questionnaire.questions[q].options[opt].id);
						if (option_container != null) {
							// An INVISIBLE row is one that an option slice hid with negative
							// bottom padding. That padding is added to the scroll correction when
							// the row sits high on screen, then reset, and the row is shown again.
							if (option_container.getVisibility() == View.INVISIBLE) {
								int[] location = new int[2];
								option_container.getLocationInWindow(location);
								// Rows whose window top is less than 0.6 times the display width
								// count toward the scroll correction.
								if (location[1] < getWindowManager()
										.getDefaultDisplay().getWidth() * 0.6F) {
									extra_scroll_height += option_container
											.getPaddingBottom();
								}
								option_container.setPadding(0, 0, 0, 0);
								option_container.setBackgroundColor(getResources()
										.getColor(R.color.background));
								option_container.setVisibility(View.VISIBLE);
								last_option_hidden = true;
							} else if (last_option_hidden) {
								option_container.setBackgroundColor(getResources()
										.getColor(R.color.background));
								last_option_hidden = false;
							}
							ViewGroup graph_bars = (ViewGroup) option_container
									.findViewById(R.id.graph_bars);
							int[] location = new int[2];
							findViewById(R.id.result_layout)
									.findViewWithTag(
											"option_"
													+ questionnaire.questions[q].options[opt].id)
									.getLocationInWindow(location);
							// Each bar beyond the first under such a row adds one bar height to
							// the correction.
							if (location[1] < getWindowManager()
									.getDefaultDisplay().getWidth() * 0.6F) {
								scroll_bar_count += graph_bars.getChildCount() - 1;
							}
							// Child 0 is the row's own result bar, and each later child is a slice
							// bar that gets removed, counting backward so the indexes stay valid.
							for (int i = graph_bars.getChildCount() - 1; i >= 1; i--) {
								graph_bars.removeViewAt(i);
								view_changed = true;
							}
							option_container.findViewById(R.id.option_panel)
									.setBackgroundDrawable(null);
						}
					}
				}
				// Once anything has been removed, this question's divider is hidden; because
				// view_changed is not reset per question, so are the dividers of all later
				// questions.
				if (view_changed) {
					findViewById(R.id.result_layout)
							.findViewWithTag(
									"question_" + questionnaire.questions[q].id)
							.findViewById(R.id.question_divider).setVisibility(
									View.INVISIBLE);
				}
			}
			// Hides the extra message, split placeholder and share row; the delayed task below
			// shows them again.
			if (view_changed) {
				setResultExtrasVisibility(false);
			}
		}
		// Scrolls up by the height removed. With 3 slice bars removed above the line, no hidden
		// row counted and a 40 px minimum bar height, the offset is −(40 × 3) = −120 px.
		if (scroll_bar_count > 0 || extra_scroll_height > 0) {
			findViewById(R.id.result_scroll).scrollBy(
					0,
					-(int) (getResources().getDimension(
							R.dimen.result_bar_min_height)
							* scroll_bar_count + extra_scroll_height));
		}
		// After 650 ms, the dividers and extras reappear and the option row backgrounds are
		// cleared.
		if (view_changed) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					setResultExtrasVisibility(true);
					for (int q = 0; q < questionnaire.questions.length; q++) {
						findViewById(R.id.result_layout)
								.findViewWithTag(
										"question_"
												+ current_questionnaire.questions[q].id)
								.findViewById(R.id.question_divider)
								.setVisibility(View.VISIBLE);
						for (int opt = 0; opt < questionnaire.questions[q].options.length; opt++) {
							ViewGroup option_container = (ViewGroup) findViewById(R.id.container)
									.findViewWithTag("option_"
											+ questionnaire.questions[q].options[opt].id);
							if (option_container != null) {
								option_container.setBackgroundDrawable(null);
							}
						}
					}
				}
			}, QUESTION_DIVIDER_HIDE_TIME);
		}
		// The footer now shows no slice, so a back press leaves the results normally.
		slice_shown = false;
		final ViewGroup slice_container = (ViewGroup) findViewById(R.id.container)
				.findViewById(R.id.slice_container);
		// Shared by each footer button and cancel button: shaded while pressed, with no background
		// once released.
		final SelectableTouchListener touch_listener = new SelectableTouchListener() {

			@Override
			protected void select(View v) {
				v.setBackgroundColor(v.getResources().getColor(
						R.color.background_selection_shade));
			}

			@Override
			protected void deselect(View v) {
				v.setBackgroundDrawable(null);
			}

		};
		slice_container.removeAllViews();
		// Demographic buttons exist only when the results carry demographic types. Showing them
		// sets demographic_slices_shown, which later enables the placeholder for results without
		// them.
		if (questionnaire.countDemographicTypes() > 0) {
			ViewGroup slices_layout = (ViewGroup) LayoutInflater
					.from(this)
					.inflate(R.layout.slices_layout, slice_container, true);

			for (int i = 0; i < questionnaire.countDemographicTypes(); i++) {
				final int demographic_type_index = i;
				// Dividers go between buttons, never before the first one.
				if (i != 0) {
					View divider = LayoutInflater
							.from(this)
							.inflate(
									R.layout.slice_divider,
									(ViewGroup) slices_layout
											.findViewById(R.id.slice_button_container),
									false);
					((ViewGroup) slices_layout
							.findViewById(R.id.slice_button_container))
							.addView(divider);
				}
				ViewGroup demo_button = (ViewGroup) LayoutInflater
						.from(this)
						.inflate(
								R.layout.slice_button,
								(ViewGroup) slices_layout
										.findViewById(R.id.slice_button_container),
								false);
				((TextView) demo_button.findViewById(R.id.slice_button_label))
						.setText(questionnaire.getDemographicType(i));
				((ViewGroup) slices_layout
						.findViewById(R.id.slice_button_container))
						.addView(demo_button);
				demo_button.setOnTouchListener(touch_listener);
				// Slicing by a demographic first pads the bottom of result_container by the space
				// the new bars need, then builds them on a later main-loop pass. Example: 6
				// options in all, 2 demographic names and a 40 px minimum bar height give 480 px
				// of padding, so the scroll view has room before bars are added and the scroll is
				// moved.
				demo_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Counts the options of every question, including hidden and free-text
						// ones, for the padding.
						int option_count = 0;
						for (int q = 0; q < current_questionnaire.questions.length; q++) {
							option_count += current_questionnaire.questions[q].options.length;
						}
						findViewById(R.id.result_container)
								.setPadding(
										0,
										0,
										0,
										(int) (getResources()
												.getDimension(
														R.dimen.result_bar_min_height)
												* option_count * current_questionnaire
													.countDemographicNames(demographic_type_index)));
						// Deferred to a later main-loop message, after the padding change has been
						// requested.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								slice_shown = true;
								slice_container.removeAllViews();
								ViewGroup slice_demographic_legend = (ViewGroup) LayoutInflater
										.from(main_activity)
										.inflate(
												R.layout.slice_demographic_legend,
												slice_container, true);
								((TextView) slice_demographic_legend
										.findViewById(R.id.slice_demographic_legend_description))
										.setText(getString(R.string.slice_description)
												.replace(
														"%@",
														questionnaire
																.getDemographicType(demographic_type_index)));
								slice_demographic_legend.findViewById(
										R.id.cancel_button).setOnTouchListener(
										touch_listener);
								slice_demographic_legend
										.findViewById(R.id.cancel_button)
										.setOnClickListener(
												new OnClickListener() {

													@Override
													public void onClick(View v) {
														showSliceFooter(current_questionnaire);
													}

												});
								// One legend entry per demographic name, colored like that name's
								// bars.
								for (int n = 0; n < current_questionnaire
										.countDemographicNames(demographic_type_index); n++) {
									View slice_legend_element = LayoutInflater
											.from(main_activity)
											.inflate(
													R.layout.slice_legend_element,
													slice_demographic_legend,
													false);
									((TextView) slice_legend_element
											.findViewById(R.id.slice_legend_description))
											.setText(current_questionnaire
													.getDemographicName(
															demographic_type_index,
															n));
									// Colors cycle through three entries, so the fourth name
									// reuses the first color.
									slice_legend_element
											.findViewById(R.id.slice_legend_color)
											.setBackgroundColor(getResources()
													.getColor(
															BAR_COLORS[n
																	% BAR_COLORS.length]));
									((ViewGroup) slice_demographic_legend
											.findViewById(R.id.slice_demographic_name_layout))
											.addView(slice_legend_element);
								}
								// Counts option rows whose top lies above the 0.6 × display width
								// line, for the scroll correction below.
								int scroll_option_count = 0;
								setResultExtrasVisibility(false);
								for (int q = 0; q < current_questionnaire.questions.length; q++) {
									findViewById(R.id.result_layout)
											.findViewWithTag(
													"question_"
															+ current_questionnaire.questions[q].id)
											.findViewById(
													R.id.question_divider)
											.setVisibility(View.INVISIBLE);
									if (current_questionnaire.questions[q]
											.isTextResponse()
											|| current_questionnaire.questions[q]
													.isHidden()) {
										continue;
									}
									for (int opt = 0; opt < current_questionnaire.questions[q].options.length; opt++) {
										ViewGroup graph_container = (ViewGroup) findViewById(R.id.result_layout)
												.findViewWithTag(
														"option_"
																+ current_questionnaire.questions[q].options[opt].id)
												.findViewById(R.id.graph_bars);
										// Each option gets one extra bar per demographic name,
										// showing that group's share: 0.35 becomes a 350/650
										// weight split and the label 35%.
										for (int n = 0; n < current_questionnaire
												.countDemographicNames(demographic_type_index); n++) {
											View graph_bar = LayoutInflater
													.from(main_activity)
													.inflate(
															R.layout.result_graph_bar,
															graph_container,
															false);
											graph_bar.findViewById(
													R.id.option_check)
													.setVisibility(View.INVISIBLE);
											((TextView) graph_bar
													.findViewById(R.id.percentage))
													.setText(Math
															.round(current_questionnaire.questions[q].options[opt]
																	.getDemographicResult(
																			demographic_type_index,
																			n) * 100)
															+ "%");
											((LinearLayout.LayoutParams) graph_bar
													.findViewById(
															R.id.filled_bar)
													.getLayoutParams()).weight = questionnaire.questions[q].options[opt]
													.getDemographicResult(
															demographic_type_index,
															n) * 1000;
											((LinearLayout.LayoutParams) graph_bar
													.findViewById(
															R.id.empty_bar)
													.getLayoutParams()).weight = (1 - questionnaire.questions[q].options[opt]
													.getDemographicResult(
															demographic_type_index,
															n)) * 1000;
											graph_bar
													.findViewById(R.id.filled_bar)
													.setBackgroundColor(
															getResources()
																	.getColor(
																			BAR_COLORS[n
																					% BAR_COLORS.length]));
											((TextView) graph_bar
													.findViewById(R.id.percentage))
													.setTextColor(getResources()
															.getColor(
																	PERCENT_COLORS[n
																			% BAR_COLORS.length]));
											// Shares above one half put the group name inside the
											// bar in white; smaller shares put it beside the bar
											// in the bar's color.
											if (questionnaire.questions[q].options[opt]
													.getDemographicResult(
															demographic_type_index,
															n) > 0.5) {
												((TextView) graph_bar
														.findViewById(R.id.bar_label_inner))
														.setTextColor(getResources()
																.getColor(
																		android.R.color.white));
												((TextView) graph_bar
														.findViewById(R.id.bar_label_inner))
														.setText(current_questionnaire
																.getDemographicName(
																		demographic_type_index,
																		n));
											} else {
												((TextView) graph_bar
														.findViewById(R.id.bar_label_outer))
														.setTextColor(getResources()
																.getColor(
																		BAR_COLORS[n
																				% BAR_COLORS.length]));
												((TextView) graph_bar
														.findViewById(R.id.bar_label_outer))
														.setText(current_questionnaire
																.getDemographicName(
																		demographic_type_index,
																		n));
											}
											graph_container.addView(graph_bar);
										}
										int[] location = new int[2];
										findViewById(R.id.result_layout)
												.findViewWithTag(
														"option_"
																+ current_questionnaire.questions[q].options[opt].id)
												.getLocationInWindow(location);
										if (location[1] < getWindowManager()
												.getDefaultDisplay().getWidth() * 0.6F) {
											scroll_option_count++;
										}
									}
								}
								// Moves the content down by one bar height per bar added above the
								// line, then removes the temporary padding.
								findViewById(R.id.result_scroll).scrollBy(0,
										(int) (getResources()
												.getDimension(
														R.dimen.result_bar_min_height)
												* scroll_option_count
												* current_questionnaire
														.countDemographicNames(demographic_type_index)));
								findViewById(R.id.result_container).setPadding(
										0, 0, 0, 0);
								// After 650 ms, the result extras and the question dividers hidden
								// above come back.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										setResultExtrasVisibility(true);
										for (int q = 0; q < current_questionnaire.questions.length; q++) {
											findViewById(R.id.result_layout)
													.findViewWithTag(
															"question_"
																	+ current_questionnaire.questions[q].id)
													.findViewById(
															R.id.question_divider)
													.setVisibility(
															View.VISIBLE);
										}
									}
								}, QUESTION_DIVIDER_HIDE_TIME);
							}

						});
					}

				});
			}

			{
				// A divider and the slice-by-option button close the row; the button's tag lets
				// refreshResultsDisplay find it and enable it.
				View divider = LayoutInflater
						.from(this)
						.inflate(
								R.layout.slice_divider,
								(ViewGroup) slices_layout
										.findViewById(R.id.slice_button_container),
								false);
				((ViewGroup) slices_layout
						.findViewById(R.id.slice_button_container))
						.addView(divider);
				ViewGroup slice_button = (ViewGroup) LayoutInflater
						.from(this)
						.inflate(
								R.layout.slice_button,
								(ViewGroup) slices_layout
										.findViewById(R.id.slice_button_container),
								false);
				slice_button.setTag("slice_option_button");
				((TextView) slice_button
						.findViewById(R.id.slice_button_label))
						.setText(getString(R.string.slice_by_option_label));
				// The label size that fits is stored per label text. Once stored, it is applied
				// directly and the shrinking pass below is skipped.
				if (getPreferences(Context.MODE_PRIVATE).getFloat(
						"saved_slice_label_size_"
								+ getString(R.string.slice_by_option_label),
						0) > 0) {
					((TextView) slice_button
							.findViewById(R.id.slice_button_label))
							.setTextSize(
									TypedValue.COMPLEX_UNIT_PX,
									getPreferences(Context.MODE_PRIVATE)
											.getFloat(
													"saved_slice_label_size_"
															+ getString(R.string.slice_by_option_label),
													0));
				} else {
					// Shrinks the label until it wraps into no more lines than it has words, the
					// allowed count being one plus the number of spaces, so a three-word label may
					// take three lines. Each pass, 50 ms apart, cuts the size by 1%, for example
					// from 40 px to 39.6 px; a line count of 0 means the label is not laid out
					// yet, and the pass just waits.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							TextView view = (TextView) slice_button
									.findViewById(R.id.slice_button_label);
							String content = (String) view.getText();
							float size = view.getTextSize();
							int lines = 1;
							for (int i = 0; i < content.length(); i++) {
								if (content.charAt(i) == ' ') {
									lines++;
								}
							}
							if (view.getLineCount() > lines
									|| view.getLineCount() == 0) {
								handler.postDelayed(this, 50);
								if (view.getLineCount() > lines) {
									view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
											0.99f * size);
									view.invalidate();
								}
							} else {
								// The first size that fits is saved, so later footers skip the
								// shrinking.
								main_activity
										.getPreferences(Context.MODE_PRIVATE)
										.edit()
										.putFloat(
												"saved_slice_label_size_"
														+ getString(R.string.slice_by_option_label),
												size).apply();
							}
						}
					}, 100);
				}
				((ViewGroup) slices_layout
						.findViewById(R.id.slice_button_container))
						.addView(slice_button);
				slice_button.setOnTouchListener(touch_listener);
				// Opens the slice-by-option prompt. Options with enough respondents get a tinted
				// panel and become tappable, and tapping one slices each other question by the
				// people who chose it.
				slice_button.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						slice_shown = true;
						slice_container.removeAllViews();
						ViewGroup slice_by_option_prompt = (ViewGroup) LayoutInflater
								.from(main_activity)
								.inflate(R.layout.slice_by_option_prompt,
										slice_container, true);
						slice_by_option_prompt.findViewById(R.id.cancel_button)
								.setOnTouchListener(touch_listener);
						slice_by_option_prompt.findViewById(R.id.cancel_button)
								.setOnClickListener(new OnClickListener() {
		
									@Override
									public void onClick(View v) {
										showSliceFooter(current_questionnaire);
									}
		
								});
						// Finds the tapped option by matching its row tag against "option_<id>"
						// for each option.
						OnClickListener slice_click_listener = new OnClickListener() {
		
							@Override
							public void onClick(View v) {
								String option_tag = (String) v.getTag();
								Option option = null;
								int option_count = 0;
								Question question = null;
								// The loop stops after the question holding the match, so
								// option_count covers that question and all before it; it sizes
								// the temporary padding.
								for (int q = 0; q < current_questionnaire.questions.length
										&& option == null; q++) {
									option_count += current_questionnaire.questions[q].options.length;
									for (int opt = 0; opt < current_questionnaire.questions[q].options.length; opt++) {
										if (("option_" + current_questionnaire.questions[q].options[opt].id)
												.equals(option_tag)) {
											option = current_questionnaire.questions[q].options[opt];
											question = current_questionnaire.questions[q];
											break;
										}
									}
								}
								final Option sliced_option = option;
								final int sliced_question_id = question.id;
								if (sliced_option != null) {
									// Pads the bottom first and builds the bars on a later pass,
									// as the demographic slice does.
									findViewById(R.id.result_container).setPadding(
											0,
											0,
											0,
											(int) (getResources().getDimension(
													R.dimen.result_bar_min_height)
													* option_count));
									new Handler().post(new Runnable() {
										@Override
										public void run() {
											slice_shown = true;
											slice_container.removeAllViews();
											ViewGroup slice_option_legend = (ViewGroup) LayoutInflater
													.from(main_activity)
													.inflate(
															R.layout.slice_option_legend,
															slice_container, true);
											((TextView) slice_option_legend
													.findViewById(R.id.slice_legend_description))
													.setText(getString(
															R.string.slice_option_description)
															.replace(
																	"%@",
																	sliced_option.text));
											slice_option_legend
													.findViewById(R.id.slice_legend_color)
													.setBackgroundColor(getResources()
															.getColor(
																	BAR_COLORS[0]));
											// Rows stop responding to taps while the option slice
											// is showing.
											removeOptionListeners(questionnaire);
											slice_option_legend.findViewById(
													R.id.cancel_button).setOnTouchListener(
													touch_listener);
											slice_option_legend
													.findViewById(R.id.cancel_button)
													.setOnClickListener(
															new OnClickListener() {
		
																@Override
																public void onClick(View v) {
																	showSliceFooter(current_questionnaire);
																}
		
															});
											int scroll_option_count = 0;
											float extra_scroll_height = 0;
											setResultExtrasVisibility(false);
											for (int q = 0; q < current_questionnaire.questions.length; q++) {
												findViewById(R.id.result_layout)
														.findViewWithTag(
																"question_"
																		+ current_questionnaire.questions[q].id)
														.findViewById(
																R.id.question_divider)
														.setVisibility(
																View.INVISIBLE);
												if (current_questionnaire.questions[q]
														.isTextResponse()
														|| current_questionnaire.questions[q]
																.isHidden()) {
													continue;
												}
												// Each option of the other questions gets one extra
												// bar showing its share among those who chose the
												// sliced option, all in the first bar color.
												if (current_questionnaire.questions[q].id != sliced_question_id) {
													for (int opt = 0; opt < current_questionnaire.questions[q].options.length; opt++) {
														ViewGroup graph_container = (ViewGroup) findViewById(R.id.result_layout)
																.findViewWithTag(
																		"option_"
																				+ current_questionnaire.questions[q].options[opt].id)
																.findViewById(
																		R.id.graph_bars);
														View graph_bar = LayoutInflater
																.from(main_activity)
																.inflate(
																		R.layout.result_graph_bar,
																		graph_container,
																		false);
														graph_bar.findViewById(
																R.id.option_check)
																.setVisibility(
																		View.INVISIBLE);
														((TextView) graph_bar
																.findViewById(R.id.percentage))
																.setText(Math
																		.round(current_questionnaire.questions[q].options[opt]
																				.getSliceResult(sliced_option) * 100)
																		+ "%");
														((LinearLayout.LayoutParams) graph_bar
																.findViewById(
																		R.id.filled_bar)
																.getLayoutParams()).weight = questionnaire.questions[q].options[opt]
																		.getSliceResult(sliced_option)
																* 1000;
														((LinearLayout.LayoutParams) graph_bar
																.findViewById(
																		R.id.empty_bar)
																.getLayoutParams()).weight = (1 - questionnaire.questions[q].options[opt]
																		.getSliceResult(sliced_option))
																* 1000;
														graph_bar
																.findViewById(
																		R.id.filled_bar)
																.setBackgroundColor(
																		getResources()
																				.getColor(
																						BAR_COLORS[0]));
														((TextView) graph_bar
																.findViewById(R.id.percentage))
																.setTextColor(getResources()
																		.getColor(
																				PERCENT_COLORS[0]));
														graph_container
																.addView(graph_bar);
														int[] location = new int[2];
														findViewById(R.id.result_layout)
																.findViewWithTag(
																		"option_"
																				+ current_questionnaire.questions[q].options[opt].id)
																.getLocationInWindow(
																		location);
														if (location[1] < getWindowManager()
																.getDefaultDisplay()
																.getWidth() * 0.6F) {
															scroll_option_count++;
														}
													}
												} else {
													// In the sliced question, the chosen option gets a
													// full 1000/0 bar labelled 100%, and its other
													// options are hidden.
													for (int opt = 0; opt < current_questionnaire.questions[q].options.length; opt++) {
														if (current_questionnaire.questions[q].options[opt] == sliced_option) {
															ViewGroup graph_container = (ViewGroup) findViewById(R.id.result_layout)
																	.findViewWithTag(
																			"option_"
																					+ current_questionnaire.questions[q].options[opt].id)
																	.findViewById(
																			R.id.graph_bars);
															View graph_bar = LayoutInflater
																	.from(main_activity)
																	.inflate(
																			R.layout.result_graph_bar,
																			graph_container,
																			false);
															graph_bar
																	.findViewById(
																			R.id.option_check)
																	.setVisibility(
																			View.INVISIBLE);
															((TextView) graph_bar
																	.findViewById(R.id.percentage))
																	.setText("100%");
															((LinearLayout.LayoutParams) graph_bar
																	.findViewById(
																			R.id.filled_bar)
																	.getLayoutParams()).weight = 1000;
															((LinearLayout.LayoutParams) graph_bar
																	.findViewById(
																			R.id.empty_bar)
																	.getLayoutParams()).weight = 0;
															graph_bar
																	.findViewById(
																			R.id.filled_bar)
																	.setBackgroundColor(
																			getResources()
																					.getColor(
																							BAR_COLORS[0]));
															((TextView) graph_bar
																	.findViewById(R.id.percentage))
																	.setTextColor(getResources()
																			.getColor(
																					PERCENT_COLORS[0]));
															graph_container
																	.addView(graph_bar);
														} else {
															// A hidden row is collapsed with bottom padding
															// equal to minus its height and made INVISIBLE;
															// showSliceFooter looks for INVISIBLE rows to undo
															// this. Its height counts toward the correction when
															// it sits above the line.
															View option_view = findViewById(R.id.result_layout)
																	.findViewWithTag(
																			"option_"
																					+ current_questionnaire.questions[q].options[opt].id);
															int[] location = new int[2];
															option_view
																	.getLocationInWindow(location);
															if (location[1] < getWindowManager()
																	.getDefaultDisplay()
																	.getWidth() * 0.6F) {
																extra_scroll_height += option_view
																		.getHeight();
															}
															option_view.setPadding(
																	0, 0, 0,
																	-option_view
																			.getHeight());
															option_view
																	.setVisibility(View.INVISIBLE);
														}
													}
												}
												// Clears the tint that the prompt gave the option
												// panels.
												for (int opt = 0; opt < current_questionnaire.questions[q].options.length; opt++) {
													main_activity
															.findViewById(R.id.container)
															.findViewWithTag(
																	"option_"
																			+ questionnaire.questions[q].options[opt].id)
															.findViewById(
																	R.id.option_panel)
															.setBackgroundDrawable(
																	null);
												}
											}
											// Scrolls down for bars added above the line and back
											// up for rows collapsed there. Two added bars at 40 px
											// with one collapsed 100 px row give 80 − 100 = −20
											// px.
											findViewById(R.id.result_scroll)
													.scrollBy(
															0,
															(int) (getResources()
																	.getDimension(
																			R.dimen.result_bar_min_height)
																	* scroll_option_count - extra_scroll_height));
											findViewById(R.id.result_container)
													.setPadding(0, 0, 0, 0);
											new Handler().postDelayed(
													new Runnable() {
														public void run() {
															setResultExtrasVisibility(true);
															for (int q = 0; q < current_questionnaire.questions.length; q++) {
																findViewById(R.id.result_layout)
																		.findViewWithTag(
																				"question_"
																						+ current_questionnaire.questions[q].id)
																		.findViewById(
																				R.id.question_divider)
																		.setVisibility(
																				View.VISIBLE);
															}
														}
													},
													QUESTION_DIVIDER_HIDE_TIME);
										}
		
									});
								}
							}
		
						};
		
						// Pressing an eligible row shades its panel, and releasing it restores the
						// prompt's tint.
						SelectableTouchListener slice_touch_listener = new SelectableTouchListener() {
		
							@Override
							protected void select(View v) {
								v.findViewById(R.id.option_panel).setBackgroundColor(
										v.getResources().getColor(
												R.color.slice_selection_background_tint));
							}
		
							@Override
							protected void deselect(View v) {
								v.findViewById(R.id.option_panel).setBackgroundColor(
										v.getResources().getColor(
												R.color.slice_selection_background));
							}
		
						};
		
						for (int q = 0; q < questionnaire.questions.length; q++) {
							for (int opt = 0; opt < questionnaire.questions[q].options.length; opt++) {
								View option_container = main_activity
										.findViewById(R.id.container)
										.findViewWithTag("option_"
												+ questionnaire.questions[q].options[opt].id);
								// Eligibility compares the estimated respondent count, weighted
								// share times total responses, against MIN_USERS_FOR_SLICE; other
								// rows stay plain and do not respond.
								if (questionnaire.questions[q].options[opt].getWeightedResult()
										* questionnaire.getTotalResponses() > MIN_USERS_FOR_SLICE) {
									option_container
											.setOnTouchListener(slice_touch_listener);
									option_container
											.setOnClickListener(slice_click_listener);
									option_container.findViewById(R.id.option_panel)
											.setBackgroundColor(
													getResources().getColor(
															R.color.slice_selection_background));
								}
							}
						}
					}
				});
				// The button is created disabled and greyed when no option can be sliced;
				// refreshResultsDisplay can enable it later.
				if (!questionnaire.hasOptionSlices()) {
					((TextView) slice_button
							.findViewById(R.id.slice_button_label))
							.setTextColor(getResources().getColor(
									R.color.slice_button_disabled));
					slice_button.setEnabled(false);
				}
			}

			// Records that demographic slicing was offered, which the placeholder below depends
			// on.
			getPreferences(Context.MODE_PRIVATE).edit().putBoolean("demographic_slices_shown", true)
					.apply();
			return;
		}
		// Without demographic types, a placeholder appears only if slices were offered before and
		// the questionnaire has responses. The "%d" in its text becomes demographic_slices_min, or
		// 25 when that is unset.
		if (getPreferences(Context.MODE_PRIVATE).getBoolean("demographic_slices_shown", false)
				&& questionnaire.getTotalResponses() > 0) {
			View slice_message = LayoutInflater.from(this).inflate(
					R.layout.slices_placeholder, slice_container, true);
			((TextView) slice_message.findViewById(R.id.placeholder_text))
					.setText(getString(R.string.slice_placeholder).replace("%d",
							"" + getPreferences(Context.MODE_PRIVATE).getInt("demographic_slices_min", 25)));
		}
	}

	/**
	 * Shows or hides the extra message, the split placeholder and the share row together, and only
	 * on the results screen. INVISIBLE rather than GONE keeps their space in the layout.
	 */
	public void setResultExtrasVisibility(boolean shown) {
		if (current_screen == Screen.RESULTS
				&& findViewById(R.id.result_layout) != null) {
			if (shown) {
				if (findViewById(R.id.result_layout)
						.findViewWithTag("extra_message") != null) {
					findViewById(R.id.result_layout)
							.findViewWithTag("extra_message").setVisibility(
									View.VISIBLE);
				}
				if (findViewById(R.id.result_layout)
						.findViewWithTag("split_placeholder") != null) {
					findViewById(R.id.result_layout)
							.findViewWithTag("split_placeholder").setVisibility(
									View.VISIBLE);
				}
				findViewById(R.id.share_layout).setVisibility(View.VISIBLE);
			} else {
				if (findViewById(R.id.result_layout)
						.findViewWithTag("extra_message") != null) {
					findViewById(R.id.result_layout)
							.findViewWithTag("extra_message").setVisibility(
									View.INVISIBLE);
				}
				if (findViewById(R.id.result_layout)
						.findViewWithTag("split_placeholder") != null) {
					findViewById(R.id.result_layout)
							.findViewWithTag("split_placeholder").setVisibility(
									View.INVISIBLE);
				}
				findViewById(R.id.share_layout).setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Shows a questionnaire's results. The layout is rebuilt when none is present or the
	 * questionnaire differs from current_questionnaire; otherwise only the screen state and the
	 * drawer are updated. Rows are tagged "question_<id>", "option_<id>" and "graph_bar_<id>" so
	 * that the slice and refresh code can find them.
	 */
	public void showResultsForQuestionnaire(final Questionnaire questionnaire) {
		current_screen = Screen.RESULTS;
		// A first display with zero responses makes the next refreshResultsDisplay rebuild the
		// layout.
		results_need_reload = questionnaire.getTotalResponses() == 0;
		ViewGroup container = ((ViewGroup) findViewById(R.id.container));

		if (container.findViewById(R.id.result_layout) == null
				|| questionnaire != current_questionnaire) {
			container.removeAllViews();
			View questionnaire_layout = LayoutInflater.from(this).inflate(
					R.layout.result_questionnaire, container, true);

			((TextView) questionnaire_layout
					.findViewById(R.id.questionnaire_text))
					.setText(questionnaire.title);

			// For an expired questionnaire the user did not answer, this shows the closed text and
			// a muted expired check.
			if (!questionnaire.alreadySubmitted()) {
				((TextView) questionnaire_layout
						.findViewById(R.id.thankyou_box))
						.setText(getString(R.string.responses_closed));
				((ImageView) questionnaire_layout
						.findViewById(R.id.questionnaire_check))
						.setImageResource(R.drawable.check_expired);
				((ImageView) questionnaire_layout
						.findViewById(R.id.questionnaire_check))
						.setColorFilter(getResources().getColor(R.color.unselected));
			}
			((TextView) questionnaire_layout
					.findViewById(R.id.total_respondent_count))
					.setText(NumberFormat.getNumberInstance().format(
							questionnaire.getTotalResponses())
							+ " ");
			for (int q = 0; q < questionnaire.questions.length; q++) {
				View question_layout = LayoutInflater.from(this).inflate(
						R.layout.result_question,
						(ViewGroup) questionnaire_layout
								.findViewById(R.id.question_container), false);
				question_layout.setTag("question_"
						+ questionnaire.questions[q].id);
				((TextView) question_layout.findViewById(R.id.question_text))
						.setText(questionnaire.questions[q].text);
				// Free-text questions show a fixed placeholder instead of bars.
				if (questionnaire.questions[q].isTextResponse()) {
					View placeholder = LayoutInflater
							.from(this)
							.inflate(
									R.layout.result_placeholder,
									(ViewGroup) question_layout
											.findViewById(R.id.question_container),
									false);
					((TextView) placeholder.findViewById(R.id.placeholder_text))
							.setText(R.string.result_placeholder_free_response);
					((ViewGroup) question_layout
							.findViewById(R.id.option_layout))
							.addView(placeholder);
				} else if (questionnaire.questions[q].isHidden()) {
					// Hidden questions show a placeholder that points below when there is an extra
					// message, and a plain hidden note otherwise.
					View placeholder = LayoutInflater.from(this).inflate(
							R.layout.result_placeholder,
							(ViewGroup) question_layout
									.findViewById(R.id.question_container),
							true);
					if (questionnaire.extra_message != null
							&& questionnaire.extra_message.length() > 0) {
						((TextView) placeholder
								.findViewById(R.id.placeholder_text))
								.setText(R.string.result_placeholder_see_below);
					} else {
						((TextView) placeholder
								.findViewById(R.id.placeholder_text))
								.setText(R.string.result_placeholder_hidden);
					}
					((ViewGroup) question_layout
							.findViewById(R.id.option_layout))
							.addView(placeholder);
				} else {
					for (int opt = 0; opt < questionnaire.questions[q].options.length; opt++) {
						View option_layout = LayoutInflater
								.from(this)
								.inflate(
										R.layout.result_option,
										(ViewGroup) question_layout
												.findViewById(R.id.question_container),
										false);
						option_layout.setTag("option_"
								+ questionnaire.questions[q].options[opt].id);
						((TextView) option_layout
								.findViewById(R.id.option_text))
								.setText(questionnaire.questions[q].options[opt].text);
						((ViewGroup) question_layout
								.findViewById(R.id.option_layout))
								.addView(option_layout);
						final View graph_bar = LayoutInflater
								.from(this)
								.inflate(
										R.layout.result_graph_bar,
										(ViewGroup) option_layout
												.findViewById(R.id.graph_bars),
										true);
						graph_bar.setTag("graph_bar_"
								+ questionnaire.questions[q].options[opt].id);
						// The check mark stays only on options the user chose.
						if (!questionnaire.questions[q].options[opt]
								.isSelected()) {
							option_layout.findViewById(R.id.option_check)
									.setVisibility(View.GONE);
						}
						// Bars animate from zero when the questionnaire is already the current
						// one, as right after a submit; when switching from another questionnaire,
						// they are drawn at their final widths at once. Example: a share of 0.42
						// ends at weights 420 and 580, with the label 42%.
						if (questionnaire == current_questionnaire) {
							final long start_time = System
									.currentTimeMillis()
									+ GRAPH_BAR_ANIMATE_DELAY;
							final Option option = questionnaire.questions[q].options[opt];
							final Handler handler = new Handler();
							((TextView) graph_bar
									.findViewById(R.id.percentage))
									.setText("0%");
							handler.postDelayed(new Runnable() {
								public void run() {
									try {
										if (System.currentTimeMillis() - start_time < GRAPH_BAR_ANIMATE_TIME) {
											handler.postDelayed(this, 1);
										}
										LinearLayout.LayoutParams lp_full = ((LinearLayout.LayoutParams) graph_bar
												.findViewById(
														R.id.filled_bar)
												.getLayoutParams());
										// Grows from 0 to share × 1000 over 250 ms after the 500
										// ms delay; halfway through, a 0.42 share is at 210.
										lp_full.weight = option
												.getWeightedResult()
												* 1000
												* Math.min(
														Math.max(
																System.currentTimeMillis()
																		- start_time,
																0)
																/ (float) GRAPH_BAR_ANIMATE_TIME,
														1);
										graph_bar.findViewById(
												R.id.filled_bar)
												.setLayoutParams(lp_full);
										LinearLayout.LayoutParams lp_empty = ((LinearLayout.LayoutParams) graph_bar
												.findViewById(
														R.id.empty_bar)
												.getLayoutParams());
										lp_empty.weight = 1000
												- lp_full.weight;
										graph_bar.findViewById(
												R.id.empty_bar)
												.setLayoutParams(lp_empty);
										((TextView) graph_bar
												.findViewById(R.id.percentage))
												.setText(Math
														.round(100
																* lp_full.weight
																/ 1000)
														+ "%");
										graph_bar.invalidate();
									} catch (NullPointerException e) {
									}
								}
							}, 400);
						} else {
							((LinearLayout.LayoutParams) graph_bar
									.findViewById(R.id.filled_bar)
									.getLayoutParams()).weight = questionnaire.questions[q].options[opt]
									.getWeightedResult() * 1000;
							((LinearLayout.LayoutParams) graph_bar
									.findViewById(R.id.empty_bar)
									.getLayoutParams()).weight = (1 - questionnaire.questions[q].options[opt]
									.getWeightedResult()) * 1000;
							((TextView) graph_bar
									.findViewById(R.id.percentage))
									.setText(Math
											.round(questionnaire.questions[q].options[opt]
													.getWeightedResult() * 100)
											+ "%");
						}
					}
				}
				// Placement of second-split-group questions depends on the split answer. After the
				// first option, they are appended after a placeholder; after the other option,
				// they go before the first-group questions, which get a placeholder above them.
				// Example: A, S, F1, F2, G1, G2, with S in neither group, ends as A, S, G1, G2,
				// placeholder, F1, F2.
				if (questionnaire.questions[q].isSecondSplitGroup() && q > 0
						&& questionnaire.getSplitQuestion() != null) {
					if (questionnaire.getSplitQuestion().options[0].isSelected()) {
						if (!questionnaire.questions[q - 1]
								.isSecondSplitGroup()) {
							addSplitPlaceholder(questionnaire_layout, -1);
						}
						((ViewGroup) questionnaire_layout
								.findViewById(R.id.question_container))
								.addView(question_layout);
					} else {
						// place_index starts at the first question in either split group, then
						// moves past the second-group questions already inserted right before this
						// one.
						int place_index = 0;
						while (place_index < questionnaire.questions.length
								&& !questionnaire.questions[place_index]
										.isFirstSplitGroup()
								&& !questionnaire.questions[place_index]
										.isSecondSplitGroup()) {
							place_index++;
						}
						for (int p = q - 1; p > place_index
								&& questionnaire.questions[p]
										.isSecondSplitGroup(); p--) {
							place_index++;
						}
						// The placeholder goes in once, when the first second-group question
						// follows a first-group one.
						if (questionnaire.questions[q - 1].isFirstSplitGroup()) {
							addSplitPlaceholder(questionnaire_layout,
									place_index);
						}
						((ViewGroup) questionnaire_layout
								.findViewById(R.id.question_container)).addView(
								question_layout, place_index);
					}
				} else {
					((ViewGroup) questionnaire_layout.findViewById(R.id.question_container))
							.addView(question_layout);
					// When the final question belongs to the first group and the split's second
					// option was chosen, the placeholder goes at the start of the split groups.
					if (q == questionnaire.questions.length - 1 && questionnaire.getSplitQuestion() != null
							 && questionnaire.questions[q].isFirstSplitGroup()
							 && questionnaire.getSplitQuestion().options[1].isSelected()){
						int place_index = 0;
						while (place_index < questionnaire.questions.length
								&& !questionnaire.questions[place_index]
										.isFirstSplitGroup()
								&& !questionnaire.questions[place_index]
										.isSecondSplitGroup()) {
							place_index++;
						}
						addSplitPlaceholder(questionnaire_layout, place_index);
					}
				}
			}
			// An extra message is appended as a question row with its option area removed; its
			// HTML is rendered with tappable links whose color changes while pressed.
			if (questionnaire.extra_message.length() > 0) {
				ViewGroup extra_message = (ViewGroup) LayoutInflater
						.from(this)
						.inflate(
								R.layout.result_question,
								(ViewGroup) questionnaire_layout
										.findViewById(R.id.question_container),
								false);
				extra_message.setTag("extra_message");
				extra_message.removeView(extra_message
						.findViewById(R.id.option_layout));
				((TextView) extra_message.findViewById(R.id.question_text))
						.setLinksClickable(true);
				((TextView) extra_message.findViewById(R.id.question_text))
						.setMovementMethod(LinkMovementMethod.getInstance());
				((TextView) extra_message.findViewById(R.id.question_text))
						.setLinkTextColor(new ColorStateList(new int[][] {
								{ android.R.attr.state_pressed },
								{ android.R.attr.state_enabled } }, new int[] {
								getResources().getColor(R.color.text),
								getResources().getColor(R.color.text_tint) }));
				((TextView) extra_message.findViewById(R.id.question_text))
						.setText(Html.fromHtml(questionnaire.extra_message));
				((ViewGroup) questionnaire_layout
						.findViewById(R.id.question_container))
						.addView(extra_message);
			}

			// Builds the slice footer for the new layout.
			showSliceFooter(questionnaire);
			// Share icons get a color filter while pressed, which is removed on release.
			final SelectableTouchListener share_touch_listener = new SelectableTouchListener() {

				@Override
				protected void select(View v) {
					((ImageView) v).setColorFilter(0x40000000);
				}

				@Override
				protected void deselect(View v) {
					((ImageView) v).setColorFilter(null);
				}

			};

			// SHARE_BUTTON_IDS and SHARE_MEDIA are parallel, so the button at index i shares
			// through the medium at the same index.
			for (int i = 0; i < SHARE_BUTTON_IDS.length; i++) {
				questionnaire_layout.findViewById(SHARE_BUTTON_IDS[i])
						.setOnTouchListener(share_touch_listener);
				questionnaire_layout.findViewById(SHARE_BUTTON_IDS[i])
						.setOnClickListener(
								new ShareListener(questionnaire, SHARE_MEDIA[i]));
			}
		}
		// Runs on every call, so showing the same results again still updates the drawer and
		// closes it.
		setQuestionnaireInDrawer(questionnaire);
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
	}

	/**
	 * Adds the note shown in place of the split branch the user did not take. A place_index of −1
	 * appends it, and any other value inserts it at that child index.
	 */
	private void addSplitPlaceholder(View questionnaire_layout, int place_index) {
		ViewGroup placeholder = (ViewGroup) LayoutInflater
				.from(this)
				.inflate(
						R.layout.result_question,
						(ViewGroup) questionnaire_layout
								.findViewById(R.id.question_container), false);
		placeholder.setTag("split_placeholder");
		placeholder.removeView(placeholder.findViewById(R.id.option_layout));
		((TextView) placeholder.findViewById(R.id.question_text))
				.setText(getText(R.string.result_placeholder_split));
		if (place_index == -1) {
			((ViewGroup) questionnaire_layout
					.findViewById(R.id.question_container))
					.addView(placeholder);
		} else {
			((ViewGroup) questionnaire_layout
					.findViewById(R.id.question_container))
					.addView(placeholder, place_index);
		}
	}

	/**
	 * Moves the drawer highlight. The previous questionnaire's row is enabled and untinted, then
	 * current_questionnaire changes and the new row is tinted and disabled, so tapping it again
	 * does nothing. Rows are found by their Questionnaire tag.
	 */
	private void setQuestionnaireInDrawer(Questionnaire questionnaire) {
		if (current_questionnaire != null
				&& mNavigationDrawerFragment.getView().findViewWithTag(
						current_questionnaire) != null) {
			mNavigationDrawerFragment.getView()
					.findViewWithTag(current_questionnaire)
					.setEnabled(true);
			((ImageView) mNavigationDrawerFragment.getView().findViewWithTag(
					current_questionnaire).findViewById(
					R.id.drawer_questionnaire_check)).setColorFilter(null);
		}
		current_questionnaire = questionnaire;
		if (current_questionnaire != null
				&& mNavigationDrawerFragment.getView().findViewWithTag(
						current_questionnaire) != null) {
			((ImageView) mNavigationDrawerFragment.getView().findViewWithTag(
					current_questionnaire).findViewById(
					R.id.drawer_questionnaire_check)).setColorFilter(getResources()
					.getColor(R.color.selection_tint));
			mNavigationDrawerFragment.getView()
					.findViewWithTag(current_questionnaire)
					.setEnabled(false);
		}
	}

	/**
	 * Nulls current_questionnaire first, so showQuestionnaire treats the call as a switch: it
	 * refetches results and rebuilds the question view. Without a current questionnaire, the
	 * container is emptied.
	 */
	public void showCurrentQuestionnaireFromOtherScreen() {
		if (current_questionnaire == null) {
			current_screen = Screen.NONE;
			((ViewGroup) findViewById(R.id.container)).removeAllViews();
		} else {
			Questionnaire previous_questionnaire = current_questionnaire;
			current_questionnaire = null;
			showQuestionnaire(previous_questionnaire);
		}
	}

	/**
	 * Opens a screen other than a questionnaire. Drawer rows for the live questionnaires are
	 * untinted and enabled, the section icon tagged with the screen is tinted, and either the
	 * about layout is inflated into the container or a new fragment replaces the container's
	 * content. current_questionnaire is kept, so back can return to it.
	 */
	public void showScreen(Screen screen) {
		destroyFragment();
		for (int i = 0; i < live_questionnaires.length; i++) {
			if (mNavigationDrawerFragment.getView().findViewWithTag(
					live_questionnaires[i]) != null) {
				((ImageView) mNavigationDrawerFragment
						.getView()
						.findViewWithTag(live_questionnaires[i])
						.findViewById(R.id.drawer_questionnaire_check))
						.setColorFilter(null);
				mNavigationDrawerFragment.getView()
						.findViewWithTag(live_questionnaires[i])
						.setEnabled(true);
			}
		}
		if (mNavigationDrawerFragment.getView().findViewWithTag(screen) != null) {
			((ImageView) mNavigationDrawerFragment.getView()
					.findViewWithTag(screen)
					.findViewById(R.id.section_image)).setColorFilter(getResources()
					.getColor(R.color.selection_tint));
		}
		if (screen == Screen.ABOUT) {
			View about = LayoutInflater.from(this).inflate(R.layout.about,
					((ViewGroup) findViewById(R.id.container)), true);
			SelectableTouchListener touch_listener = new SelectableTouchListener() {

				@Override
				public void select(View v) {
					v.setBackgroundColor(getResources().getColor(
							R.color.background_selection_shade));
				}

				@Override
				public void deselect(View v) {
					v.setBackgroundDrawable(null);
				}

			};
			about.findViewById(R.id.privacy_policy_button).setOnTouchListener(
					touch_listener);
			about.findViewById(R.id.blog_button).setOnTouchListener(
					touch_listener);

			about.findViewById(R.id.privacy_policy_button).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(getString(R.string.privacy_policy_link))));
						}

					});
			about.findViewById(R.id.blog_button).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(getString(R.string.blog_link))));
						}

					});
		} else if (screen == Screen.COMMENT) {
			current_fragment = new CommentFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.container, current_fragment).commit();
		} else if (screen == Screen.CATEGORIES) {
			current_fragment = new CategoryFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.container, current_fragment).commit();
		} else if (screen == Screen.SETTINGS) {
			current_fragment = new SettingsFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.container, current_fragment).commit();
		} else if (screen == Screen.ALL) {
			current_fragment = new PastResultsFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.container, current_fragment).commit();
		} else if (screen == Screen.RATINGS) {
			current_fragment = new RatingsFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.container, current_fragment).commit();
		}
		// Set last because destroyFragment at the top reset it to NONE.
		current_screen = screen;
	}

	/**
	 * When enabling, the label is first set to Submit or Next by the same rule as in
	 * showQuestionnaire. A change of state records the time and slides the button, in from below
	 * when enabled and out when disabled.
	 */
	private void setSubmitButtonEnabled(boolean enabled) {
		if (enabled) {
			if (current_question_index != current_questionnaire.questions.length - 1) {
				if (current_questionnaire.getSplitQuestion() != null
						&& current_questionnaire.getSplitQuestion().options[0]
								.isSelected()
						&& !current_questionnaire.questions[current_question_index + 1]
								.isFirstSplitGroup()) {
					((Button) findViewById(R.id.container).findViewById(
							R.id.submit_button))
							.setText(getString(R.string.submit_answers));
				} else {
					((Button) findViewById(R.id.container).findViewById(
							R.id.submit_button))
							.setText(getString(R.string.next_question));
				}
			} else {
				((Button) findViewById(R.id.container).findViewById(
						R.id.submit_button))
						.setText(getString(R.string.submit_answers));
			}
		}
		// No animation runs when the button already has the requested state.
		if (findViewById(R.id.container).findViewById(
				R.id.submit_button).isEnabled() != enabled) {
			last_submit_button_toggle_time = System.currentTimeMillis();
			findViewById(R.id.container).findViewById(
					R.id.submit_button).setEnabled(enabled);
			final float maximum_offset = getResources().getDimension(
					R.dimen.submit_button_height);
			final long start_time = System.currentTimeMillis();
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// A lookup that fails after the question layout is replaced throws
					// NullPointerException before the repost, which ends the chain.
					try {
						// Linear over 250 ms. With a 48 px offset, 125 ms after enabling the
						// button sits 24 px down; after the window it is set to exactly 0 or the
						// full offset.
						if (System.currentTimeMillis() < start_time
								+ SUBMIT_BUTTON_ANIMATE_TIME) {
							if (enabled) {
								findViewById(R.id.container)
										.findViewById(R.id.submit_button)
										.setTranslationY(Math.max(
												0,
												maximum_offset
														- maximum_offset
														* (System
																.currentTimeMillis() - start_time)
														/ SUBMIT_BUTTON_ANIMATE_TIME));
							} else {
								findViewById(R.id.container)
										.findViewById(R.id.submit_button)
										.setTranslationY(maximum_offset
												* (System.currentTimeMillis() - start_time)
												/ SUBMIT_BUTTON_ANIMATE_TIME);
							}
							handler.postDelayed(this, 1);
						} else {
							if (enabled) {
								findViewById(R.id.container)
										.findViewById(R.id.submit_button)
										.setTranslationY(0);
							} else {
								findViewById(R.id.container)
										.findViewById(R.id.submit_button)
										.setTranslationY(maximum_offset);
							}
						}
						findViewById(R.id.container).invalidate();
					} catch (NullPointerException e) {
					}
				}
			}, 1);
		}
	}

	/**
	 * Builds one row per option for a choice question; free-text questions get none here. Rows are
	 * added in option order, which the click handler relies on when it reaches sibling rows by
	 * index.
	 */
	private void loadOptionsForQuestion(final Question question_model,
			View question_view) {
		if (!question_model.isTextResponse()) {
			final ViewGroup first_options = ((ViewGroup) question_view
					.findViewById(R.id.option_layout));
			for (int i = 0; i < question_model.options.length; i++) {
				final View option_view = LayoutInflater.from(this).inflate(
						R.layout.option, first_options, false);
				((TextView) option_view.findViewById(R.id.option_text))
						.setText(question_model.options[i].text);
				final Option option_model = question_model.options[i];
				// The row's tag is its Option model.
				option_view.setTag(option_model);
				first_options.addView(option_view);
				// Options already chosen, as when returning to an answered question, show the
				// tinted check straight away.
				if (option_model.isSelected()) {
					((ImageView) option_view.findViewById(R.id.option_check))
							.setImageResource(R.drawable.check);
					((ImageView) option_view.findViewById(R.id.option_check))
							.setColorFilter(option_view.getResources()
									.getColor(R.color.selection_tint));
				}
				option_view
						.setOnTouchListener(new SelectableTouchListener() {
							@Override
							protected void select(View v) {
								// Locked options ignore touch shading and taps.
								if (!option_model.isLocked()) {
									option_view
											.setBackgroundColor(v
													.getResources()
													.getColor(
															R.color.background_selection_shade));
								}
							}

							@Override
							protected void deselect(View v) {
								if (!option_model.isLocked()) {
									if (!option_model.isSelected()) {
										((ImageView) v
												.findViewById(R.id.option_check))
												.setColorFilter(v
														.getResources()
														.getColor(
																R.color.unselected));
									}
									option_view.setBackgroundDrawable(null);
								}
							}

						});
				option_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!option_model.isLocked()) {
							// When clickOption returns true, the tapped row gets the tinted check.
							// Then each option not selected afterwards gets the empty check, so a
							// switch of choice clears the old mark.
							if (question_model.clickOption(option_model)) {
								((ImageView) v
										.findViewById(R.id.option_check))
										.setImageResource(R.drawable.check);
								((ImageView) v
										.findViewById(R.id.option_check))
										.setColorFilter(v.getResources()
												.getColor(
														R.color.selection_tint));
							}
							for (int opt = 0; opt < question_model.options.length; opt++) {
								if (!question_model.options[opt]
										.isSelected()) {
									((ImageView) ((ViewGroup) v
											.getParent()).getChildAt(opt)
											.findViewById(
													R.id.option_check))
											.setImageResource(R.drawable.check_unselected);
									((ImageView) ((ViewGroup) v
											.getParent()).getChildAt(opt)
											.findViewById(
													R.id.option_check))
											.setColorFilter(v
													.getResources()
													.getColor(
															R.color.unselected));
								}
							}
							// Re-evaluated after each tap, which may slide the submit button in or
							// out.
							setSubmitButtonEnabled(question_model
									.hasValidAnswer());
						}
					}

				});
			}
		}
	}

	public void commitAnswerForQuestion() {
		// Taps within 375 ms of the button toggling, while it is still sliding, are ignored.
		if (last_submit_button_toggle_time
				+ SUBMIT_BUTTON_ANIMATE_TIME * 1.5f > System
					.currentTimeMillis()) {
			return;
		}
		// Free-text answers are copied from the field before committing.
		if (current_questionnaire.questions[current_question_index]
				.isTextResponse()) {
			current_questionnaire.questions[current_question_index].free_response_answer = ((EditText) findViewById(R.id.freetext))
					.getText().toString();
			InputMethodManager input_manager = (InputMethodManager) getMainActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// An untouched free-text field leaves nothing focused, and no keyboard to hide.
			if (getMainActivity().getCurrentFocus() != null) {
			input_manager
					.hideSoftInputFromWindow(getMainActivity().getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		// Nothing moves on when commitAnswer returns false.
		if (current_questionnaire.questions[current_question_index]
				.commitAnswer()) {
			if (current_question_index != current_questionnaire.questions.length - 1) {
				// Moves to another question unless the split question's first option was chosen
				// and the next question is outside the first group; the questionnaire is then
				// submitted. Example: with A, S, F1, F2, G1 and the first option, F2 is followed
				// by G1, so committing F2 submits.
				if (current_questionnaire.getSplitQuestion() == null
						|| !current_questionnaire.getSplitQuestion().options[0]
								.isSelected()
						|| current_questionnaire.questions[current_question_index + 1]
								.isFirstSplitGroup()) {
					// After the split question's second option, the first-group questions are
					// skipped: from S in A, S, F1, F2, G1, the index goes to 4, G1. If the skipped
					// questions run to the end, the questionnaire is submitted.
					if (current_questionnaire.questions[current_question_index]
							.getType() == Question.Type.SPLIT
							&& current_questionnaire.questions[current_question_index].options[1]
									.isSelected()) {
						current_question_index++;
						while (current_question_index < current_questionnaire.questions.length
								&& current_questionnaire.questions[current_question_index]
										.isFirstSplitGroup()) {
							current_question_index++;
						}
						if (current_question_index >= current_questionnaire.questions.length) {
							submitQuestionnaire();
							return;
						}
					} else {
						current_question_index++;
					}
					// The next question's view is built before the old one is removed, then
					// swapped in.
					View question;
					if (current_questionnaire.questions[current_question_index]
							.isTextResponse()) {
						question = LayoutInflater
								.from(this)
								.inflate(
										R.layout.question_freetext,
										(ViewGroup) findViewById(R.id.question_container),
										false);
						((EditText) question.findViewById(R.id.freetext))
								.setOnTouchListener(new OnTouchListener() {

									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										if (event.getActionMasked() == MotionEvent.ACTION_UP
												|| event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
											final long start_time = System
													.currentTimeMillis();
											final Handler handler = new Handler();
											handler.postDelayed(new Runnable() {
												public void run() {
													findViewById(
															R.id.question_freetext_scroll)
															.scrollBy(0, 25);
													if (System
															.currentTimeMillis()
															- start_time < 2000) {
														handler.postDelayed(
																this, 5);
													}
												}
											}, 100);
										}
										return false;
									}

								});
					} else {
						question = LayoutInflater.from(this).inflate(
								R.layout.question,
								(ViewGroup) findViewById(R.id.question_container),
								false);
					}
					((TextView) question.findViewById(R.id.question_text))
							.setText(current_questionnaire.questions[current_question_index].text);
					loadOptionsForQuestion(
							current_questionnaire.questions[current_question_index],
							question);
					((ViewGroup) findViewById(R.id.question_container))
							.removeAllViews();
					((ViewGroup) findViewById(R.id.question_container))
							.addView(question);
					setSubmitButtonEnabled(current_questionnaire.questions[current_question_index]
							.hasValidAnswer());
				} else {
					submitQuestionnaire();
				}
			} else {
				submitQuestionnaire();
			}
		}
	}

	/**
	 * Sends the answers for current_questionnaire: each selected option as a question_id and
	 * option_id pair, each free-text answer longer than one character, and the stored email and
	 * zip. A good reply is cached, marks the questionnaire submitted and opens its results. An
	 * error reply or failed request unlocks the question's options and re-enables the button.
	 */
	public void submitQuestionnaire() {
		// Disables and hides the button while the request is pending.
		setSubmitButtonEnabled(false);
		Map<String, String> params = new HashMap<String, String>();
		JSONArray answer_json = new JSONArray();
		JSONArray text_json = new JSONArray();
		for (int q = 0; q < current_questionnaire.questions.length; q++) {
			if (current_questionnaire.questions[q].getType() == Question.Type.FREETEXT) {
				// A one-character answer such as "a" is left out, as an empty one is.
				if (current_questionnaire.questions[q].free_response_answer != null
						&& current_questionnaire.questions[q].free_response_answer
								.length() > 1) {
					try {
						JSONObject free_answer = new JSONObject();
						free_answer.put("question_id",
								current_questionnaire.questions[q].id);
						free_answer
								.put("response",
										current_questionnaire.questions[q].free_response_answer);
						text_json.put(free_answer);
					} catch (JSONException e) {
					}
				}
			} else {
				try {
					for (int i = 0; i < current_questionnaire.questions[q].options.length; i++) {
						if (current_questionnaire.questions[q].options[i]
								.isSelected()) {
							JSONObject answer = new JSONObject();
							answer.put("question_id",
									current_questionnaire.questions[q].id);
							answer.put("option_id",
									current_questionnaire.questions[q].options[i].id);
							answer_json.put(answer);
						}
					}
				} catch (JSONException e) {
				}
			}
		}

		// The answer lists travel as JSON strings inside form fields.
		params.put("questionnaire_id", "" + current_questionnaire.id);
		params.put("answers", answer_json.toString());
		params.put("text_responses", text_json.toString());
		params.put("email_id",
				getPreferences(Context.MODE_PRIVATE).getString("email_address", ""));
		params.put("zipcode",
				getPreferences(Context.MODE_PRIVATE).getString("zip_code", ""));
		// Captured now because the user may open another questionnaire before the reply arrives.
		final Question last_question = current_questionnaire.questions[current_question_index];
		final Questionnaire submitted_questionnaire = current_questionnaire;

		postRequest(this, "questionnaire", "submit", params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// An empty body, an error object, or results that setResults rejects all
						// count as a failure.
						if (response.length() == 0
								|| response.startsWith("{\"error\":")
								|| !submitted_questionnaire.setResults(response)) {
							last_question.unlockOptions();
							// The button is re-enabled only if the same questionnaire is still
							// open.
							if (current_questionnaire == submitted_questionnaire) {
								setSubmitButtonEnabled(true);
							}
							MainActivity.showToast(main_activity,
									R.string.error_internal);
						} else {
							// Cached under questionnaire_<id>_results.
							MainActivity
									.getMainActivity()
									.getPreferences(Context.MODE_PRIVATE)
									.edit()
									.putString(
											"questionnaire_"
													+ submitted_questionnaire.id
													+ "_results", response)
									.apply();
							submitted_questionnaire.markAsSubmitted();
							// The questionnaire's drawer row gets a check mark.
							if (submitted_questionnaire != null
									&& mNavigationDrawerFragment.getView().findViewWithTag(
											submitted_questionnaire) != null) {
								((ImageView) mNavigationDrawerFragment
										.getView()
										.findViewWithTag(submitted_questionnaire)
										.findViewById(
												R.id.drawer_questionnaire_check))
										.setImageResource(R.drawable.check);
							}
							// If the user stayed, submitted_questionnaire is still current, so the
							// bars animate from zero; otherwise the results replace whatever is
							// shown.
							showResultsForQuestionnaire(submitted_questionnaire);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Re-enables the question's options, so the user can change them and send
						// again.
						last_question.unlockOptions();
						if (main_activity != null) {
							if (current_questionnaire == submitted_questionnaire) {
								setSubmitButtonEnabled(true);
							}
							MainActivity.showToast(main_activity,
									R.string.error_internal);
						}
					}

				});
	}

	/**
	 * Fetches the live list. last_time is the newest schedule_time seen so far, or 0, and entries
	 * that arrive without a questions array are filled from the per-questionnaire cache by
	 * createQuestionnaireListFromJSON. A stored referrer is sent until a fetch that carried it
	 * parses successfully.
	 */
	public void refreshQuestionnaireList() {
		if (isNetworkConnected(this)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("last_time",
					"" + getPreferences(Context.MODE_PRIVATE).getLong("max_questionnaire_time", 0));
			if (main_activity.getPreferences(Context.MODE_PRIVATE).getString("referrer", "").length() > 0
					&& !main_activity.getPreferences(Context.MODE_PRIVATE).getBoolean(
							"referrer_sent", false)) {
				params.put("referrer",
						main_activity.getPreferences(Context.MODE_PRIVATE).getString("referrer", ""));
			}
			postRequest(this, "questionnaire", "fetch_live", params,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// Empty bodies and error objects are ignored without a message.
							if (response.length() == 0
									|| response.startsWith("{\"error\":")) {
								return;
							}
							// The raw reply is cached only when it parsed, so openToQuestionnaire
							// restores a copy that parsed before.
							if (main_activity
									.createQuestionnaireListFromJSON(response)) {
								main_activity.getPreferences(Context.MODE_PRIVATE)
										.edit()
										.putString("questionnaire_list_json",
												response).apply();
								// params is the same map postRequest filled, so the referrer key
								// is still there if it was sent.
								if (params.containsKey("referrer")) {
									main_activity.getPreferences(Context.MODE_PRIVATE).edit()
											.putBoolean("referrer_sent", true)
											.apply();
								}
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							MainActivity.showToast(main_activity,
									R.string.error_internal);
						}

					});
		} else {
			showToast(this, R.string.error_no_network);
		}
	}

	/**
	 * Marks each questionnaire whose id appears as a questionnaire_id in the JSON array, ignoring
	 * unknown ids. Returns false on malformed JSON, though entries before the bad one are already
	 * marked.
	 */
	public static boolean markAlreadySubmittedFromJSON(
			Questionnaire[] questionnaires, String json_string) {
		try {
			JSONArray answered = new JSONArray(json_string);

			for (int i = 0; i < answered.length(); i++) {
				int questionnaire_id = answered.getJSONObject(i).getInt(
						"questionnaire_id");
				for (int q = 0; q < questionnaires.length; q++) {
					if (questionnaires[q].id == questionnaire_id) {
						questionnaires[q].markAsSubmitted();
					}
				}

			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Rebuilds live_questionnaires and the drawer from a JSON array of questionnaires whose last
	 * element may instead carry a live ratings event. Instances already held are kept by id, so
	 * their answers and results survive, and new ones get their questions from the entry or the
	 * cache. Returns true once the list is built; on a JSON error, or when questions are missing
	 * or rejected, the old list is restored and false returned.
	 */
	public boolean createQuestionnaireListFromJSON(String json_string) {
		Questionnaire[] old_questionnaires = live_questionnaires;
		try {
			JSONArray questionnaires = new JSONArray(json_string);
			// A trailing element with a "live" object describes a ratings event. Its fields go
			// into RatingsFragment's static fields, and it is not counted as a questionnaire.
			if (questionnaires.length() > 0
					&& questionnaires.getJSONObject(questionnaires.length() - 1)
							.has("live")) {
				JSONObject live = questionnaires.getJSONObject(
						questionnaires.length() - 1).getJSONObject("live");

				RatingsFragment.event_id = live.getInt("event_id");
				RatingsFragment.initial_votes = live.getInt("connected_users");
				RatingsFragment.app_name = live.getString("app_name");
				RatingsFragment.up_label = live.getString("up_label");
				RatingsFragment.down_label = live.getString("down_label");
				// Durations arrive in seconds and are stored in milliseconds, so 15 becomes 15000.
				RatingsFragment.vote_persistence = live.getLong("vote_persistence") * 1000;
				RatingsFragment.vote_interval = live.getLong("vote_collection_interval") * 1000;
				RatingsFragment.event_name = live.getString("event_name");
				RatingsFragment.event_description = live.getString("event_description");
				// Any state other than published or paused, compared without case, counts as live.
				if (live.getString("event_state").equalsIgnoreCase("published")) {
					RatingsFragment.state = RatingsFragment.EventState.PUBLISHED;
				} else if (live.getString("event_state").equalsIgnoreCase("paused")) {
					RatingsFragment.state = RatingsFragment.EventState.PAUSED;
				} else {
					RatingsFragment.state = RatingsFragment.EventState.LIVE;
				}

				JSONArray comments = live.getJSONArray("comments");
				JSONArray questions = live.getJSONArray("questions");

				// Comments and questions are keyed by send_time in sorted maps; of two entries
				// with the same send_time, only the later one is kept.
				RatingsFragment.existing_comments = new TreeMap<Long, String>();
				RatingsFragment.existing_questions = new TreeMap<Long, RatingsQuestion>();
				for (int c = 0; c < comments.length(); c++) {
					RatingsFragment.existing_comments.put(comments
							.getJSONObject(c).getLong("send_time"), comments
							.getJSONObject(c).getString("comment"));
				}
				for (int q = 0; q < questions.length(); q++) {
					JSONObject question_json = questions.getJSONObject(q);
					RatingsFragment.existing_questions.put(questions
							.getJSONObject(q).getLong("send_time"),
							new RatingsQuestion(question_json
									.getInt("question_id"), question_json
									.getString("question_text"), question_json
									.getString("a_label"), question_json
									.getString("b_label"), (float) question_json
									.getDouble("a_total"),
									(float) question_json.getDouble("b_total")));
				}

				// During onboarding the event is stored, but the screen does not switch.
				if (current_screen != Screen.ONBOARDING) {
					ratings_event_live = true;
					showScreen(Screen.RATINGS);
				}

				live_questionnaires = new Questionnaire[questionnaires.length() - 1];
			} else {
				ratings_event_live = false;
				live_questionnaires = new Questionnaire[questionnaires.length()];
			}
			LinearLayout questionnaires_layout = (LinearLayout) mNavigationDrawerFragment
					.getView().findViewById(R.id.drawer_questionnaires_layout);
			questionnaires_layout.removeAllViews();
			// saved_questionnaire_list is a comma-separated id list such as "3,5,", which splits
			// into 3 and 5. Splitting an empty string gives one empty element, which the length
			// check skips.
			String[] saved_questionnaire_list = getPreferences(Context.MODE_PRIVATE).getString(
					"saved_questionnaire_list", "").split(",");
			SparseIntArray saved_questionnaires = new SparseIntArray();
			for (int s = 0; s < saved_questionnaire_list.length
					&& saved_questionnaire_list[0].length() > 0; s++) {
				saved_questionnaires.put(Integer
						.parseInt(saved_questionnaire_list[s]), 1);
			}
			// Each new instance is replaced by the old one with the same id, or by
			// current_questionnaire when the ids match, so the drawer and the question view keep
			// using the same objects.
			for (int i = 0; i < live_questionnaires.length; i++) {
				JSONObject q_json = questionnaires.getJSONObject(i);
				live_questionnaires[i] = new Questionnaire(
						q_json.getInt("questionnaire_id"),
						q_json.getString("questionnaire_text"),
						q_json.getInt("category_id"),
						q_json.getLong("schedule_time"));
				boolean already_loaded = false;
				for (int q = 0; q < old_questionnaires.length; q++) {
					if (live_questionnaires[i].id == old_questionnaires[q].id) {
						live_questionnaires[i] = old_questionnaires[q];
						already_loaded = true;
					}
					if (current_questionnaire != null
							&& (live_questionnaires[i].id == current_questionnaire.id)) {
						live_questionnaires[i] = current_questionnaire;
					}
				}
				// A new questionnaire takes its questions from the entry, caching them as
				// questionnaire_<id> and raising max_questionnaire_time, or else from that cache.
				// If the entry's questions are rejected or neither source exists,
				// max_questionnaire_time is reset to 0 and a new fetch, which sends that 0, starts
				// right away.
				if (!already_loaded) {
					if (q_json.has("questions")) {
						if (!live_questionnaires[i].setQuestions(q_json
								.getJSONArray("questions").toString())) {
							getPreferences(Context.MODE_PRIVATE).edit().putLong(
									"max_questionnaire_time", 0).apply();
							live_questionnaires = old_questionnaires;
							refreshQuestionnaireList();
							return false;
						}
						getPreferences(Context.MODE_PRIVATE).edit().putString(
								"questionnaire_" + live_questionnaires[i].id,
								q_json.getJSONArray("questions").toString())
								.apply();
						if (q_json.getLong("schedule_time") > getPreferences(Context.MODE_PRIVATE)
								.getLong("max_questionnaire_time", 0)) {
							getPreferences(Context.MODE_PRIVATE).edit().putLong(
									"max_questionnaire_time",
									q_json.getLong("schedule_time")).apply();
						}
					} else {
						if (getPreferences(Context.MODE_PRIVATE).getString(
								"questionnaire_" + live_questionnaires[i].id,
								"").length() > 0) {
							live_questionnaires[i].setQuestions(getPreferences(
									Context.MODE_PRIVATE)
									.getString(
											"questionnaire_"
													+ live_questionnaires[i].id,
											""));
						} else {
							getPreferences(Context.MODE_PRIVATE).edit().putLong(
									"max_questionnaire_time", 0).apply();
							live_questionnaires = old_questionnaires;
							refreshQuestionnaireList();
							return false;
						}
					}
				}
				// Each drawer row is tagged with its Questionnaire, which setQuestionnaireInDrawer
				// and showScreen use to find it. The subtitle is the cached category name or, when
				// none is stored, the questionnaire's age.
				View v = LayoutInflater.from(this).inflate(
						R.layout.drawer_questionnaire_element,
						questionnaires_layout, false);
				v.setTag(live_questionnaires[i]);
				if (live_questionnaires[i].alreadySubmitted()) {
					((ImageView) v.findViewById(R.id.drawer_questionnaire_check))
							.setImageResource(R.drawable.check);
				}
				((TextView) v.findViewById(R.id.drawer_questionnaire_title))
						.setText(live_questionnaires[i].title);
				String category_name = getPreferences(Context.MODE_PRIVATE).getString(
						"category_" + live_questionnaires[i].category_id, "");
				if (category_name.length() > 0) {
					((TextView) v
							.findViewById(R.id.drawer_questionnaire_category))
							.setText(" " + category_name);
				} else {
					((TextView) v.findViewById(R.id.drawer_questionnaire_desc))
							.setText(live_questionnaires[i].getTimeAgo());
				}
				questionnaires_layout.addView(v);
				v.setOnTouchListener(new SelectableTouchListener() {

					@Override
					protected void select(View v) {
						v.setBackgroundColor(v.getResources().getColor(
								R.color.drawer_background_selected));
						((ImageView) v.findViewById(R.id.drawer_questionnaire_check))
								.setColorFilter(v.getResources().getColor(
										R.color.selection_tint));
					}

					@Override
					protected void deselect(View v) {
						v.setBackgroundColor(v.getResources().getColor(
								R.color.drawer_background));
						((ImageView) v.findViewById(R.id.drawer_questionnaire_check))
								.setColorFilter(null);
					}

				});
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// From a screen other than a questionnaire or its results, the fragment
						// and container are cleared and current_questionnaire is nulled, so
						// showQuestionnaire builds the view from scratch.
						if (current_screen != Screen.RESULTS
								&& current_screen != Screen.QUESTIONNAIRE) {
							destroyFragment();
							current_questionnaire = null;
							current_screen = Screen.NONE;
							((ViewGroup) findViewById(R.id.container))
									.removeAllViews();
						}
						showQuestionnaire((Questionnaire) (v.getTag()));
					}

				});
				// Live ids are merged into the saved set. SparseIntArray keys iterate in ascending
				// order, so the stored list is sorted, for example "3,5,9,".
				saved_questionnaires.put(live_questionnaires[i].id, 1);
			}
			String saved_questionnaire_string = "";
			for (int s = 0; s < saved_questionnaires.size(); s++) {
				saved_questionnaire_string += ""
						+ saved_questionnaires.keyAt(s) + ",";
			}
			getPreferences(Context.MODE_PRIVATE).edit()
					.putString("saved_questionnaire_list",
							saved_questionnaire_string).apply();
			View show_all = mNavigationDrawerFragment.getView().findViewById(
					R.id.drawer_show_all);
			show_all.setOnTouchListener(new SelectableTouchListener() {

				@Override
				protected void select(View v) {
					v.setBackgroundColor(v.getResources().getColor(R.color.drawer_background_selected));
					((TextView) v.findViewById(R.id.show_all_questionnaires)).setTextColor(v.getResources().getColor(
							R.color.selection_tint));
				}

				@Override
				protected void deselect(View v) {
					v.setBackgroundColor(v.getResources().getColor(R.color.drawer_background));
					((TextView) v.findViewById(R.id.show_all_questionnaires)).setTextColor(v.getResources().getColor(
							R.color.text_section_title));
				}

			});
			show_all.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getMainActivity().findViewById(R.id.drawer_layout) != null) {
						((DrawerLayout) getMainActivity().findViewById(R.id.drawer_layout))
								.closeDrawers();
					}
					MainActivity.this.showScreen(Screen.ALL);
				}

			});
			// Unless onboarding is showing or a ratings event is live, a questionnaire is opened:
			// the newest when it changed, otherwise the current one, or the first when none is
			// current.
			if (current_screen != Screen.ONBOARDING && !ratings_event_live) {
				if (live_questionnaires.length > 0 && old_questionnaires.length > 0
						&& old_questionnaires[0].id != live_questionnaires[0].id) {
					showQuestionnaire(live_questionnaires[0]);
	
				} else if (current_questionnaire != null) {
					showQuestionnaire(current_questionnaire);
	
				} else if (live_questionnaires.length > 0) {
					showQuestionnaire(live_questionnaires[0]);
				}
			}
			return true;
		} catch (JSONException e) {
			// Restores the previous list.
			live_questionnaires = old_questionnaires;
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The last toast shown, cancelled when the next one is requested.
	 */
	private static Toast current_toast = null;

	public static void showToast(final Context context,
			final int message_resource) {
		showToast(context, message_resource, -1);
	}

	/**
	 * Shows a string resource as a short toast on the main thread, from any thread. A
	 * vertical_gravity of −1 keeps the default position, and other values are combined with
	 * horizontal centering. Messages longer than 30 characters use the long duration.
	 */
	public static void showToast(final Context context,
			final int message_resource, final int vertical_gravity) {
		if (current_toast != null) {
			current_toast.cancel();
		}
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (context != null) {
					Toast toast = Toast.makeText(context, message_resource,
							Toast.LENGTH_SHORT);
					if (vertical_gravity != -1) {
						toast.setGravity(Gravity.CENTER_HORIZONTAL
								| vertical_gravity, 0, 0);
					}
					if (context.getString(message_resource).length() > 30) {
						toast.setDuration(Toast.LENGTH_LONG);
					}
					toast.show();
					current_toast = toast;
				}
			}
		});
	}

	/**
	 * Reports connected when no connectivity service is available or when there is an active
	 * network; an active network does not prove the server is reachable.
	 */
	public static boolean isNetworkConnected(Context context) {
		return Context.CONNECTIVITY_SERVICE == null
				|| context.getSystemService(Context.CONNECTIVITY_SERVICE) == null
				|| ((ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE))
						.getActiveNetworkInfo() != null;
	}

	/**
	 * Null before onCreate and after onDestroy.
	 */
	public static MainActivity getMainActivity() {
		return main_activity;
	}

	/**
	 * Sends a form-encoded POST to the base address plus "<service_type>/<service_name>", the base
	 * coming from the webservice_address system property or a built-in default. The reply goes to
	 * on_response, while failures and throttled calls go to on_error. Without a running activity
	 * nothing is sent and neither callback runs.
	 */
	public static void postRequest(Context context, String service_type,
			String service_name, Map<String, String> params,
			Response.Listener<String> on_response,
			Response.ErrorListener on_error) {
		if (getMainActivity() == null) {
			return;
		}
		// Without a network, the toast is shown but the request still goes out, and any failure
		// arrives through on_error.
		if (!isNetworkConnected(context)) {
			showToast(context, R.string.error_no_network);
		}
		// Rejects the call, synchronously through on_error, when four requests already went out
		// within the last 5000 ms. Example: after sends at 0, 1000, 2000 and 3000 ms, a call at
		// 4000 fails because 0 + 5000 > 4000, while a call at 5001 passes.
		if (request_times.size() >= MAXIMUM_REQUESTS_PER_INTERVAL
				&& request_times.peek() + REQUEST_THROTTLE_INTERVAL > System
						.currentTimeMillis()) {
			on_error.onErrorResponse(new VolleyError("Request limit exceeeded"));
			return;
		}
		// Drops the oldest time, so the queue holds at most four entries.
		if (request_times.size() >= MAXIMUM_REQUESTS_PER_INTERVAL) {
			request_times.poll();
		}
		request_times.add(System.currentTimeMillis());
		if (params == null) {
			params = new HashMap<String, String>();
		}
		// Every request carries the device token and the app key. The caller's map is changed in
		// place, and a null map is replaced by a new one.
		params.put("device_token", getPseudoDeviceToken(context));
		params.put("app_key", context.getString(R.string.zenvilin_key));
		Map<String, String> map = params;
		// The anonymous request returns that same map as its form fields.
		network_queue
				.add(new StringRequest(Request.Method.POST,
						System.getProperty("webservice_address", "https://api.polls.example/webservice/")
								+ service_type + "/" + service_name,
						on_response, on_error) {
					@Override
					protected Map<String, String> getParams() {
						return map;
					}
				}).setTag(REQUEST_TAG);
	}

	/**
	 * Keeps a push token registered with the server. The Cloud Messaging client is used when Play
	 * services are available; otherwise, or when it yields nothing, GCMRegistrar is asked instead.
	 * Any exception here is only logged.
	 */
	public void registerForPushNotifications() {
		try {
			GoogleCloudMessaging gcm = null;
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
				gcm = GoogleCloudMessaging.getInstance(this);
			}
			String regid = getPreferences(Context.MODE_PRIVATE).getString("push_token", "");
			String version_name = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			// A new version name clears the stored token, which forces a new registration below,
			// and stores the new version with commit.
			if (!getPreferences(Context.MODE_PRIVATE).getString("app_version", "")
					.equalsIgnoreCase(version_name)) {
				regid = "";
				getPreferences(Context.MODE_PRIVATE).edit().putString("push_token", "")
						.putString("app_version", version_name).commit();
			}
			// Re-registers when there is no token, the server has not confirmed it, or the last
			// confirmed registration is older than seven days.
			if (regid.isEmpty()
					|| (getPreferences(Context.MODE_PRIVATE).getBoolean("push_token_saved", false) == false)
					|| getPreferences(Context.MODE_PRIVATE).getLong("last_push_registration_time",
							0) < System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS) {
				final GoogleCloudMessaging messaging = gcm;
				// The registration runs in a task posted to this activity's main thread.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						String regid_new = null;
						try {
							try {
								if (messaging != null) {
									regid_new = messaging.register(main_activity
											.getString(R.string.gcm_id));
								}
							} catch (IOException e) {
							}
							// A null id, because messaging was unavailable or register threw
							// IOException, hands off to GCMRegistrar. A non-empty id is stored as
							// push_token and later sent to the server, and an empty one clears
							// push_token_saved.
							if (regid_new == null) {
								GCMRegistrar.register(main_activity,
										main_activity.getString(R.string.gcm_id));
							} else if (regid_new != null
									&& regid_new.length() > 0) {
								main_activity.getPreferences(Context.MODE_PRIVATE).edit()
										.putString("push_token", regid_new)
										.commit();
							} else {
								main_activity.getPreferences(Context.MODE_PRIVATE).edit()
										.putBoolean("push_token_saved", false)
										.commit();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							regid_new = "";
						}
						// sendPushTokenToServer records the confirmation that the re-registration
						// check reads.
						if (regid_new != null && regid_new.length() > 0) {
							sendPushTokenToServer(main_activity, regid_new);
						}
					}
				});
			}
		} catch (Exception e) {
			Log.d("dtw", "failed to register for push");
		}
	}

	/**
	 * Registers the device with the IMEI or pseudo token and the stored push token. The reply
	 * holds live_questionnaires and answered_questionnaires arrays. The first rebuilds the list
	 * and is cached if it parses; the second marks submitted questionnaires and is cached in the
	 * same way.
	 */
	public static void registerDevice(final Context context) {
		String imei = getIMEI(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("device_type", "Android");
		// Reads preferences through main_activity, so this must run while the activity exists.
		params.put("push_token", main_activity.getPreferences(Context.MODE_PRIVATE).getString(
				"push_token", ""));
		postRequest(context, "user", "register", params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (response.length() == 0
								|| response.startsWith("{\"error\":")) {
							return;
						}
						try {
							JSONObject json = new JSONObject(response);
							String live = json.getJSONArray(
									"live_questionnaires").toString();
							if (main_activity.createQuestionnaireListFromJSON(live)) {
								main_activity
										.getPreferences(Context.MODE_PRIVATE)
										.edit()
										.putString("questionnaire_list_json",
												live).apply();
							}
							String answered = json.getJSONArray(
									"answered_questionnaires").toString();
							if (MainActivity.markAlreadySubmittedFromJSON(
									MainActivity.getMainActivity().live_questionnaires,
									answered)) {
								main_activity
										.getPreferences(Context.MODE_PRIVATE)
										.edit()
										.putString(
												"answered_questionnaire_list_json",
												answered).apply();
							}
						} catch (JSONException e) {
							MainActivity.showToast(main_activity,
									R.string.error_internal);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						MainActivity.showToast(main_activity,
								R.string.error_internal);
					}

				});
	}

	/**
	 * Sends a new push token to the same register endpoint. Success stores the time and sets
	 * push_token_saved to true, failure sets it to false, and registerForPushNotifications reads
	 * both to decide when to register again.
	 */
	public static void sendPushTokenToServer(final Context context,
			String push_token) {
		String imei = getIMEI(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("device_type", "Android");
		params.put("push_token", push_token);
		postRequest(context, "user", "register", params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (response.length() == 0
								|| response.startsWith("{\"error\":")) {
							return;
						} else {
							// Opens the package-named file directly since context need not be this
							// activity; it is the same file getPreferences returns.
							context.getSharedPreferences(
									context.getPackageName(), Context.MODE_PRIVATE)
									.edit()
									.putLong("last_push_registration_time",
											System.currentTimeMillis())
									.commit();
							context.getSharedPreferences(
									context.getPackageName(), Context.MODE_PRIVATE).edit()
									.putBoolean("push_token_saved", true)
									.commit();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						context.getSharedPreferences(context.getPackageName(),
								Context.MODE_PRIVATE).edit().putBoolean("push_token_saved", false)
								.commit();
					}

				});
	}

	/**
	 * Uses the telephony device id, falling back to getPseudoDeviceToken when that is null or
	 * empty.
	 */
	public static String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		if (imei == null || imei.length() == 0) {
			imei = getPseudoDeviceToken(context);
		}
		return imei;
	}

	/**
	 * The result is sent as device_token on every request and also serves as the IMEI fallback.
	 */
	public static String getPseudoDeviceToken(Context context) {
		String token = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.getString("pseudo_token", "");
		// Generated once and persisted with commit. It is "Android-" plus 24 random lowercase
		// letters, 32 characters in all.
		if (token.length() == 0) {
			token = "Android-";
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < 24; i++) {
				token += (char) (random.nextInt(26) + 'a');
			}
			context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
					.putString("pseudo_token", token).commit();
		}
		return token;
	}

	/**
	 * Three bar colors, cycled by demographic index n % 3; PERCENT_COLORS holds the matching label
	 * colors at the same indexes.
	 */
	private static final int[] BAR_COLORS = { R.color.graph_bar_second_color,
			R.color.graph_bar_third_color, R.color.graph_bar_fourth_color };

	private static final int[] PERCENT_COLORS = { R.color.text_second_color,
			R.color.text_third_color, R.color.text_fourth_color };

	/**
	 * Parallel to SHARE_MEDIA, so both arrays must keep the same length and order.
	 */
	private static final int[] SHARE_BUTTON_IDS = {
			R.id.share_button_email,
			R.id.share_button_facebook, R.id.share_button_twitter};

	private static final ShareListener.Medium[] SHARE_MEDIA = {
			ShareListener.Medium.EMAIL,
			ShareListener.Medium.FACEBOOK, ShareListener.Medium.TWITTER};

	public static boolean validateEmail(String email_address) {
		if (email_address.length() > 0) {
			int at_index = email_address.indexOf("@");
			int dot_index = -1;
			if (at_index != -1) {
				dot_index = email_address.indexOf(".", at_index);
			}
			if (at_index != -1 && dot_index != -1 && at_index != 0
					&& dot_index < email_address.length() - 1
					&& email_address.indexOf(" ") == -1) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each selection replaces the container with a PlaceholderFragment numbered from 1, so
	 * position 0 becomes section 1.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager
				.beginTransaction()
				.replace(R.id.container,
						PlaceholderFragment.newInstance(position + 1)).commit();
	}

	/**
	 * Called by PlaceholderFragment.onAttach with the section number; it does nothing.
	 */
	public void onSectionAttached(int number) {

	}

	/**
	 * Shows the custom action_bar layout with the home and up affordances. From Ice Cream Sandwich
	 * on, the icon is set to a transparent color.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setCustomView(R.layout.action_bar);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			actionBar.setIcon(android.R.color.transparent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The comment screen builds its own menu, and the main menu is inflated only while the
		// drawer is closed.
		if (current_screen == Screen.COMMENT && current_fragment != null) {
			((CommentFragment) current_fragment).fragmentCreateOptionsMenu(menu);
		} else if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// On the comment screen, menu taps go to the comment fragment.
		if (current_screen == Screen.COMMENT && current_fragment != null) {
			return ((CommentFragment) current_fragment)
					.onOptionsItemSelected(item);
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			// The section number travels in the arguments bundle, which the framework keeps when
			// it recreates the fragment.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * The framework recreates fragments through this empty public constructor.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			// Reports the section number to the host, which must be a MainActivity.
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(getArguments().getInt(
					ARG_SECTION_NUMBER));
		}
	}

}
