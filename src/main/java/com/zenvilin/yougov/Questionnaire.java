/*
 * Holds one questionnaire, its questions and the result figures for them, and keeps state in the
 * activity's private preferences under keys of the form questionnaire_<id>_<name>. The constructor
 * reads the submitted flag and saves a summary. setQuestions builds the Question objects from JSON
 * and then replays any cached results through setResults, which must run after the questions exist
 * because each result is matched to an option by id. refreshResults fetches fresh results by POST
 * and, when they parse, caches them and calls the activity's refreshResultsDisplay.
 */
package com.zenvilin.yougov;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questionnaire {

	public int id;
	public String title;
	public int category_id;
	/**
	 * Milliseconds since the epoch, as getTimeAgo reads it through Calendar.setTimeInMillis.
	 */
	public long schedule_time;
	public Question[] questions;
	private int total_responses;
	public String extra_message = "";
	
	/**
	 * Parallel lists: entry n of demographic_names holds the slice names for entry n of
	 * demographic_types.
	 */
	private List<String> demographic_types;
	private List<List<String>> demographic_names;
	private boolean submitted = false;
	private boolean expired = false;
	private boolean has_slices = false;
	private boolean has_demographics = false;
	
	public Questionnaire (int questionnaire_id, String questionnaire_title, int questionnaire_category_id, long questionnaire_time) {
		id = questionnaire_id;
		title = questionnaire_title;
		category_id = questionnaire_category_id;
		schedule_time = questionnaire_time;
		questions = new Question[0];
		// Submission survives restarts because markAsSubmitted writes this same key.
		submitted = MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("questionnaire_" + id + "_submitted", false);
		
		demographic_types = new LinkedList<String>();
		demographic_names = new LinkedList<List<String>>();
		
		// save off questionnaire summary info to store locally
		JSONObject questionnaire_json = new JSONObject();
		try {
			questionnaire_json.put("title", title);
			questionnaire_json.put("category_id", category_id);
			questionnaire_json.put("schedule_time", schedule_time);
		}
		catch (JSONException e) { }
		// If a put fails, the summary is still saved with whatever fields were added before it.
		MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putString("questionnaire_" + id + "_summary", questionnaire_json.toString()).apply();
	}
	
	public void refreshResults () {
		if (!MainActivity.isNetworkConnected(MainActivity.getMainActivity())) {
			MainActivity.showToast(MainActivity.getMainActivity(), R.string.error_no_network);
		}
		else {
			// forms for POST request
			Map<String, String> params;
			
			// build params to request results
			params = new HashMap<String, String>();
			params.put("questionnaire_id", "" + id);
			
			// submit POST request to fetch questionnaire results
			MainActivity.postRequest (MainActivity.getMainActivity(), "questionnaire", "results", params,
					 
					// onSuccess
					new Response.Listener<String>() {
						
						@Override
						public void onResponse (String response) {
							// Empty replies, replies starting with an error object, and replies
							// setResults cannot parse all show the same internal-error toast and
							// leave the cache untouched.
							if (response.length() == 0 || response.startsWith("{\"error\":") || !setResults(response))
								MainActivity.showToast(MainActivity.getMainActivity(), R.string.error_internal);
							else {
								// Caching the raw reply lets setQuestions apply these results
								// later without the network.
								MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putString("questionnaire_" + id + "_results", response).apply();
								MainActivity.getMainActivity().refreshResultsDisplay();
							}
						}
						
					},
					
					// onFailure
					new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse (VolleyError error) {
							MainActivity.showToast(MainActivity.getMainActivity(), R.string.error_internal);
						}
						
					}
				);
		}
	}
	
	public void markAsSubmitted () {
		submitted = true;
		MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("questionnaire_" + id + "_submitted", true).apply();
	}
	
	public void markAsExpired () {
		expired = true;
	}
	
	public boolean alreadySubmitted () {
		return submitted;
	}
	
	public boolean isExpired () {
		return expired;
	}
	
	public boolean hasOptionSlices () {
		return has_slices;
	}
	
	public int countDemographicTypes () {
		return demographic_types.size();
	}
	
	public String getDemographicType (int type_index) {
		return demographic_types.get(type_index);
	}
	
	public int countDemographicNames (int type_index) {
		return demographic_names.get(type_index).size();
	}
	
	public String getDemographicName (int type_index, int name_index) {
		return demographic_names.get(type_index).get(name_index);
	}
	
	public int getTotalResponses () {
		return total_responses;
	}
	
	/**
	 * Returns true only when the question array and each question's fields parse; cached results
	 * are applied afterwards, and their own success does not change the returned value.
	 */
	public boolean setQuestions (String question_data) {
		boolean result = false;
		
		try {
			// populate questions and options from downloaded/cached json data string
			JSONArray question_array = new JSONArray(question_data);
			questions = new Question[question_array.length()];
			for (int q = 0; q < question_array.length(); ++q) {
				JSONObject question_json = question_array.getJSONObject(q);
				questions[q] = new Question(question_json.getInt("question_id"), question_json.getString("question_text"), question_json.getString("qod_type"));
				questions[q].setOptions(question_json.getJSONArray("options"));
			}
			
			// load results, unless there are none
			if (MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("questionnaire_" + id + "_results", "").length() > 0)
				setResults(MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("questionnaire_" + id + "_results", ""));
			
			result = true;
		} catch (JSONException e) {
		}
		
		return result;
	}
	
	/**
	 * Only a SPLIT question with exactly two options counts, since setResults treats options 0 and
	 * 1 as the two group sizes; the first such question is returned.
	 */
	public Question getSplitQuestion () {
		// find the split question, if there is one associated with this questionnaire
		for (int q = 0; q < questions.length; ++q)
			if (questions[q].getType() == Question.Type.SPLIT && questions[q].options.length == 2)
				return questions[q];
		return null;
	}
	
	/**
	 * Expects total_responses, extra_message, weighted_results, demographics and slices, with
	 * result maps keyed by option id written as a string. Returns false on any JSON error,
	 * restoring the previous demographic lists if the failure came before they were replaced.
	 */
	public boolean setResults (String result_data) {
		boolean success = false;
		
		// overwritable copies of demographic info
		List<String> old_types = demographic_types;
		List<List<String>> old_names = demographic_names;
		
		try {
			// reset demographic info before copying it in
			demographic_types = new LinkedList<String>();
			demographic_names = new LinkedList<List<String>>();
			
			// parse the result JSON
			JSONObject result_json = new JSONObject (result_data);
			total_responses = result_json.getInt("total_responses");
			extra_message = result_json.getString("extra_message");
			
			// calculate weighted totals
			JSONObject weighted_results = result_json.getJSONObject("weighted_results");
			for (int q = 0; q < questions.length; ++q) {
				float split_factor = 1.0f;
				// Questions in a split group are scaled to their group: with split option 0 at 0.4
				// and a first-group option at 0.2, the stored result is 0.2 / 0.4 = 0.5.
				if (questions[q].isFirstSplitGroup() && getSplitQuestion() != null && weighted_results.has(getSplitQuestion().options[0].id + ""))
					split_factor = (float)weighted_results.getDouble(getSplitQuestion().options[0].id + "");
				else if (questions[q].isSecondSplitGroup() && getSplitQuestion() != null && weighted_results.has(getSplitQuestion().options[1].id + ""))
					split_factor = (float)weighted_results.getDouble(getSplitQuestion().options[1].id + "");
				// A factor below 0.00001 falls back to 1 so the division below cannot blow up.
				if (split_factor < 0.00001f)
					split_factor = 1.0f;
				// Options absent from the map keep whatever result they had before.
				for (int i = 0; i < questions[q].options.length; ++i) {
					if (weighted_results.has(questions[q].options[i].id + ""))
						questions[q].options[i].setWeightedResult((float)weighted_results.getDouble(questions[q].options[i].id + "") / split_factor);
				}
			}
			
			// calculate overall demographics
			JSONArray demographics = result_json.getJSONArray("demographics");
			has_demographics = (demographics.length() > 0);
			for (int s = 0; s < demographics.length(); ++s) {
				JSONObject demo_json = demographics.getJSONObject(s);
				
				// digit_place and digit_value are passed unchanged to each option's demographic
				// result.
				int digit_place = demo_json.getInt("digit_place");
				int digit_value = demo_json.getInt("digit_value");
				
				// create demographic type and name lists, and fill results list
				if (!demographic_types.contains(demo_json.getString("slice_type"))) {
					demographic_types.add(demo_json.getString("slice_type"));
					demographic_names.add(new LinkedList<String>());
				}
				// Each name goes onto the list of the type added most recently.
				demographic_names.get(demographic_names.size() - 1).add(demo_json.getString("slice_name"));
				
				// copy question and option demographic results
				JSONObject demo_results = demo_json.getJSONObject("results");
				for (int q = 0; q < questions.length; ++q) {
					float split_factor = 1.0f;
					if (questions[q].isFirstSplitGroup() && getSplitQuestion() != null && demo_results.has(getSplitQuestion().options[0].id + ""))
						split_factor = (float)demo_results.getDouble(getSplitQuestion().options[0].id + "");
					else if (questions[q].isSecondSplitGroup() && getSplitQuestion() != null && demo_results.has(getSplitQuestion().options[1].id + ""))
						split_factor = (float)demo_results.getDouble(getSplitQuestion().options[1].id + "");
					if (split_factor < 0.00001f)
						split_factor = 1.0f;
					for (int i = 0; i < questions[q].options.length; ++i) {
						if (demo_results.has(questions[q].options[i].id + ""))
							questions[q].options[i].setDemographicResult(digit_place, digit_value, (float)demo_results.getDouble(questions[q].options[i].id + "") / split_factor);
					}
				}
			}
			
			// there was no error, so we need to prevent old data from getting restored
			old_types.clear();
			// From here the new lists are kept: the old ones are emptied and the backups
			// repointed, so a JSON error in the slices section no longer brings back the old
			// demographics.
			old_names.clear();
			old_types = demographic_types;
			old_names = demographic_names;
			
			// calculate option slices (marked as available once an option has more than 10 weighted responses)
			JSONObject slices = result_json.getJSONObject("slices");
			// Slices are read only when there is no split question and the slices object is
			// non-empty.
			for (int q = 0; getSplitQuestion() == null && slices.length() > 0 && q < questions.length; ++q) {
				for (int opt = 0; opt < questions[q].options.length; ++opt) {
					if (slices.has("" + questions[q].options[opt].id)) {
						// has_slices turns true when an option's weighted share times total
						// responses exceeds 10, e.g. 0.05 × 300 = 15, and nothing here sets it
						// back to false. This reads the weighted results stored above, so the two
						// sections must stay in this order.
						if (questions[q].options[opt].getWeightedResult() * getTotalResponses() > 10.0f)
							has_slices = true;
						// For each option that has a slice, every option of every question gets
						// its share among the respondents who chose that option.
						JSONObject option_slice = slices.getJSONObject("" + questions[q].options[opt].id);
						for (int s_q = 0; s_q < questions.length; ++s_q)
							for (int s_o = 0; s_o < questions[s_q].options.length; ++s_o)
								if (option_slice.has("" + questions[s_q].options[s_o].id))
									questions[s_q].options[s_o].setSliceResult(questions[q].options[opt], (float)option_slice.getDouble("" + questions[s_q].options[s_o].id));
					}
				}
			}
			
			// update minimum slice size if present
			if (result_json.has("slice_min"))
				MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt("demographic_slices_min", result_json.getInt("slice_min")).commit();
			
			success = true;
		}
		catch (JSONException e) {
			Log.d("error", e.getMessage());
			demographic_types = old_types;
			demographic_names = old_names;
		}
		
		return success;
	}
	
	/**
	 * Builds a relative label from schedule_time: whole calendar days when it falls before today,
	 * otherwise whole hours since it.
	 */
	public String getTimeAgo () {
		// check if a day has elapsed
		String time_ago = "";
		// Both calendars are cut back to local midnight so the day count compares dates, not
		// times; e.g. 23:00 yesterday against 01:00 today counts as one day and yields the
		// yesterday text.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Calendar live_day = Calendar.getInstance();
		live_day.setTimeInMillis(schedule_time);
		live_day.set(Calendar.HOUR_OF_DAY, 0);
		live_day.set(Calendar.MINUTE, 0);
		live_day.set(Calendar.SECOND, 0);
		live_day.set(Calendar.MILLISECOND, 0);
		if (live_day.before(today)) {
			int day_diff = (int)((today.getTimeInMillis() - live_day.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
			// A count of 1 uses the yesterday string; other counts replace %i in the days-ago
			// string.
			if (day_diff == 1)
				time_ago = MainActivity.getMainActivity().getString(R.string.time_yesterday);
			else
				time_ago = MainActivity.getMainActivity().getString(R.string.time_days_ago).replace("%i", day_diff + "");
		}
		else {
			// check if an hour has elapsed
			int hour_diff = ((int)(System.currentTimeMillis() - schedule_time)) / (60 * 60 * 1000);
			// Integer division floors the hours, so anything under two hours, or a time still in
			// the future, shows the now text; e.g. 150 minutes gives 2.
			if (hour_diff <= 1)
				time_ago = MainActivity.getMainActivity().getString(R.string.time_now);
			else
				time_ago = MainActivity.getMainActivity().getString(R.string.time_hours_ago).replace("%i", hour_diff + "");
		}
		
		return time_ago;
	}

}
