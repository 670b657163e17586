/*
 * Checks slicing on the results screen after this device answers questionnaire 101 with zip 10002.
 * Results can be split by demographic group, taken from digits of the zip code, or by an option,
 * showing shares among those who chose it. Cancel or back returns to one bar per option. Other
 * respondents are submitted first with their own zip codes and answers.
 */
package com.zenvilin.yougov;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliceTest extends AppTestBase {

	private MainActivity resultsAfterAnswering(int saturday, int enjoy) {
		// Stored before start so the submission carries zip 10002; the server puts a respondent in
		// a group by the digit at that group's place in the zip.
		prefs().edit().putString("zip_code", "10002").commit();
		MainActivity activity = startOnboarded();
		tapOption(activity, saturday);
		tapSubmit(activity);
		tapOption(activity, enjoy);
		tapSubmit(activity);
		((EditText) activity.findViewById(R.id.freetext)).setText("");
		tapSubmit(activity);
		waitFor(() -> activity.current_screen == MainActivity.Screen.RESULTS);
		settle(1000);
		return activity;
	}

	private static ViewGroup bars(MainActivity activity, int option_id) {
		// Each option's row is tagged option_ plus its id. Its graph_bars holds a single bar
		// normally, and more while a slice is shown.
		return (ViewGroup) activity.findViewById(R.id.result_layout).findViewWithTag("option_" + option_id)
				.findViewById(R.id.graph_bars);
	}

	private static String percent(View bar) {
		return ((TextView) bar.findViewById(R.id.percentage)).getText().toString();
	}

	@Test
	public void sliceByDemographicAddsABarPerGroup() {
		submitFrom("d1", 101, "10000", 1011, 10111);
		submitFrom("d2", 101, "20001", 1011, 10112);
		MainActivity activity = resultsAfterAnswering(0, 0);
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.slice_button_container);
		assertEquals(5, buttons.getChildCount());
		assertEquals("Region", ((TextView) buttons.getChildAt(0).findViewById(R.id.slice_button_label)).getText().toString());
		assertEquals("Area", ((TextView) buttons.getChildAt(2).findViewById(R.id.slice_button_label)).getText().toString());
		buttons.getChildAt(0).performClick();
		settle(100);
		ViewGroup outdoors = bars(activity, 10111);
		// Three bars: the overall one and one for each of the two groups named in the legend,
		// whose second entry is East.
		assertEquals(3, outdoors.getChildCount());
		assertEquals("100%", percent(outdoors.getChildAt(1)));
		assertEquals("0%", percent(outdoors.getChildAt(2)));
		assertEquals("100%", percent(bars(activity, 10112).getChildAt(2)));
		ViewGroup legend = (ViewGroup) activity.findViewById(R.id.slice_demographic_name_layout);
		assertEquals(2, legend.getChildCount());
		assertEquals("East", ((TextView) legend.getChildAt(1).findViewById(R.id.slice_legend_description)).getText().toString());
		activity.findViewById(R.id.cancel_button).performClick();
		assertEquals(1, bars(activity, 10111).getChildCount());

		buttons = (ViewGroup) activity.findViewById(R.id.slice_button_container);
		buttons.getChildAt(2).performClick();
		settle(100);
		// Area gives three group bars besides the overall one; back then leaves the slice but
		// stays on the results screen.
		assertEquals(4, bars(activity, 10111).getChildCount());
		activity.onBackPressed();
		assertEquals(1, bars(activity, 10111).getChildCount());
		assertEquals(MainActivity.Screen.RESULTS, activity.current_screen);
	}

	@Test
	public void sliceByOptionShowsOtherAnswersAmongItsChoosers() {
		// Eleven other devices all choose 10111, six of them with 10121 and five with 10122. This
		// device answers with other options, so it is not among 10111's choosers.
		for (int i = 0; i < 11; i++)
			submitFrom("d" + i, 101, "", 1011, 10111, 1012, i < 6 ? 10121 : 10122);
		MainActivity activity = resultsAfterAnswering(1, 2);
		View slice_button = activity.findViewById(R.id.slice_container).findViewWithTag("slice_option_button");
		assertTrue(slice_button.isEnabled());
		slice_button.performClick();
		activity.findViewById(R.id.result_layout).findViewWithTag("option_10111").performClick();
		settle(100);
		// Among the 11 choosers of 10111, 6/11 is about 54.5%, shown as 55%, and 5/11 about 45.5%,
		// shown as 45%; 10111 itself is 11/11, or 100%.
		assertEquals("55%", percent(bars(activity, 10121).getChildAt(1)));
		assertEquals("45%", percent(bars(activity, 10122).getChildAt(1)));
		assertEquals("100%", percent(bars(activity, 10111).getChildAt(1)));
		// 10112 is hidden while the results are sliced by 10111, and cancel shows it again with
		// one bar per option.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.result_layout).findViewWithTag("option_10112").getVisibility());
		activity.findViewById(R.id.cancel_button).performClick();
		assertEquals(1, bars(activity, 10121).getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.result_layout).findViewWithTag("option_10112").getVisibility());
	}

	@Test
	public void sliceByOptionStaysDisabledWithFewRespondents() {
		// With this device as the only respondent, the slice-by-option button stays disabled.
		MainActivity activity = resultsAfterAnswering(1, 2);
		assertFalse(activity.findViewById(R.id.slice_container).findViewWithTag("slice_option_button").isEnabled());
	}
}
