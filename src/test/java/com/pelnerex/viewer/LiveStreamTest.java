/*
 * Robolectric checks of the Live Stream tab, run against StubServer, which serves each camera's
 * MJPEG stream. Before each test the demo user signs in, the application's camera data loads, and
 * the tab opens with its spinners filled. After each test, switching to tab 0 lets the app stop
 * its streams. Tests pick cameras and groups by row name, and assertPlays reads the view's bitmap
 * field to see frames arrive at the requested size. run and until drive the paused main looper
 * while the stream threads run in real time.
 */
package com.pelnerex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.camera.simplemjpeg.LiveMjpegView;
import com.camera.simplemjpeg.MjpegView;
import com.pelnerex.viewer.activities.FullScreenVideoActivity;
import com.pelnerex.viewer.fragments.LiveLoadFragment;
import com.pelnerex.viewer.model.CustomSpinnerModel;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import videoservice.StubServer;

/** Live streams of one camera and of a group, pan/tilt, full screen. */
@RunWith(ServiceTestRunner.class)
@Config(shadows = LiveStreamTest.Surfaces.class)
public class LiveStreamTest {
	MainMenu main;
	Activity live;

	/** Robolectric's surface holder has no Surface, which a device's always has (the views release it when they stop). */
	@Implements(SurfaceView.class)
	public static class Surfaces extends ShadowSurfaceView {
		/**
		 * A shadow exists per SurfaceView, so each view keeps one holder and one Surface across
		 * getHolder calls.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			final Surface surface = new Surface();

			@Override
			public Surface getSurface() {
				return surface;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** A device's spinner tells its listener of a selection once, at layout; Robolectric's also at once unless told not to. */
	@Before
	public void openLiveTab() {
		// Set before sign-in so every spinner built afterwards uses it, and cleared again in
		// leaveLiveTab.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		main = (MainMenu) Screens.signIn("demo", "demo1234");
		PelnerexApplication app = (PelnerexApplication) RuntimeEnvironment.getApplication();
		// The application's camera data must be loaded before the tab is opened.
		Screens.waitFor("the dashboard", () -> app.getCaminfodataSource().size() > 0);
		main.getTabHost().setCurrentTab(1);
		live = main.getLocalActivityManager().getActivity("Live Stream");
		Screens.waitFor("the cameras", () -> ((Spinner) live.findViewById(R.id.spCamera)).getCount() > 1);
		// Two seconds of clock let the spinners' first selections and the first streams settle
		// before a test picks anything.
		run(2000);
	}

	/** Leaving the tab stops its streams, as the app does. */
	@After
	public void leaveLiveTab() {
		main.getTabHost().setCurrentTab(0);
		// Half a second lets the stop reach the views' threads before the next test signs in
		// again.
		run(500);
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void aCameraPlaysInTheOneViewLayout() {
		choose(R.id.spCamera, "Driveway");
		// Driveway is camera 2, and a single camera gets only view 1 and no arrows.
		assertPlays(view(R.id.mjpegView1), "2");
		assertNull(live.findViewById(R.id.mjpegView2));
		assertEquals(View.GONE, live.findViewById(R.id.direction_view).getVisibility());
	}

	@Test
	public void groupsPlayInTheirGridsAndTheNineViewGridComesBackOnRefresh() {
		choose(R.id.spgroup, "Parking");
		int[] nine = {R.id.mjpegView1, R.id.mjpegView2, R.id.mjpegView3, R.id.mjpegView4, R.id.mjpegView5, R.id.mjpegView6,
				R.id.mjpegView7, R.id.mjpegView8, R.id.mjpegView9};
		// Parking's cameras 7 to 12 fill views 1 to 6 of the nine-view grid; view 9 exists but is
		// not an MjpegView.
		for (int i = 0; i < 6; i++)
			assertPlays(view(nine[i]), "" + (7 + i));
		assertFalse(view(nine[8]) instanceof MjpegView);

		// Refresh passes through LiveLoadFragment, and 1.5 s covers its one-second delay before
		// the grid comes back.
		MainMenu.btnRefresh.performClick();
		Screens.waitFor("the step between", () -> current() instanceof LiveLoadFragment);
		run(1500);
		for (int i = 0; i < 6; i++)
			assertPlays(view(nine[i]), "" + (7 + i));

		// Front gets a two-view layout with cameras 1 and 2 and no third view.
		choose(R.id.spgroup, "Front");
		assertPlays(view(R.id.mjpegView1), "1");
		assertPlays(view(R.id.mjpegView2), "2");
		assertNull(live.findViewById(R.id.mjpegView3));

		// Warehouse's three cameras use a layout with four views, the fourth an MjpegView whose
		// stream is not checked.
		choose(R.id.spgroup, "Warehouse");
		for (int i = 0; i < 3; i++)
			assertPlays(view(nine[i]), "" + (3 + i));
		assertTrue(view(R.id.mjpegView4) instanceof MjpegView);
		assertNull(live.findViewById(R.id.mjpegView5));
	}

	@Test
	public void theArrowsOfThePanTiltCameraMoveIt() {
		choose(R.id.spCamera, "Entrance");
		View arrows = live.findViewById(R.id.direction_view);
		assertEquals(View.VISIBLE, arrows.getVisibility());
		int[] at = StubServer.cameraPanTilt("1");
		// Each arrow moves the camera by 15 in its direction, left and right on pan and up and
		// down on tilt, so the four clicks bring it back to where it started.
		click(R.id.left_view, at, -15, 0);
		click(R.id.up_view, at, 0, 15);
		click(R.id.right_view, at, 15, 0);
		click(R.id.down_view, at, 0, -15);

		choose(R.id.spgroup, "Front");
		// Choosing a group hides the arrows, even though Front holds the pan/tilt camera 1.
		assertEquals(View.GONE, arrows.getVisibility());
	}

	@Test
	public void aTappedViewPlaysFullScreenUntilADoubleTap() {
		choose(R.id.spCamera, "Entrance");
		LiveMjpegView tab = view(R.id.mjpegView1);
		assertPlays(tab, "1");
		// The tap starts FullScreenVideoActivity with the view's stream URL as path. Robolectric
		// only records the intent, so the activity is built from it below.
		tab.performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FullScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
		Instrumentation behind = InstrumentationRegistry.getInstrumentation();
		// MainMenu is paused and stopped by hand, as the system would do when the full screen
		// covers it.
		behind.callActivityOnPause(main);
		behind.callActivityOnStop(main);
		ActivityController<FullScreenVideoActivity> controller = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup();
		FullScreenVideoActivity full = controller.get();
		assertPlays(full.imgView1, "1", intent.getStringExtra("path"));
		// The full screen must stream the same URL as the tab's view, which the view keeps as its
		// tag.
		assertEquals(tab.getTag(), intent.getStringExtra("path"));
		assertEquals(View.VISIBLE, full.findViewById(R.id.direction_view).getVisibility());
		int[] at = StubServer.cameraPanTilt("1");
		full.findViewById(R.id.right_view).performClick();
		Screens.waitFor("the camera to turn", () -> StubServer.cameraPanTilt("1")[0] == at[0] + 15);

		long t = SystemClock.uptimeMillis();
		// Two 50 ms taps that start 150 ms apart fall inside the double-tap window, so
		// GestureListener finishes the activity.
		for (int[] e : new int[][] {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}})
			full.imgView1.dispatchTouchEvent(MotionEvent.obtain(t + e[0], t + e[0], e[1], 100, 100, 0));
		assertTrue(full.isFinishing());
		// The steps follow the system's order: the full screen pauses, MainMenu comes back, and
		// then the full screen stops and is destroyed, which aborts only its own request.
		controller.pause();
		behind.callActivityOnRestart(main);
		behind.callActivityOnStart(main);
		behind.callActivityOnResume(main);
		controller.stop().destroy();
		// The tab's own stream must have kept going through the full screen's close.
		assertPlays(tab, "1");
	}

