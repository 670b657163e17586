/*
 * Runs the app end to end under Robolectric to produce a rendered screenshot and a text dump, not
 * to assert anything. The replacement server is built from the sample-data file, and its address
 * and its ratings service's address go into system properties before the activity is built. After
 * a settling period the whole window is drawn at a fixed size, saved as a PNG, and its visible
 * texts are printed in tree order.
 */
package com.zenvilin.yougov;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import replacement.PollServer;

/**
 * The start: starts the web-service replacement with its sample data, launches MainActivity under
 * Robolectric pointed at it, lets it settle, writes the window to target/screen.png and prints the
 * texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		PollServer server = PollServer.fromFile("stubs/sample-data.json", 0);
		System.setProperty("webservice_address", server.address());
		System.setProperty("ratings_address", server.ratings.address());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Thirty rounds of 100 ms of real sleep plus 100 ms of looper time give about three
		// seconds for network replies and animations to land.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View window = activity.getWindow().getDecorView();
		// 720 by 1280 pixels matches the configured 360 by 640 dp at xhdpi's density factor of 2.
		int width = 720, height = 1280;
		// EXACTLY measure specs force the decor view to exactly the bitmap's size before it is
		// laid out and drawn.
		window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// mkdirs creates the output directory so the stream below can open even on a clean
		// checkout.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.current_screen);
		printTexts(window);
		server.stop();
	}

	private static void printTexts(View view) {
		// A view that is not shown is skipped together with its whole subtree; Button extends
		// TextView, so button labels are printed too.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
