package com.pelnerex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.pelnerex.viewer.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J1: sign in. */
@RunWith(ServiceTestRunner.class)
public class SignInTest {
	@Test
	public void launcherRefusesAnEmptyUserName() {
		Activity login = Screens.launch();
		assertTrue(login instanceof LoginActivity);
		((EditText) login.findViewById(R.id.txtLoginPwd)).setText("demo1234");
		login.findViewById(R.id.btnLogin).performClick();
		EditText user = login.findViewById(R.id.txtLoginUser);
		assertEquals(login.getString(R.string.error_field_required), user.getError().toString());
	}

	@Test
	public void goodCredentialsOpenTheMainMenu() {
		assertTrue(Screens.signIn("demo", "demo1234") instanceof MainMenu);
	}
}
