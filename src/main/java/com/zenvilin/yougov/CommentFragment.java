/*
 * Puts a comment form into the activity's container and sends its text to the server with the
 * user's email and zip code. The email field is saved to the activity's preferences on every
 * change and refilled from there on creation. The send menu action exists only while the comment
 * box has text. onTextChanged invalidates the options menu when the box moves between empty and
 * non-empty, and fragmentCreateOptionsMenu, run while the menu is rebuilt, inflates the action and
 * records the result in send_shown. Both the menu action and the keyboard's send key lead to
 * sendComment.
 */
package com.zenvilin.yougov;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class CommentFragment extends Fragment implements TextView.OnEditorActionListener, TextWatcher {
    /**
     * The activity's container, which the comment layout is inflated into and where its fields are
     * looked up.
     */
    private ViewGroup view_root;
    /**
     * Whether the send action is in the menu now, so typing forces a menu rebuild only when that
     * must change.
     */
    private boolean send_shown = false;

    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);

        view_root = (ViewGroup)MainActivity.getMainActivity().findViewById(R.id.container);

        // The layout is attached to the container, so later findViewById calls on view_root reach
        // the form fields. The comment box is then set to wrap onto as many lines as needed rather
        // than scroll sideways.
        LayoutInflater.from(MainActivity.getMainActivity()).inflate(R.layout.comment, view_root, true);

        ((TextView)view_root.findViewById(R.id.comment_box)).setOnEditorActionListener(this);
        ((TextView)view_root.findViewById(R.id.comment_box)).addTextChangedListener(this);
        ((TextView)view_root.findViewById(R.id.comment_box)).setHorizontallyScrolling(false);
        ((TextView)view_root.findViewById(R.id.comment_box)).setMaxLines(Integer.MAX_VALUE);

        if(MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("email_address", "").length() > 0) {
            ((TextView)view_root.findViewById(R.id.email_box)).setText(MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("email_address", ""));
        }
        ((TextView)view_root.findViewById(R.id.email_box)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // commit() writes each keystroke at once, so the address is kept even if the form
                // is left without sending.
                MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putString("email_address", s.toString()).commit();
            }

            public void afterTextChanged(Editable s) {}
        });
    }

    public void onDestroy() {
        InputMethodManager input_manager = (InputMethodManager) MainActivity.getMainActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when a view holds focus, since that view's window token is
        // needed to hide it.
        if(MainActivity.getMainActivity().getCurrentFocus() != null) {
            input_manager.hideSoftInputFromWindow(MainActivity.getMainActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Forces a menu rebuild so the send action doesn't stay after the form is gone.
        MainActivity.getMainActivity().invalidateOptionsMenu();
        super.onDestroy();
    }

    public void fragmentCreateOptionsMenu(Menu menu) {
        // Sets send_shown both ways so that onTextChanged compares against what the menu actually
        // holds.
        if(((TextView)view_root.findViewById(R.id.comment_box)).length() > 0) {
            MainActivity.getMainActivity().getMenuInflater().inflate(R.menu.comment, menu);
            send_shown = true;
        } else {
            send_shown = false;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_send_comment) {
            // There is no empty check here because the action is in the menu only while the box
            // has text.
            sendComment(((TextView)view_root.findViewById(R.id.comment_box)).getText().toString());
        }
        return super.onOptionsItemSelected(item);
    }

    public void sendComment(String comment) {
        String email = ((TextView)view_root.findViewById(R.id.email_box)).getText().toString();

        // The email is checked before the network, and it is saved only once it passes.
        if(!MainActivity.validateEmail(email)) {
            MainActivity.showToast(MainActivity.getMainActivity(), R.string.error_invalid_email, Gravity.CENTER_VERTICAL);
        } else {
            MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putString("email_address", email).commit();

            if (!MainActivity.isNetworkConnected(MainActivity.getMainActivity())) {
                MainActivity.showToast(MainActivity.getMainActivity(), R.string.error_no_network, Gravity.CENTER_VERTICAL);
            } else {
                Map<String, String> data = new HashMap<String, String>();
                data.put("comment", comment);
                // The email and zip code sent are read back from preferences under
                // SettingsFragment's keys, not from the field.
                data.put("email", MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString(SettingsFragment.email_address, ""));
                data.put("zipcode", MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString(SettingsFragment.zip_code, ""));

                MainActivity.postRequest(MainActivity.getMainActivity(), "comment", "send", data, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("resp", "resp rcvd: " + response);
                                // A non-empty reply that doesn't start with {"error": counts as
                                // success and returns to the current questionnaire. Anything else,
                                // or a request error, shows the internal error toast.
                                if (response.length() != 0 && !response.startsWith("{\"error\":")) {
                                    MainActivity.showToast(MainActivity.getMainActivity(), R.string.comment_received);
                                    MainActivity.getMainActivity().showCurrentQuestionnaireFromOtherScreen();
                                } else {
                                    MainActivity.showToast(MainActivity.getMainActivity(), R.string.error_internal, Gravity.CENTER_VERTICAL);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                MainActivity.showToast(MainActivity.getMainActivity(), R.string.error_internal, Gravity.CENTER_VERTICAL);
                                Log.d("dtw-err", "error received");
                            }
                        }
                );
            }
        }
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the send action is handled and returns true; other actions return false and get
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            handled = true;

            String comment = v.getText().toString();
            if(comment.length() == 0) {
                MainActivity.showToast(MainActivity.getMainActivity(), R.string.comment_empty, Gravity.CENTER_VERTICAL);
            } else {
                sendComment(comment);
            }
        }
        return handled;
    }

    // TextWatcher methods

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: with send_shown false, typing the first character rebuilds the menu, which sets
        // send_shown to true, so later characters cause no rebuild. Clearing the box does the
        // reverse.
        if(s.length() > 0 && !send_shown) {
            MainActivity.getMainActivity().invalidateOptionsMenu();
        } else if(s.length() == 0 && send_shown) {
            MainActivity.getMainActivity().invalidateOptionsMenu();
        }
    }

    public void afterTextChanged(Editable s) {}
}
