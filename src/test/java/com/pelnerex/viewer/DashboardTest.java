/*
 * Robolectric checks of the Dashboard tab, run against StubServer. Each test signs in as the demo
 * user and takes the Cameras activity that MainMenu's tab host holds. It then waits for the alerts
 * list to fill before reading any list. Toggles and the Rec button are clicked on the real rows.
 * The test then waits for the app's delayed reload to show the new status, and asks StubServer
 * whether the change reached it.
 */
package com.pelnerex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnerex.viewer.activities.Cameras;
import com.pelnerex.viewer.activities.LoginActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import videoservice.StubServer;

/** The Dashboard tab, its rows, their toggles and the Rec button. */
@RunWith(ServiceTestRunner.class)
public class DashboardTest {
	/**
	 * Both fields are set by open, which every test calls first.
	 */
	MainMenu main;
	Cameras dashboard;

	/** Signs in and waits for the Dashboard tab's first load. */
	void open() {
		main = (MainMenu) Screens.signIn("demo", "demo1234");
		dashboard = (Cameras) main.getLocalActivityManager().getActivity("Dashboard");
		// Only the alerts list is awaited. The later reads of the cameras and schedules lists
		// assume those lists are filled by then.
		Screens.waitFor("the dashboard", () -> list(R.id.lstAlerts).getChildCount() > 0);
	}

	ListView list(int id) {
		return dashboard.findViewById(id);
	}

	View row(int list, int position) {
		// getChildAt counts rows on screen, not adapter positions, so a position here holds only
		// while the whole list fits without scrolling.
		return list(list).getChildAt(position);
	}

