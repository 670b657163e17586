/*
 * Shows the email, zip code and push settings from an XML preference screen and copies each change
 * into the activity's private preferences. onCreate seeds the screen from those activity
 * preferences and registers for changes on the fragment's own shared preferences.
 * onSharedPreferenceChanged updates the summary line and writes the value across, and onDestroy
 * shows a saved toast if anything changed and unregisters.
 */
package com.zenvilin.yougov;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * These strings serve both as preference keys on the screen and as keys in the activity's
	 * preferences.
	 */
	static public String email_address = "email_address";
	static public String zip_code = "zip_code";
	static public String push_enabled = "push_enabled";
	
	/**
	 * Set by any preference change, including keys this class does not copy.
	 */
	private boolean changes_made = false;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// create basic settings from XML
		addPreferencesFromResource(R.xml.settings);
		
		// remove any existing layout from the container
		if (MainActivity.getMainActivity().findViewById(R.id.container) != null)
			((ViewGroup)MainActivity.getMainActivity().findViewById(R.id.container)).removeAllViews();
		
		// displays previously entered email address, if there is one
		Preference email_pref = findPreference(email_address);
		// The activity's copy is the source, so the screen shows what was last saved there; an
		// empty value shows a placeholder summary instead.
		String email = MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString(email_address, "");
		((EditTextPreference)email_pref).setText(email);
		if (email.length() == 0)
			email_pref.setSummary(MainActivity.getMainActivity().getString(R.string.settings_email_not_shared));
		else
			email_pref.setSummary(email);
		
		// displays previously entered zip code, if there is one
		Preference zip_pref = findPreference(zip_code);
		String zip = MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString(zip_code, "");
		((EditTextPreference)zip_pref).setText(zip);
		if (zip.length() == 0)
			zip_pref.setSummary(MainActivity.getMainActivity().getString(R.string.settings_zip_code_summ));
		else
			zip_pref.setSummary(zip);
		
		// displays previous push notification setting, if existing
		Preference push_pref = findPreference(push_enabled);
		// The box shows the fragment's stored value, else the activity's, else true.
		((CheckBoxPreference)push_pref).setChecked(getPreferenceManager().getSharedPreferences().getBoolean(push_enabled, MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(push_enabled, true)));
		
		// watch for changes to copy them into the activity's preferences
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy () {
		// notify user of saved changes
		if (changes_made)
			MainActivity.showToast(MainActivity.getMainActivity(), R.string.changes_saved);
		// Unregistering here pairs with the registration in onCreate, so a destroyed fragment
		// stops receiving change callbacks.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences,	String key) {
		changes_made = true;
		// Each known key refreshes its summary the same way onCreate does, then is written through
		// to the activity's preferences; the push flag defaults to true if absent.
		if (key.equals(email_address)) {
			Preference email_pref = findPreference(key);
			String email = sharedPreferences.getString(key, "");
			if (email.length() == 0)
				email_pref.setSummary(MainActivity.getMainActivity().getString(R.string.settings_email_not_shared));
			else
				email_pref.setSummary(email);
			MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putString(email_address, email).apply();
		}
		else if (key.equals(zip_code)) {
			Preference zip_pref = findPreference(key);
			String zip = sharedPreferences.getString(key, "");
			if (zip.length() == 0)
				zip_pref.setSummary(MainActivity.getMainActivity().getString(R.string.settings_zip_code_summ));
			else
				zip_pref.setSummary(zip);
			MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putString(zip_code, zip).apply();
		}
		else if (key.equals(push_enabled)) {
			MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean(push_enabled, sharedPreferences.getBoolean(push_enabled, true)).apply();
		}
	}

}
