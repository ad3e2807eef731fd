package com.pelnerex.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start (README): the stand-in and the app from its launcher activity, signed in with
 * -Dstart.user and -Dstart.password (the demo account by default) as a user would. Writes a
 * picture and the texts of each screen it reaches under target/start/.
 */
@RunWith(ServiceTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws IOException {
		Activity login = Screens.launch();
		((EditText) login.findViewById(R.id.txtLoginUser)).setText(System.getProperty("start.user", "demo"));
		((EditText) login.findViewById(R.id.txtLoginPwd)).setText(System.getProperty("start.password", "demo1234"));
		save(login, "1-sign-in");
		login.findViewById(R.id.btnLogin).performClick();
		Screens.waitFor("the service's answer", () -> login.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		if (!login.isFinishing()) {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			save(login, "2-sign-in-refused", alert.findViewById(android.R.id.message));
			return;
		}
		MainMenu main = (MainMenu) Screens.next();
		ListView cameras = main.getLocalActivityManager().getActivity("Dashboard").findViewById(R.id.list_id);
		Screens.waitFor("the dashboard", () -> cameras.getCount() > 0);
		save(main, "2-dashboard");
	}

	private static void save(Activity screen, String name, View... more) throws IOException {
		File dir = new File("target/start");
		dir.mkdirs();
		View root = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		texts(root, texts);
		for (View view : more)
			texts(view, texts);
		Files.write(new File(dir, name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println("start: " + name + "\n" + texts);
	}

	private static void texts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0
				&& !(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod))
			texts.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}
}
