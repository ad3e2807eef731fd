/*
 * Rotation is driven through MainMenu's own ActivityController, so the test signs in by hand
 * rather than through Screens.signIn, which only returns the activity. rotate changes the
 * qualifiers and delivers a configuration change. The dashboard's first row must then relabel its
 * record button, and tabs 1 to 3 must swap which layout view is visible. Every check also confirms
 * that the tab on screen is still the same activity object.
 */
package com.pelnerex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Rotating each tab switches its layout, the tab staying the same activity. */
@RunWith(ServiceTestRunner.class)
public class RotateTest {
	/** Turns the device as the platform does: MainMenu handles the change itself (configChanges). */
	static void rotate(ActivityController<MainMenu> main, String orientation) {
		RuntimeEnvironment.setQualifiers(orientation);
		// The Configuration is copied from the resources after setQualifiers, so MainMenu receives
		// the new orientation rather than the old one.
		main.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		// With a condition that always holds, waitFor idles the main looper once and returns, so
		// work posted by the change runs before the caller asserts.
		Screens.waitFor("the new layout", () -> true);
	}

	/**
	 * Hidden must mean GONE, not INVISIBLE: the other orientation's layout takes no space.
	 */
	static void assertShown(Activity tab, int shown, int hidden) {
		assertEquals(View.VISIBLE, tab.findViewById(shown).getVisibility());
		assertEquals(View.GONE, tab.findViewById(hidden).getVisibility());
	}

	@Test
	public void eachTabSwitchesToItsLandscapeLayoutAndBack() {
		// Screens.signIn, keeping MainMenu's controller.
		Activity login = Screens.launch();
		((EditText) login.findViewById(R.id.txtLoginUser)).setText("demo");
		((EditText) login.findViewById(R.id.txtLoginPwd)).setText("demo1234");
		login.findViewById(R.id.btnLogin).performClick();
		Intent[] next = new Intent[1];
		// The lambda can't assign a local, so the started intent is caught in a one-slot array;
		// getNextStartedActivity also consumes it.
		Screens.waitFor("the main menu", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// setup takes MainMenu through create, start, resume and visible, and the controller is
		// kept for configurationChange.
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class, next[0]).setup();
		MainMenu main = controller.get();

		Activity dashboard = main.getCurrentActivity();
		ListView cameras = dashboard.findViewById(R.id.list_id);
		Screens.waitFor("the dashboard", () -> cameras.getChildCount() > 0);
		rotate(controller, "+land");
		// The same row view is read before and after, so the label changes in place: "Record" in
		// landscape, "Rec" in portrait.
		assertEquals("Record", ((TextView) cameras.getChildAt(0).findViewById(R.id.btnRecord)).getText().toString());
		rotate(controller, "+port");
		assertEquals("Rec", ((TextView) cameras.getChildAt(0).findViewById(R.id.btnRecord)).getText().toString());
		assertSame(dashboard, main.getCurrentActivity());

		for (int i = 1; i <= 3; i++) {
			main.getTabHost().setCurrentTab(i);
			Activity tab = main.getCurrentActivity();
			// Tab 3 uses the tblreald pair and tabs 1 and 2 the rel_event_log pair; for example, i
			// = 2 gives rel_event_log_land and rel_event_log_port.
			int land = i == 3 ? R.id.tblreald_land : R.id.rel_event_log_land, port = i == 3 ? R.id.tblreald : R.id.rel_event_log_port;
			rotate(controller, "+land");
			assertShown(tab, land, port);
			rotate(controller, "+port");
			assertShown(tab, port, land);
			assertSame(tab, main.getCurrentActivity());
		}
	}
}
