/*
 * Builds the past results screen from questionnaires saved in the activity's preferences. Ids come
 * from the comma-separated "saved_questionnaire_list", and each id's stored summary gives its
 * schedule time. That time becomes a sorted key, so the newest MAX_QUESTIONNAIRES_ON_SCREEN
 * entries come last and are the ones shown. Each shown entry becomes a Questionnaire, replaced by
 * the activity's live or current instance when the ids match, and gets a row in the live or past
 * container. A row's tag holds its index into the questionnaires array, which the shared click
 * listener uses to open it.
 */
package com.zenvilin.yougov;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PastResultsFragment extends Fragment {

    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);

        // Views left in the container by another screen are cleared first.
        if(MainActivity.getMainActivity().findViewById(R.id.container) != null) {
            ((ViewGroup) MainActivity.getMainActivity().findViewById(R.id.container)).removeAllViews();
        }

        // With attachToRoot true, inflate returns the container itself, so layout is the container
        // holding the past results views.
        ViewGroup layout = (ViewGroup)LayoutInflater.from(MainActivity.getMainActivity()).inflate(R.layout.past_results, (ViewGroup)MainActivity.getMainActivity().findViewById(R.id.container), true);

        //put id, schedule time in sparse array, key is schedule time
        String saved_questionnaire_list = MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("saved_questionnaire_list", "");
        // An empty list splits to one empty string, which the loop skips, as it skips empty parts
        // from doubled commas.
        String[] saved_questionnaires = saved_questionnaire_list.split(",");
        SparseIntArray questionnaire_times = new SparseIntArray();
        for(int i=0; i < saved_questionnaires.length; i++) {
            if(saved_questionnaires[i].length() == 0) {
                continue;
            }
            try {
                JSONObject q_json = new JSONObject(MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("questionnaire_"+saved_questionnaires[i]+"_summary", ""));
                // The key is the schedule time in minutes, so the sorted SparseIntArray orders by
                // time. For example, 1,500,000,000,000 ms / 60,000 = 25,000,000, which fits an
                // int. A later entry in a minute already taken moves to the next free key.
                int key = (int)(q_json.getLong("schedule_time")/DateUtils.MINUTE_IN_MILLIS);
                while(questionnaire_times.indexOfKey(key) >= 0) key++;
                questionnaire_times.put(key, Integer.parseInt(saved_questionnaires[i]));
            }
            catch (JSONException e) {
                // A missing or unparsable summary throws, and the entry's position in the list
                // stands in as its sort key.
                questionnaire_times.put(i, Integer.parseInt(saved_questionnaires[i]));
            }
        }

        // Indexed by position in questionnaire_times; only the entries shown on screen are filled.
        final Questionnaire[] questionnaires = new Questionnaire[questionnaire_times.size()];
        View.OnClickListener click_listener = new View.OnClickListener() {
            public void onClick(View v) {
                // The current questionnaire and screen are reset and the container emptied before
                // the chosen one is shown.
                MainActivity.getMainActivity().current_questionnaire = null;
                MainActivity.getMainActivity().current_screen = MainActivity.Screen.NONE;
                ((ViewGroup) MainActivity.getMainActivity().findViewById(R.id.container)).removeAllViews();
                // The tag is "past_<index>" and "past_" is 5 characters, so "past_12" gives index
                // 12.
                MainActivity.getMainActivity().showQuestionnaire(questionnaires[Integer.parseInt(((String) v.getTag()).substring(5))]);
            }
        };
        // Shared by the rows and the more results link: select shades a view and deselect clears
        // its background.
        SelectableTouchListener touch_listener = new SelectableTouchListener() {
            @Override
            public void select(View v) {
                v.setBackgroundColor(v.getResources().getColor(R.color.background_selection_shade));
            }
            @Override
            public void deselect(View v) {
                v.setBackgroundDrawable(null);
            }
        };

        layout.findViewById(R.id.more_results).setOnTouchListener(touch_listener);
        layout.findViewById(R.id.more_results).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the blog link from resources with an ACTION_VIEW intent.
                MainActivity.getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.blog_link))));
            }
        });

        // Walks from the newest entry down. With 20 entries and a limit of 10, indexes 19 down to
        // 10 are shown.
        for(int i=questionnaire_times.size()-1; i >= 0 && i >= questionnaire_times.size()-MAX_QUESTIONNAIRES_ON_SCREEN; i--) {
            try {
                JSONObject q_json = new JSONObject(MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("questionnaire_"+questionnaire_times.valueAt(i)+"_summary", ""));
                questionnaires[i] = new Questionnaire(questionnaire_times.valueAt(i), q_json.getString("title"), q_json.getInt("category_id"), q_json.getLong("schedule_time"));

                boolean already_loaded = false;
                // An id found among the live questionnaires uses that instance and counts as
                // loaded. The current questionnaire is checked afterwards, so it wins when both
                // match the id.
                for(int q=0; q < MainActivity.getMainActivity().live_questionnaires.length; q++) {
                    if(questionnaires[i].id == MainActivity.getMainActivity().live_questionnaires[q].id) {
                        questionnaires[i] = MainActivity.getMainActivity().live_questionnaires[q];
                        already_loaded = true;
                        Log.d("already loaded", "already loaded "+ questionnaires[i].id);
                    }
                    if(MainActivity.getMainActivity().current_questionnaire != null && questionnaires[i].id == MainActivity.getMainActivity().current_questionnaire.id) {
                        questionnaires[i] = MainActivity.getMainActivity().current_questionnaire;
                    }
                }
                if(!already_loaded) {
                    // A questionnaire that isn't live is marked expired. It takes its questions
                    // from the summary's "questions" array, or else from the separate
                    // "questionnaire_<id>" entry when that is non-empty.
                    questionnaires[i].markAsExpired();

                    if (q_json.has("questions")) {
                        questionnaires[i].setQuestions(q_json.getJSONArray("questions").toString());
                    } else {
                        if (MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("questionnaire_" + questionnaires[i].id, "").length() > 0) {
                            questionnaires[i].setQuestions(MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("questionnaire_" + questionnaires[i].id, ""));
                        }
                    }
                }

                View v = LayoutInflater.from(MainActivity.getMainActivity()).inflate(R.layout.past_questionnaire_element, layout, false);

                // Ties the row to its slot in questionnaires for the click listener.
                v.setTag("past_"+i);

                // A submitted one gets the check in the selection tint, and an expired one gets
                // check_expired in the unselected tint. A live one not yet submitted keeps the
                // layout's image in the unselected tint.
                if(questionnaires[i].alreadySubmitted()) {
                    ((ImageView) v.findViewById(R.id.questionnaire_check)).setImageResource(R.drawable.check);
                    ((ImageView) v.findViewById(R.id.questionnaire_check)).setColorFilter(MainActivity.getMainActivity().getResources().getColor(R.color.selection_tint));
                } else if(!already_loaded) {
                    ((ImageView) v.findViewById(R.id.questionnaire_check)).setImageResource(R.drawable.check_expired);
                    ((ImageView) v.findViewById(R.id.questionnaire_check)).setColorFilter(MainActivity.getMainActivity().getResources().getColor(R.color.unselected));
                } else {
                    ((ImageView) v.findViewById(R.id.questionnaire_check)).setColorFilter(MainActivity.getMainActivity().getResources().getColor(R.color.unselected));
                }

                ((TextView) v.findViewById(R.id.questionnaire_title)).setText(questionnaires[i].title);

                String category_name = MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("category_"+questionnaires[i].category_id, "");
                // With a stored category name the row shows that name; without one, the
                // description shows how long ago it was scheduled.
                if(category_name.length() > 0) {
                    ((TextView) v.findViewById(R.id.questionnaire_category)).setText(" " + category_name);
                } else {
                    ((TextView) v.findViewById(R.id.questionnaire_desc)).setText(questionnaires[i].getTimeAgo());
                }

                // Live questionnaires go in the live container and all others in the past one.
                if(already_loaded) {
                    ((ViewGroup) layout.findViewById(R.id.live_questionnaires_container)).addView(v);
                } else {
                    ((ViewGroup) layout.findViewById(R.id.past_questionnaires_container)).addView(v);
                }
                v.setOnClickListener(click_listener);
                v.setOnTouchListener(touch_listener);
            } catch (JSONException e) {

            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Limit on rows shown: with 20 saved entries, only the 10 newest appear.
     */
    public static int MAX_QUESTIONNAIRES_ON_SCREEN = 10;
}
