/*
 * Robolectric checks of the event log, reached from the Live Stream and Recorded Video tabs of
 * MainMenu and run against StubServer. The first test opens the log from the live tab and records
 * a refused sign-in through WebService. It then refreshes, goes back, and checks that the recorded
 * tab's log shows the same newest event. The other tests cover a lost session and a tab rebuilt
 * from saved state. Rows are read through newestEvent, which waits for the list to fill.
 */
package com.pelnerex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.pelnerex.viewer.activities.LiveStreamFragmentActivity;
import com.pelnerex.viewer.fragments.LiveStreamFragment;
import com.pelnerex.viewer.libraries.Base64;
import com.pelnerex.viewer.libraries.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The event log, from the Live and the Recorded tab. */
@RunWith(ServiceTestRunner.class)
public class EventLogTest {
	@Test
	public void eventLogButtonsListTheEventsAndTheTabsButtonGoesBack() {
		MainMenu main = (MainMenu) Screens.signIn("demo", "demo1234");
		TextView title = main.findViewById(R.id.header_text);
		// The header's back button takes the name of the tab the log was opened from.
		TextView back = main.findViewById(R.id.btnRecordedVideo);
		main.getTabHost().setCurrentTab(1);
		Activity live = main.getLocalActivityManager().getActivity("Live Stream");
		Screens.waitFor("the live screen", () -> live.findViewById(R.id.btnEventLog_port) != null);
		live.findViewById(R.id.btnEventLog_port).performClick();
		View newest = newestEvent(live);
		assertEquals("Event Log", title.getText().toString());
		assertEquals("User demo signed in", text(newest, R.id.lblInformation));
		assertEquals("demo (127.0.0.1)", text(newest, R.id.lblOrgin));
		// Only the time stamp's shape is checked, since its value depends on when the test runs.
		assertTrue(text(newest, R.id.lblDateTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals("Live Stream", back.getText().toString());

		// A sign-in as another user with a wrong password makes a new newest event on the server,
		// and the refresh must reload the open log to show it.
		WebService.connectLogin(main, WebService.LOGIN, "intruder", Base64.encodeBytes("guess".getBytes()));
		main.findViewById(R.id.btnRefresh).performClick();
		Screens.waitFor("the reloaded log", () -> text(newestEvent(live), R.id.lblInformation).equals("Failed sign-in as intruder"));

		back.performClick();
		// The camera spinner reappears only once the tab's own screen is back.
		Screens.waitFor("the live screen again", () -> live.findViewById(R.id.spCamera) != null);
		assertEquals("Live Stream", title.getText().toString());

		main.getTabHost().setCurrentTab(2);
		Activity recorded = main.getLocalActivityManager().getActivity("Recorded Video");
		Screens.waitFor("the recorded screen", () -> recorded.findViewById(R.id.btnEventLog_port) != null);
		recorded.findViewById(R.id.btnEventLog_port).performClick();
		assertEquals("Failed sign-in as intruder", text(newestEvent(recorded), R.id.lblInformation));
		assertEquals("Recorded Video", back.getText().toString());
		back.performClick();
		Screens.waitFor("the recorded screen again", () -> recorded.findViewById(R.id.spCamera) != null);
		assertEquals("Recorded Video", title.getText().toString());
		// After the second back the button must be hidden; assertNotEquals accepts either GONE or
		// INVISIBLE.
		assertNotEquals(View.VISIBLE, back.getVisibility());
	}

	@Test
	public void withoutASessionTheEventLogSaysTheSessionTimedOut() {
		Activity live = liveTab();
		// The session ends after the tab has loaded, so only the event log's request meets it.
		Screens.endSession();
		live.findViewById(R.id.btnEventLog_port).performClick();
		Screens.assertSessionTimeOut();
	}

	/** The system rebuilds a tab left on the event log from its saved state, as after the process was ended. */
	@Test
	public void aTabSavedOnTheEventLogIsRebuilt() {
		Activity live = liveTab();
		live.findViewById(R.id.btnEventLog_port).performClick();
		newestEvent(live);
		Bundle saved = new Bundle();
		// This is the call the system makes before ending an activity, so the bundle holds the
		// state left on the event log.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(live, saved);
		FragmentActivity rebuilt = Robolectric.buildActivity(LiveStreamFragmentActivity.class).create(saved).start().get();
		// The rebuilt activity must reach the live fragment under the tag MY_FRAGMENT.
		Screens.waitFor("the live screen", () -> rebuilt.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT") instanceof LiveStreamFragment);
	}

	/** Signs in and opens the Live Stream tab. */
	static Activity liveTab() {
		MainMenu main = (MainMenu) Screens.signIn("demo", "demo1234");
		main.getTabHost().setCurrentTab(1);
		Activity live = main.getLocalActivityManager().getActivity("Live Stream");
		Screens.waitFor("the live screen", () -> live.findViewById(R.id.btnEventLog_port) != null);
		return live;
	}

	static View newestEvent(Activity tab) {
		// The list may not exist until the log is attached, hence the null check inside the wait.
		Screens.waitFor("the event rows", () -> tab.findViewById(R.id.list_id) != null && ((ListView) tab.findViewById(R.id.list_id)).getChildCount() > 0);
		// Child 0 is the first row on screen, which these tests take as the newest event.
		return ((ListView) tab.findViewById(R.id.list_id)).getChildAt(0);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
