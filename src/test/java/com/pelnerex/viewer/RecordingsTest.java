package com.pelnerex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.camera.simplemjpeg.RecMjpegView;
import com.pelnerex.viewer.activities.FullScreenRecVideoActivity;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.model.CustomSpinnerModel;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import videoservice.StubServer;

/**
 * A camera's recordings, playing one, and playing it full screen.
 *
 * A device's main thread answers in a frame, long before a stream or a reply arrives; Robolectric's
 * is far slower, so the player spinner's first selection event would come after the first position
 * poll and break it. Here the background tasks run one at a time, each after the main looper has
 * settled, and its clock follows real time (the stand-in's positions do). Robolectric's spinner
 * also calls its listener on every setSelection, even one that changes nothing, which the app does
 * on each poll: the real spinner's behaviour is asked for.
 */
@RunWith(ServiceTestRunner.class)
public class RecordingsTest {
	final PausedExecutorService background = new PausedExecutorService();
	MainMenu main;
	Activity recorded;
	long clock; // where the main looper's clock stands, in real time

	@Before
	public void openTheRecordedTab() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		main = (MainMenu) Screens.signIn("demo", "demo1234");
		Screens.waitFor("the dashboard", () -> WebService.Caminfo.length() > 0);
		ShadowPausedAsyncTask.overrideExecutor(background);
		clock = System.currentTimeMillis();
		main.getTabHost().setCurrentTab(2);
		recorded = main.getLocalActivityManager().getActivity("Recorded Video");
	}

	@After
	public void realSpinnersOff() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void aCameraListsItsRecordingsAndOneWithoutSaysSo() {
		choose("Entrance");
		until("the recordings", () -> rows() > 0);
		assertEquals(StubServer.recordingLengths("1").size(), ((ListView) recorded.findViewById(R.id.list_id)).getCount());
		View row = recording("40 s");
		assertTrue(text(row, R.id.lblStart).matches("\\d\\d \\w{3} \\d\\d:\\d\\d:\\d\\d  -"));
		assertTrue(text(row, R.id.lblEnd).matches("\\d\\d \\w{3} \\d\\d:\\d\\d:\\d\\d"));
		assertNotNull(recording("2.0 m")); // 150 s
		assertEquals("Entrance", ((TextView) main.findViewById(R.id.header_text)).getText().toString());

		main.findViewById(R.id.btnRecordedVideo).performClick();
		choose("Parking F"); // camera 12 may not record
		until("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "There are no recordings for this camera.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void playStreamsTheRecordingAndItsControlsMoveThePosition() {
		SeekBar seek = play("Entrance", "40 s");
		assertEquals(40, seek.getMax());
		RecMjpegView view = recorded.findViewById(R.id.mjpegView1);
		assertStreams(view, seek);
		controlsMoveThePosition(recorded, seek, 35);
	}

	@Test
	public void leavingTheTabStopsThePlayingRecording() {
		SeekBar seek = play("Entrance", "40 s");
		until("the position to move", () -> seek.getProgress() >= 2);
		main.getTabHost().setCurrentTab(0);
		during(1000);
		int left = seek.getProgress();
		during(7000);
		assertEquals(left, seek.getProgress());
	}

	@Test
	public void tappingThePlayingViewOpensItFullScreenUntilADoubleTap() {
		Set<Thread> timers = Screens.timers();
		play("Dock", "75 s");
		recorded.findViewById(R.id.mjpegView1).performClick();
		Activity full = Screens.next();
		assertTrue(full instanceof FullScreenRecVideoActivity);
		SeekBar seek = full.findViewById(R.id.btnplayslider);
		assertEquals(75, seek.getMax());
		RecMjpegView view = full.findViewById(R.id.mjpegView1);
		surfaceCreated(view);
		assertStreams(view, seek);
		controlsMoveThePosition(full, seek, 70);
		// each command restarted the position polling: one timer polls, not one per command
		until("a single polling timer", () -> Screens.timers().stream().filter(thread -> !timers.contains(thread)).count() == 1);

		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 150, t + i * 75, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 50, 50, 0));
		assertTrue(full.isFinishing());
	}

	/** Chooses the camera and taps Play on its recording of that length; returns the player's seek bar. */
	SeekBar play(String camera, String length) {
		choose(camera);
		until("the recordings", () -> rows() > 0);
		recording(length).findViewById(R.id.btnPlayVideo).performClick();
		until("the player", () -> recorded.findViewById(R.id.mjpegView1) != null);
		surfaceCreated(recorded.findViewById(R.id.mjpegView1));
		return recorded.findViewById(R.id.btnplayslider);
	}

	/** The view decodes frame after frame, and the seek bar follows the position while it plays. */
	void assertStreams(RecMjpegView view, SeekBar seek) {
		until("a frame", () -> frame(view) != null);
		Object first = frame(view);
		until("the next frame", () -> frame(view) != first);
		until("the position to move", () -> seek.getProgress() >= 2);
	}

	/** Pause holds the position, play moves it again, forward skips ahead, and seeking sets it. */
	void controlsMoveThePosition(Activity screen, SeekBar seek, int seekTo) {
		screen.findViewById(R.id.btnplay1).performClick();
		during(4000);
		int paused = seek.getProgress();
		during(3500);
		assertEquals(paused, seek.getProgress());
		screen.findViewById(R.id.btnplay1).performClick();
		until("playing again", () -> seek.getProgress() > paused);
		int before = seek.getProgress();
		screen.findViewById(R.id.btnforward).performClick();
		until("the skip forward", () -> seek.getProgress() >= before + 10);
		drag(seek, seekTo);
		until("the new position", () -> seek.getProgress() >= seekTo && seek.getProgress() <= seekTo + 4);
	}

	void choose(String camera) {
		until("the cameras", () -> spinner() != null && spinner().getCount() > 1);
		for (int i = 0; i < spinner().getCount(); i++)
			if (((CustomSpinnerModel) spinner().getItemAtPosition(i)).Value.equals(camera))
				spinner().setSelection(i);
	}

	Spinner spinner() {
		return recorded.findViewById(R.id.spCamera);
	}

	int rows() {
		ListView list = recorded.findViewById(R.id.list_id);
		return list == null ? 0 : list.getChildCount();
	}

	View recording(String length) {
		ListView list = recorded.findViewById(R.id.list_id);
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i), R.id.lblTime).equals(length))
				return list.getChildAt(i);
		throw new AssertionError("no recording of " + length);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Robolectric never creates a SurfaceView's surface; tells the view it exists, as the platform does once it shows. */
	static void surfaceCreated(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
	}

	/** The last frame the view decoded (it would draw it on its surface). */
	static Object frame(RecMjpegView view) {
		return ReflectionHelpers.getField(view, "bitmap");
	}

	/** A touch on the seek bar where the given progress lies. */
	static void drag(SeekBar seek, int progress) {
		float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * (progress + 0.5f) / seek.getMax();
		long t = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
	}

	/** Time passes as on a device: the main thread catches up with real time and settles before each background task runs. */
	void step() {
		long behind = Math.max(System.currentTimeMillis() - clock, 60);
		for (long t = behind; t > 0; t -= 20)
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		clock += behind;
		if (!background.runNext())
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
	}

	void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			step();
		}
	}

	void during(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			step();
	}
}
