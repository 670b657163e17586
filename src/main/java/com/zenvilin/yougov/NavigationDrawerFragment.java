/*
 * Builds the navigation drawer's section rows and connects the drawer to the action bar's home
 * button. onCreateView inflates the layout and adds one row for each entry of SECTION_IDS, with
 * the title and image at the same index. Clicking a row closes the drawer and asks the hosting
 * MainActivity to show that row's screen. setUp fills the drawer layout and toggle fields that row
 * clicks, lockDrawer, unlockDrawer and onOptionsItemSelected use, so it has to run before any of
 * them. isDrawerOpen is the one member that answers false instead of throwing when setUp has not
 * run.
 */
package com.zenvilin.yougov;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The navigation drawer: the live questionnaire rows that MainActivity fills in, "show all", and
 * one row per screen in SECTION_IDS, each tagged with its screen.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * SECTION_IDS, SECTION_TITLES and SECTION_IMAGES are parallel arrays read at the same index,
	 * so they must keep the same length and order; if SECTION_IDS were longer, onCreateView would
	 * index past the end of the other two.
	 */
	public static final MainActivity.Screen[] SECTION_IDS = { MainActivity.Screen.ABOUT,
			MainActivity.Screen.COMMENT, MainActivity.Screen.CATEGORIES, MainActivity.Screen.SETTINGS };

	private static final int[] SECTION_TITLES = { R.string.section_about, R.string.section_comment,
			R.string.section_categories, R.string.section_settings };

	private static final int[] SECTION_IMAGES = { R.drawable.section_about, R.drawable.section_comment,
			R.drawable.section_categories, R.drawable.section_settings };

	/**
	 * Left from the drawer template: MainActivity implements it, and nothing calls it.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private DrawerLayout drawer_layout;
	private View fragment_container;
	private ActionBarDrawerToggle drawer_toggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment never receives onOptionsItemSelected, so the home button would
		// not reach the drawer toggle.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View drawer = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// The section rows are appended after any children the drawer_sections layout already
		// declares.
		ViewGroup sections = (ViewGroup) drawer.findViewById(R.id.drawer_sections);
		for (int i = 0; i < SECTION_IDS.length; i++) {
			final MainActivity.Screen screen = SECTION_IDS[i];
			// The row is inflated against the container so it gets that container's layout params,
			// but it is not attached yet; addView below attaches it.
			View row = inflater.inflate(R.layout.drawer_section, sections, false);
			// The screen tag lets code find a row by its screen with findViewWithTag, which
			// NavigationTest relies on.
			row.setTag(screen);
			((TextView) row.findViewById(R.id.section_title)).setText(SECTION_TITLES[i]);
			((ImageView) row.findViewById(R.id.section_image)).setImageResource(SECTION_IMAGES[i]);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// drawer_layout is only set by setUp, and the cast on the next line requires
					// the host activity to be a MainActivity.
					drawer_layout.closeDrawers();
					((MainActivity) getActivity()).showScreen(screen);
				}
			});
			sections.addView(row);
		}
		return drawer;
	}

	/**
	 * The home button and an edge swipe open the drawer.
	 */
	public void setUp(int fragment_id, DrawerLayout drawer) {
		// The view found by fragment_id is the drawer that isDrawerOpen checks.
		fragment_container = getActivity().findViewById(fragment_id);
		drawer_layout = drawer;
		ActionBarActivity activity = (ActionBarActivity) getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setHomeButtonEnabled(true);
		// The two strings are the open and close descriptions the toggle uses for accessibility.
		drawer_toggle = new ActionBarDrawerToggle(activity, drawer_layout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer_layout.addDrawerListener(drawer_toggle);
		// syncState makes the home indicator match the drawer's current open or closed state; the
		// listener added above keeps it in step afterwards.
		drawer_toggle.syncState();
	}

	public void lockDrawer() {
		// Any open drawer is closed first and then held shut, so swipes cannot open it until
		// unlockDrawer runs.
		drawer_layout.closeDrawers();
		drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void unlockDrawer() {
		drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public boolean isDrawerOpen() {
		// This returns false rather than throwing when it is called before setUp.
		return drawer_layout != null && drawer_layout.isDrawerOpen(fragment_container);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button and opens or closes the drawer; every other item
		// falls through to the default handling.
		return drawer_toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
