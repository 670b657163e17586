/*
 * Shows the server's categories as checkboxes and tracks which ones the user has changed. On
 * creation it builds checkboxes from the cached "category_json" list, then asks the server for a
 * fresh list; that reply rebuilds them and replaces the cache. Preference changes go to
 * onSharedPreferenceChanged, which records pending adds and removes in change_categories.
 * createCategoriesFromJSON recomputes those entries against the server's "selected" flags. On
 * destroy the pending changes go to the server in one save request, and its reply is parsed the
 * same way.
 */
package com.zenvilin.yougov;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static String category_list = "category_list";

    /**
     * Pending changes keyed by category id: 1 means checked here but unselected on the server, 0
     * means the reverse, and a category that matches the server has no entry.
     */
    private SparseIntArray change_categories;

    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);

        // The container may still hold views another screen inflated into it, so they are removed
        // before the preference list is shown.
        if(MainActivity.getMainActivity().findViewById(R.id.container) != null) {
            ((ViewGroup) MainActivity.getMainActivity().findViewById(R.id.container)).removeAllViews();
        }

        addPreferencesFromResource(R.xml.categories);

        change_categories = new SparseIntArray();

        // Building from the cached list first fills the screen before the network reply arrives;
        // an empty cache skips this step.
        String category_json = getPreferenceManager().getSharedPreferences().getString("category_json", "");
        if(category_json.length() > 0) {
            createCategoriesFromJSON(category_json);
        }
        refreshCategoryList();

        // Registered only after the cached build, so checkbox state set while building doesn't
        // pass through onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    public void onDestroy() {
        // Pending changes are sent before the listener is removed, while change_categories still
        // holds them.
        sendCategoriesToServer();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    /**
     * Expects an array of objects with category_id, selected (1 or 0) and category_name, and adds
     * or updates a checkbox keyed "category_<id>" for each. It returns false on any JSON error,
     * and entries handled before the error stay in place.
     */
    public boolean createCategoriesFromJSON(String json_string) {
        try {
            JSONArray category_json_array = new JSONArray(json_string);
            PreferenceCategory preference_category = (PreferenceCategory)findPreference(category_list);

            for(int i=0; i < category_json_array.length(); i++) {
                JSONObject category_obj = category_json_array.getJSONObject(i);
                CheckBoxPreference check_box_category;
                if(findPreference("category_"+category_obj.getInt("category_id")) == null) {
                    check_box_category = new CheckBoxPreference(MainActivity.getMainActivity());
                    check_box_category.setKey("category_"+category_obj.getInt("category_id"));
                    preference_category.addPreference(check_box_category);
                    // A stored value for the key keeps the user's earlier choice; only a category
                    // never stored takes its initial state from the server.
                    if(!getPreferenceManager().getSharedPreferences().contains("category_"+category_obj.getInt("category_id"))) {  //first time creating preference
                        check_box_category.setChecked(category_obj.getInt("selected") == 1);
                    }
                } else {
                    check_box_category = (CheckBoxPreference)findPreference("category_"+category_obj.getInt("category_id"));
                }

                // Example: a checked box with server selected 0 gives put(id, 1), to be sent as an
                // add; a box that agrees with the server clears any pending entry.
                if(check_box_category.isChecked()  && category_obj.getInt("selected") == 0) {
                    change_categories.put(category_obj.getInt("category_id"), 1);
                } else if(!check_box_category.isChecked() && category_obj.getInt("selected") == 1) {
                    change_categories.put(category_obj.getInt("category_id"), 0);
                } else {
                    change_categories.delete(category_obj.getInt("category_id"));
                }

                check_box_category.setTitle(category_obj.getString("category_name"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return(false);
        }
        return(true);
    }

    public void refreshCategoryList() {
        MainActivity.postRequest(MainActivity.getMainActivity(), "category", "fetch_all", null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty reply, or one starting with {"error":, is ignored, and the
                        // cache is replaced only when the reply parses.
                        if(response.length() != 0 && !response.startsWith("{\"error\":")) {
                            if(createCategoriesFromJSON(response)) {
                                getPreferenceManager().getSharedPreferences().edit().putString("category_json", response).apply();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("dtw-err", "error received");
                    }
                }
        );
    }

    public void sendCategoriesToServer() {
        if(change_categories.size() == 0) {
            return;
        }

        Map<String,String> data = new HashMap<String,String>();
        JSONArray add = new JSONArray();
        JSONArray remove = new JSONArray();
        // Example: entries {3:1, 7:0} give add "[3]" and remove "[7]", each sent as a JSON string.
        for(int i=0; i < change_categories.size(); i++) {
            if(change_categories.valueAt(i) == 1) {
                add.put(change_categories.keyAt(i));
            } else {
                remove.put(change_categories.keyAt(i));
            }
        }
        data.put("add", add.toString());
        data.put("remove", remove.toString());

        MainActivity.postRequest(MainActivity.getMainActivity(), "category", "save", data, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("resp", "resp rcvd: " + response);
                        if(response.length() != 0 && !response.startsWith("{\"error\":")) {
                            // The save reply is parsed as a category list, so entries that now
                            // match the server drop out of change_categories. A reply that fails
                            // to parse shows the internal error toast instead of the saved
                            // message.
                            if(createCategoriesFromJSON(response)) {
                                getPreferenceManager().getSharedPreferences().edit().putString("category_json", response).apply();
                                MainActivity.showToast(MainActivity.getMainActivity(), R.string.changes_saved);
                                return;
                            }
                        }
                        MainActivity.showToast(MainActivity.getMainActivity(), R.string.error_internal);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MainActivity.showToast(MainActivity.getMainActivity(), R.string.error_internal);
                        Log.d("dtw-err", "error received");
                    }
                }
        );
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences shared_preferences, String key) {
        // Only checkbox keys count; category_json and keys starting with category_name share the
        // prefix but aren't checkboxes.
        if(key.startsWith("category_") && !key.equals("category_json") && !key.startsWith("category_name")) {
            try {
                // "category_" is 9 characters, so the rest is the id, e.g. "category_12" gives 12;
                // a non-numeric rest throws and the change is ignored.
                int category_id = Integer.parseInt(key.substring(9));

                // Each change flips the box, so a second flip cancels the pending entry. Example:
                // category 5 is unselected on the server; checking it stores 5→1, and unchecking
                // it again deletes the entry.
                if(change_categories.get(category_id, -1) != -1) {
                    change_categories.delete(category_id);
                } else {
                    if(shared_preferences.getBoolean(key, false)) {
                        change_categories.put(category_id, 1);
                    } else {
                        change_categories.put(category_id, 0);
                    }
                }

            } catch (NumberFormatException e) {

            }
        }
    }
}
