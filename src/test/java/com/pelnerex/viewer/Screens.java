package com.pelnerex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelnerex.viewer.activities.LoginActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user would: from the manifest's launcher activity, through the screens it starts. */
public class Screens {
	/** Starts the app the way the launcher does, signed out. */
	public static Activity launch() {
		LoginActivity.cookies = new ArrayList<>();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return open(launcher);
	}

	/** Opens the activity that an intent names, as the platform would, through its whole start. */
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that the app starts, and opens it. */
	public static Activity next() {
		Intent[] started = new Intent[1];
		waitFor("an activity to start", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return open(started[0]);
	}

	/** Signs in on the launcher's screen and returns the screen that opens. */
	public static Activity signIn(String user, String password) {
		Activity login = launch();
		((EditText) login.findViewById(R.id.txtLoginUser)).setText(user);
		((EditText) login.findViewById(R.id.txtLoginPwd)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return next();
	}

	/** Once the dashboard's load is done, the app's requests carry a session the service no longer knows. */
	public static void endSession() {
		PelnerexApplication app = (PelnerexApplication) RuntimeEnvironment.getApplication();
		waitFor("the dashboard", () -> app.getCaminfodataSource().size() > 0);
		BasicClientCookie expired = new BasicClientCookie("vsession", "expired");
		expired.setDomain(".videoservice.example");
		expired.setPath("/");
		LoginActivity.cookies = Collections.singletonList(expired);
	}

	/** Waits for the alert that tells the user to sign in again. */
	public static void assertSessionTimeOut() {
		waitFor("the time-out alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Session time out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** The threads of the java.util.Timers that run now. */
	public static Set<Thread> timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	/** Runs the main thread's work and the app's background replies until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}
}
