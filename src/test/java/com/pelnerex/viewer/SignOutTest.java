package com.pelnerex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelnerex.viewer.activities.LoginActivity;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;

import videoservice.StubServer;

/** Sign out. */
@RunWith(ServiceTestRunner.class)
public class SignOutTest {
	@Test
	public void logOutEndsTheSessionAndOpensTheSignInScreen() {
		Set<Thread> before = Screens.timers();
		MainMenu main = (MainMenu) Screens.signIn("demo", "demo1234");
		String session = LoginActivity.cookies.get(0).getValue();
		assertTrue(StubServer.sessionValid(session));
		View logOut = main.findViewById(R.id.btnLogOut);
		assertEquals(View.VISIBLE, logOut.getVisibility());
		logOut.performClick();
		assertTrue(Screens.next() instanceof LoginActivity);
		assertTrue(main.isFinishing());
		assertFalse(StubServer.sessionValid(session));

		// the finished menu is destroyed, and its 60 s refresh timer ends with it
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		Screens.waitFor("the menu's timer to end", () -> before.containsAll(Screens.timers()));
	}
}
