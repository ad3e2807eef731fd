/*
 * Each test starts from the launcher's login screen through Screens and drives the form as a user
 * would. The tests cover field validation, signing in by button or keyboard action, remembered
 * credentials, the service's refusal and the offline case. A null from getNextStartedActivity
 * shows that no screen was started. field and fill only look up and set the two text fields.
 */
package com.pelnerex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelnerex.viewer.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in. */
@RunWith(ServiceTestRunner.class)
public class SignInTest {
	static EditText field(Activity login, int id) {
		return login.findViewById(id);
	}

	static void fill(Activity login, String user, String password) {
		field(login, R.id.txtLoginUser).setText(user);
		field(login, R.id.txtLoginPwd).setText(password);
	}

	@Test
	public void launcherRefusesAnEmptyUserNameAndAShortPassword() {
		Activity login = Screens.launch();
		assertTrue(login instanceof LoginActivity);
		((EditText) login.findViewById(R.id.txtLoginPwd)).setText("demo1234");
		login.findViewById(R.id.btnLogin).performClick();
		EditText user = login.findViewById(R.id.txtLoginUser);
		// The refusal shows as the field's error text and is compared with the app's own string
		// resource, not a literal.
		assertEquals(login.getString(R.string.error_field_required), user.getError().toString());

		field(login, R.id.txtLoginPwd).requestFocus();
		// With a user name now present, only the three-character password can be refused on this
		// second tap.
		fill(login, "demo", "dem");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(login.getString(R.string.error_invalid_password), field(login, R.id.txtLoginPwd).getError().toString());
		// Neither refused tap may start an activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void goodCredentialsOpenTheMainMenu() {
		assertTrue(Screens.signIn("demo", "demo1234") instanceof MainMenu);
	}

	@Test
	public void theKeyboardsActionSignsIn() {
		Activity login = Screens.launch();
		fill(login, "demo", "demo1234");
		// the keyboard's action key sends the field's own action id when it has a label, else its IME action
		EditorInfo keyboard = new EditorInfo();
		// Asking for an input connection makes the field fill the EditorInfo with its own action
		// id, label and IME options.
		InputConnection typing = field(login, R.id.txtLoginPwd).onCreateInputConnection(keyboard);
		typing.performEditorAction(keyboard.actionLabel != null ? keyboard.actionId : keyboard.imeOptions & EditorInfo.IME_MASK_ACTION);
		assertTrue(Screens.next() instanceof MainMenu);
	}

	@Test
	public void rememberRefillsTheFormOnTheNextLaunch() {
		Activity login = Screens.launch();
		fill(login, "demo", "demo1234");
		((CheckBox) login.findViewById(R.id.chkRememberpassword)).setChecked(true);
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(Screens.next() instanceof MainMenu);

		// launch resets LoginActivity.cookies, so the refilled fields and checked box must come
		// from what the app stored, not from the session.
		Activity again = Screens.launch();
		assertEquals("demo", field(again, R.id.txtLoginUser).getText().toString());
		assertEquals("demo1234", field(again, R.id.txtLoginPwd).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.chkRememberpassword)).isChecked());
	}

	@Test
	public void wrongPasswordShowsTheServicesMessage() {
		Activity login = Screens.launch();
		fill(login, "demo", "wrong-password");
		login.findViewById(R.id.btnLogin).performClick();
		// Waiting for a dialog that isn't a ProgressDialog skips the progress shown while the
		// request runs.
		Screens.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Wrong username or password", shadowOf(alert).getMessage().toString());
		// A refusal keeps the login screen open and starts nothing.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void offlineShowsTheNetworkToast() {
		Activity login = Screens.launch();
		ConnectivityManager network = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app refuses before any request, so the toast is checked
		// straight after the tap without waiting.
		shadowOf(network).setActiveNetworkInfo(null);
		fill(login, "demo", "demo1234");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("Please check your network connection.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
