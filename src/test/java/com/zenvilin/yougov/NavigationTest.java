/*
 * Checks the drawer lock on the two start paths. A fresh install lands on onboarding with the
 * action bar hidden and the drawer locked closed, while a stored onboarding_done flag leaves the
 * drawer unlocked. The second test opens the drawer, clicks the About row found by its screen tag,
 * and checks that the screen changed and the drawer closed. Neither test extends AppTestBase, so
 * no replacement server runs here.
 */
package com.zenvilin.yougov;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void freshInstallShowsOnboardingWithDrawerLocked() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Running the posted main-looper work lets start-up settle before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.Screen.ONBOARDING, activity.current_screen);
		assertNotNull(activity.findViewById(R.id.next_button));
		assertFalse(activity.getSupportActionBar().isShowing());
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
	}

	@Test
	public void drawerSectionRowOpensItsScreen() {
		// This is the same preferences file and key that AppTestBase.prefs writes.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.zenvilin.yougov", 0).edit()
				.putBoolean("onboarding_done", true).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
		drawer.openDrawer(Gravity.START);
		// Idling lets the opening finish, so the click below can close a fully open drawer.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.navigation_drawer).findViewWithTag(MainActivity.Screen.ABOUT).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.Screen.ABOUT, activity.current_screen);
		assertNotNull(activity.findViewById(R.id.privacy_policy_button));
		assertFalse(drawer.isDrawerOpen(Gravity.START));
	}
}