	String text(int list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	boolean checked(int list, int position, int id) {
		return ((ToggleButton) row(list, position).findViewById(id)).isChecked();
	}

	/** Taps a button in a row and waits for the reloaded row to show the change. */
	void tap(int list, int position, int button, int status, String shows) {
		row(list, position).findViewById(button).performClick();
		waitForRow(list, position, status, shows);
	}

	/** Waits, letting the clock run for the app's reload a second after a change, until the row shows the text. */
	void waitForRow(int list, int position, int status, String shows) {
		Screens.waitFor(shows, () -> {
			// Each check moves the paused main looper on by 100 ms, so the reload the app posts a
			// second later gets to run; without this it would never fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The count is checked first because a reload can leave the list briefly shorter than
			// the row asked for.
			return list(list).getChildCount() > position && text(list, position, status).equals(shows);
		});
	}

	@Test
	public void dashboardShowsTheServicesCamerasSchedulesAndAlerts() {
		open();
		// The expected names, counts and states are the demo data StubServer serves.
		assertEquals(12, list(R.id.list_id).getChildCount());
		assertEquals(Arrays.asList("Entrance", "Front", "PTZ-200", "Live/enabled"), Arrays.asList(text(R.id.list_id, 0, R.id.lblCameraName),
				text(R.id.list_id, 0, R.id.lblGroupName), text(R.id.list_id, 0, R.id.lblModel), text(R.id.list_id, 0, R.id.lblStatus)));
		assertTrue(checked(R.id.list_id, 0, R.id.btnDisable));
		assertEquals(View.VISIBLE, row(R.id.list_id, 0).findViewById(R.id.btnRecord).getVisibility());
		assertEquals("Offline/disabled", text(R.id.list_id, 5, R.id.lblStatus));
		assertFalse(checked(R.id.list_id, 5, R.id.btnDisable));
		assertEquals(View.INVISIBLE, row(R.id.list_id, 11).findViewById(R.id.btnRecord).getVisibility());

		assertEquals(3, list(R.id.lstSchedule).getChildCount());
		assertEquals(Arrays.asList("Night recording", "Cam:Entrance", "Record", "enabled, active now"), Arrays.asList(text(R.id.lstSchedule, 0, R.id.lblschName),
				text(R.id.lstSchedule, 0, R.id.lblschcamorgrp), text(R.id.lstSchedule, 0, R.id.lblschmode), text(R.id.lstSchedule, 0, R.id.lblschStatus)));
		assertEquals(3, list(R.id.lstAlerts).getChildCount());
		assertEquals(Arrays.asList("Motion at the entrance", "Cam:Entrance", "Email", "enabled"), Arrays.asList(text(R.id.lstAlerts, 0, R.id.lblschName),
				text(R.id.lstAlerts, 0, R.id.lblschcamorgrp), text(R.id.lstAlerts, 0, R.id.lblschmode), text(R.id.lstAlerts, 0, R.id.lblschStatus)));
	}

	@Test
	public void theTimerReloadsTheDashboardAfterAConnectivityBroadcast() throws InterruptedException {
		open();
		// The old adapter is kept so the reload shows as a new adapter, since the same 12 rows
		// alone would not prove a reload happened.
		ListAdapter before = list(R.id.list_id).getAdapter();
		main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		Screens.waitFor("the broadcast", () -> main.networkAvailable);
		try {
			// what the timer's thread runs every 60 s once networkAvailable is set
			Thread timer = new Thread(main::timerRefresh);
			// join makes timerRefresh return before the wait begins, and the wait then covers the
			// list's update.
			timer.start();
			timer.join();
			Screens.waitFor("the reload", () -> list(R.id.list_id).getAdapter() != before && list(R.id.list_id).getChildCount() == 12);
		} finally {
			main.networkAvailable = false; // the real Timer keeps running after the test
		}
	}

	@Test
	public void refreshWithoutASessionEndsAtTheSignInScreen() {
		open();
		// With the session gone, the refresh must open LoginActivity, finish MainMenu and leave
		// the time-out notice that Screens checks for.
		Screens.endSession();
		MainMenu.btnRefresh.performClick();
		assertTrue(Screens.next() instanceof LoginActivity);
		assertTrue(main.isFinishing());
		Screens.assertSessionTimeOut();
	}

	@Test
	public void cameraToggleDisablesAndEnablesTheCamera() {
		open();
		// Row 4 is StubServer's camera 5, so each tap is checked both on the row and on the
		// server.
		tap(R.id.list_id, 4, R.id.btnDisable, R.id.lblStatus, "Offline/disabled");
		assertFalse(StubServer.cameraEnabled("5"));
		assertFalse(checked(R.id.list_id, 4, R.id.btnDisable));
		tap(R.id.list_id, 4, R.id.btnDisable, R.id.lblStatus, "Live/enabled");
		assertTrue(StubServer.cameraEnabled("5"));
		assertTrue(checked(R.id.list_id, 4, R.id.btnDisable));
	}

	@Test
	public void recButtonRecordsTheCameraForTheChosenDuration() {
		open();
		// Row 3 is camera 4. Duration item 1 reads 10 Mins and must send 600 seconds, the only
		// recording StubServer logs for that camera.
		row(R.id.list_id, 3).findViewById(R.id.btnRecord).performClick();
		AlertDialog durations = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose Recording Duration", shadowOf(durations).getTitle().toString());
		ListView lots = durations.findViewById(R.id.lstFeedLots);
		// The durations fill in after the dialog opens, so the list is awaited before item 1 is
		// read.
		Screens.waitFor("the durations", () -> lots.getChildCount() > 1);
		assertEquals("10 Mins", ((TextView) lots.getChildAt(1)).getText().toString());
		lots.performItemClick(lots.getChildAt(1), 1, 1);
		// Choosing a duration must close the dialog at once, before the row reloads.
		assertFalse(durations.isShowing());
		waitForRow(R.id.list_id, 3, R.id.lblStatus, "Recording/enabled");
		assertEquals(Collections.singletonList(600), StubServer.recordingLengths("4"));
	}

	@Test
	public void scheduleToggleEnablesTheSchedule() {
		open();
		// Schedule row 1 starts disabled and is StubServer's schedule 2, so one tap enables it.
		assertFalse(checked(R.id.lstSchedule, 1, R.id.btnEnable));
		tap(R.id.lstSchedule, 1, R.id.btnEnable, R.id.lblschStatus, "enabled, active now");
		assertTrue(StubServer.scheduleEnabled("2"));
		assertTrue(checked(R.id.lstSchedule, 1, R.id.btnEnable));
	}

	@Test
	public void alertToggleEnablesTheAlert() {
		open();
		// Alert row 1 starts disabled and is StubServer's alert 2.
		assertFalse(checked(R.id.lstAlerts, 1, R.id.btnEnable));
		tap(R.id.lstAlerts, 1, R.id.btnEnable, R.id.lblschStatus, "enabled");
		assertTrue(StubServer.alertEnabled("2"));
		assertTrue(checked(R.id.lstAlerts, 1, R.id.btnEnable));
	}
}
