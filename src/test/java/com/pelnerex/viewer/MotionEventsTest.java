package com.pelnerex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.pelnerex.viewer.activities.GifViewFullScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Motion events with animated previews, and a preview full screen. */
@RunWith(ServiceTestRunner.class)
public class MotionEventsTest {
	/** Signs in, opens the Motion Events tab and waits for the first row's preview to arrive. */
	static ListView motionEvents() {
		MainMenu main = (MainMenu) Screens.signIn("demo", "demo1234");
		main.getTabHost().setCurrentTab(3);
		ListView list = main.getLocalActivityManager().getActivity("Motion Events").findViewById(R.id.list_id);
		Screens.waitFor("the motion events", () -> list.getChildCount() > 0);
		// The fifth row is not on screen yet: bound as a scroll would, it shows R.raw.loader3 (32 x 32) until its preview arrives.
		GifImageView loading = list.getAdapter().getView(4, null, list).findViewById(R.id.imgpreview1);
		assertEquals(32, loading.getDrawable().getIntrinsicWidth());
		GifImageView preview = list.getChildAt(0).findViewById(R.id.imgpreview1);
		Screens.waitFor("the first preview", () -> preview.getDrawable().getIntrinsicWidth() == 120);
		return list;
	}

	static void assertPlaying(int width, int height, Drawable gif) {
		assertEquals(width + " x " + height, gif.getIntrinsicWidth() + " x " + gif.getIntrinsicHeight());
		assertTrue(gif instanceof Animatable && ((Animatable) gif).isRunning());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowCameraNamesTenthsAndAnimatedPreviews() {
		ListView list = motionEvents();
		// The stand-in's newest events: Entrance 377 of 800, Driveway 456 of 1000, Dock 812 of 1000.
		String[][] expected = {{"Entrance", "38", "80"}, {"Driveway", "46", "100"}, {"Dock", "81", "100"}};
		for (int i = 0; i < expected.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(String.join(" ", expected[i]), text(row, R.id.lblCamera) + " " + text(row, R.id.lblChange) + " " + text(row, R.id.lblMaxStar));
			assertTrue(text(row, R.id.lblDateTime).matches("\\d{4}-\\d\\d-\\d\\d\n\\d\\d:\\d\\d:\\d\\d"));
			GifImageView preview = row.findViewById(R.id.imgpreview1);
			Screens.waitFor("the preview", () -> preview.getDrawable().getIntrinsicWidth() == 120);
			assertPlaying(120, 80, preview.getDrawable());
		}
	}

	@Test
	public void withoutASessionTheTabSaysTheSessionTimedOut() {
		MainMenu main = (MainMenu) Screens.signIn("demo", "demo1234");
		Screens.endSession();
		main.getTabHost().setCurrentTab(3);
		Screens.assertSessionTimeOut();
	}

	@Test
	public void tappingAPreviewShowsItThenTheLargerImage() {
		motionEvents().getChildAt(0).findViewById(R.id.imgpreview1).performClick();
		// As Screens.next, but looking at the screen as soon as it is created, before the larger image can arrive.
		Intent[] started = new Intent[1];
		Screens.waitFor("the full screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(GifViewFullScreenActivity.class.getName(), started[0].getComponent().getClassName());
		ActivityController<GifViewFullScreenActivity> full = Robolectric.buildActivity(GifViewFullScreenActivity.class, started[0]).create();
		GifImageView gif = full.get().findViewById(R.id.gifImageView);
		assertPlaying(120, 80, gif.getDrawable());
		full.start().resume().visible();
		Screens.waitFor("the larger image", () -> gif.getDrawable().getIntrinsicWidth() == 300);
		assertPlaying(300, 200, gif.getDrawable());
	}
}
