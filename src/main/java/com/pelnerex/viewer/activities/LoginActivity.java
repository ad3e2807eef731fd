/*
 * Login screen. onResume fills the form from the "MyPrefsFile" preferences, and attemptLogin
 * checks the network and validates the fields before starting UserLoginTask. That task sends the
 * username and a Base64-encoded password through WebService.connectLogin off the main thread and
 * judges success from the JSON reply. onPostExecute saves or clears the credentials based on the
 * checkbox and then opens MainMenu, or shows the reply message in an alert. The fields muserName,
 * mPassword and message are written before execute or in the background and read across both
 * threads.
 */
package com.pelnerex.viewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnerex.viewer.MainMenu;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.libraries.Base64;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;
import com.pelnerex.viewer.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Public so other classes can open the same preferences file.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    static final String PREF_USERNAME = "username";
    static final String PREF_PASSWORD = "password";
    public static List<Cookie> cookies = new ArrayList<Cookie>();
    AlertDialog alertDialog;
    ConnectionDetector cd;
    Boolean isInternetPresent = false;
    /**
     * A new task is built on each attempt because an AsyncTask can run only once; onPostExecute
     * sets this back to null.
     */
    private UserLoginTask mAuthTask = null;
    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private ProgressDialog pDialog;
    private String muserName;
    /**
     * Filled by the background task with the server's message or a fallback text, and shown in the
     * alert when login fails.
     */
    private String mPassword, message;
    CheckBox chkRememberpassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        cd = new ConnectionDetector(getApplicationContext());
        mEmailView = findViewById(R.id.txtLoginUser);
        chkRememberpassword =  findViewById(R.id.chkRememberpassword);
        mPasswordView =  findViewById(R.id.txtLoginPwd);
        // The custom login action or IME_NULL (a hardware Enter key) submits the form; returning
        // true consumes the event.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clears the password error whether focus is gained or lost.
                mPasswordView.setError(null);
            }
        });


        mLoginFormView = findViewById(R.id.login_form);

        // Not cancelable, so the spinner stays until onPostExecute dismisses it.
        pDialog = new ProgressDialog(this,R.style.AppCompatAlertDialogStyle);

        pDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);

        pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        pDialog.setCancelable(false);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View v = getCurrentFocus();
                // getCurrentFocus can be null, so the keyboard is hidden only when some view has
                // focus.
                if (v != null) imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                attemptLogin();

            }
        });
    }

    protected void onResume(){
        super.onResume();
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String username = settings.getString(PREF_USERNAME, null);
        String password = settings.getString(PREF_PASSWORD, null);
        // Once either value is stored, both fields are filled and the checkbox is ticked, so a
        // saved login shows as remembered.
        if (username != null || password != null || !TextUtils.isEmpty(username) || !TextUtils.isEmpty(password)){
            mEmailView.setText(username);
            mPasswordView.setText(password);
            chkRememberpassword.setChecked(true);
        }
        logHeap("Login-OnResume");
    }


    /**
     * With minimum and maximum fraction digits both 2, every value prints with exactly two
     * decimals, e.g. 0.5 becomes "0.50"; the default DecimalFormat also groups thousands by
     * locale.
     */
    public static void logHeap(String fn)
    {
        Double allocated = Debug.getNativeHeapAllocatedSize() / 1048576.0;
        Double available = Debug.getNativeHeapSize() / 1048576.0;
        Double free = Debug.getNativeHeapFreeSize() / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        DebugReportOnLogcat.ln("debug. =================================");
        DebugReportOnLogcat.ln("debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        DebugReportOnLogcat.ln("functionname:" + fn + ":debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory() / 1048576.0) + "MB of " + df.format(Runtime.getRuntime().maxMemory() / 1048576.0) + "MB (" + df.format(Runtime.getRuntime().freeMemory() / 1048576.0) + "MB free)");
    }

    public void attemptLogin() {
        // Without a connection only a toast is shown; no validation or task runs.
        isInternetPresent = ConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {

        // Created before validation, so when a field check fails this task is never executed.
        mAuthTask = new UserLoginTask(this);

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        muserName = mEmailView.getText().toString().trim();
        // Both values are trimmed, so a password of only spaces counts as empty.
        mPassword = mPasswordView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(mPassword)) {

            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {

            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }


        if (TextUtils.isEmpty(muserName)) {
            mEmailView.setError(getString(R.string.error_field_required));
            // Assigned after the password checks, so when both fields fail the focus goes to the
            // username field.
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The dialog is shown before execute so it is visible while the request runs.
            pDialog.show();
            mAuthTask.execute((Void) null);
        }
        } else {
            Utils.showToast(this, "Please check your network connection.");
        }
    }

    /**
     * Builds a new dialog on each call that shows only the message, with an OK button that just
     * closes it; the field keeps it so onDestroy can cancel it.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status){
        alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Message
        alertDialog.setMessage(message);
        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any open alert so it does not outlive the activity's window; cancel errors are
        // ignored.
        if (alertDialog != null) {
            try {
                alertDialog.cancel();
            } catch (Exception e) {
            }
            alertDialog = null;
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        String errormessage = "";
        ProgressDialog progress;
        Context mycontext;
        Activity myactivity;

        /**
         * The constructor casts the context to Activity, so any other Context throws
         * ClassCastException.
         */
        public UserLoginTask(Context context) {
            mycontext = context;
            myactivity = ((Activity) context);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Base64 of the password bytes in the default charset; this only encodes the value
                // for sending.
                String password = Base64.encodeBytes(mPassword.getBytes());
                JSONObject json = WebService.connectLogin(LoginActivity.this, WebService.LOGIN, muserName, password);
                DebugReportOnLogcat.ln("json response received");
                // A "logged in already" reply counts as success without reading the data field.
                if (json.getString("message").equalsIgnoreCase("logged in already")) {
                    return true;
                } else {
                    String data = json.getString("data");
                    message = json.getString("message");
                    DebugReportOnLogcat.ln("message::: " + message);
                    // A JSON null in data reads back as the text "null", which is treated as
                    // failure with the server's message.
                    if (!(data.equalsIgnoreCase("null"))) {
                        JSONObject object = new JSONObject(data);
                        String sessionId = object.getString("session_id");
                        // Any non-empty session_id means success; the id itself is not kept here.
                        if (!sessionId.equalsIgnoreCase("")) {
                            return true;
                        } else {
                            return false;
                        }


                    } else {

                        return false;
                    }
                }
            } catch (JSONException e) {
                message = "No response from the server";
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            pDialog.dismiss();

            if (success) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                // Each entry goes through its own editor, and apply() writes to disk
                // asynchronously.
                if (chkRememberpassword.isChecked()) {
                    settings.edit().putString(PREF_USERNAME, muserName).apply();
                    settings.edit().putString(PREF_PASSWORD, mPassword).apply();
                } else {
                    // Writing null removes the key; GINGERBREAD is the API level where apply()
                    // first appeared, while the password removal uses the synchronous commit().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        settings.edit().putString(PREF_USERNAME, null).apply();
                    }
                    settings.edit().putString(PREF_PASSWORD, null).commit();
                }
                // Finishing after starting MainMenu keeps the login screen out of the back stack.
                Intent mainMenu = new Intent(LoginActivity.this, MainMenu.class);
                myactivity.startActivity(mainMenu);
                LoginActivity.this.finish();
            } else {
                // Shows either the server's message or the fallback text set in the JSON error
                // path.
                showAlertDialog(mycontext, "", message, false);
            }
        }

    }
}