	void click(int arrow, int[] at, int pan, int tilt) {
		live.findViewById(arrow).performClick();
		// The expected position is updated in place, so the next click builds on it.
		at[0] += pan;
		at[1] += tilt;
		Screens.waitFor("the camera to move", () -> Arrays.equals(at, StubServer.cameraPanTilt("1")));
	}

	Object current() {
		// The live activity keeps its current fragment under the tag MY_FRAGMENT.
		return ((FragmentActivity) live).getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
	}

	LiveMjpegView view(int id) {
		LiveMjpegView view = live.findViewById(id);
		assertNotNull(view);
		return view;
	}

	/** Picks the spinner's row of that name, as a tap on it would. */
	void choose(int spinner, String name) {
		Spinner s = live.findViewById(spinner);
		// Matches on the model's Value, the text the row shows; a name not found fails the test.
		for (int i = 0; i < s.getCount(); i++)
			if (((CustomSpinnerModel) s.getItemAtPosition(i)).Value.equals(name)) {
				s.setSelection(i);
				// 1.5 s lets the selection listener run and the new views start streaming.
				run(1500);
				return;
			}
		fail("no " + name + " in the spinner");
	}

	/**
	 * The view reads its camera's stream at the size it asked for, frame after frame. Robolectric gives it no
	 * surface to draw on, so what it plays is the frame it last decoded to draw.
	 */
	static void assertPlays(LiveMjpegView view, String camera) {
		assertPlays(view, camera, (String) view.getTag());
	}

	static void assertPlays(LiveMjpegView view, String camera, String url) {
		// The URL must end with the camera id and the requested size; for example,
		// /livestream/2&width=320&height=240 expects camera 2 and 320 by 240 frames.
		Matcher m = Pattern.compile("/livestream/(\\d+)&width=(\\d+)&height=(\\d+)$").matcher(url);
		assertTrue(url, m.find());
		assertEquals(camera, m.group(1));
		Bitmap[] first = new Bitmap[1];
		// The one-slot array lets the lambda hand back the frame it found.
		until("a frame of " + url, () -> (first[0] = frame(view)) != null);
		assertEquals(Integer.parseInt(m.group(2)), first[0].getWidth());
		assertEquals(Integer.parseInt(m.group(3)), first[0].getHeight());
		// Each of five more frames must be a different Bitmap object, which shows the view keeps
		// decoding and is not stuck on one picture.
		for (int i = 0; i < 5; i++) {
			Bitmap last = frame(view);
			until("frame " + (i + 2) + " of " + url, () -> frame(view) != last && frame(view) != null);
		}
	}

	static Bitmap frame(LiveMjpegView view) {
		// Reads the view's field named bitmap by reflection.
		return ReflectionHelpers.getField(view, "bitmap");
	}

	/** Runs the main thread and the clock for that long, the app's background threads in real time. */
	static void run(int ms) {
		// Each 100 ms step advances the looper's clock and then sleeps 30 ms of real time, so
		// run(1500) is 15 steps and about 0.45 s of wall time for the stream threads.
		for (int i = 0; i < ms / 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void until(String what, BooleanSupplier condition) {
		// The 20 s limit is wall time, not the looper clock that run advances.
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Each failed check runs one step: a 100 ms looper advance and a 30 ms sleep.
			run(100);
		}
	}
}
