/*
 * Shared log-in screen behaviour. Subclasses assign the username and password fields and the
 * layout; login then posts the credentials to the login endpoint while a progress dialog shows. A
 * reply goes to processSuccessfulLogin, which subclasses can extend; it returns an error message
 * when no token came back. Every failure ends in showErrorDialog, which also dismisses the
 * progress dialog.
 */
package net.parentlink.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.parentlink.common.util.ApiJsonObjectRequest;
import net.parentlink.common.util.VolleyListener;

import org.json.JSONObject;

public abstract class LoginBase extends PLActivity {
	protected EditText usernameField;
	protected EditText passwordField;
	/**
	 * Set by a subclass before the menu is created to leave out the change-district item.
	 */
	protected boolean hideChangeDistrict;
	protected ProgressDialog loadingDialog;

	@Override protected String getAnalyticsViewTitle() {
		return "Log in";
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		// The up arrow shows unless the starter passes hideBack as true. PLActivity finishes the
		// screen when it is tapped.
		getActionBar().setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra("hideBack", false));
	}

	/**
	 * Needs a layout with headerText. The login_header string receives the virtual host as its
	 * argument.
	 */
	protected void setupHeaderText() {
		((TextView) findViewById(R.id.headerText)).setText(getString(R.string.login_header, PLUtil.getVirtualHost()));
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (!hideChangeDistrict) {
			menu.add(Menu.NONE, R.id.menu_change_district, Menu.NONE, R.string.change_district);
		}
		return true;
	}

	// The login button's click.
	public void login(View v) {
		final Map<String, String> credentials = new HashMap<>();
		// The username is trimmed, but the password is sent exactly as typed.
		credentials.put("username", usernameField.getText().toString().trim());
		credentials.put("password", passwordField.getText().toString());
		// Blank values fail, e.g. a password of only spaces is rejected here even though it is not
		// trimmed.
		if (!PLUtil.validateString(credentials.get("username")) || !PLUtil.validateString(credentials.get("password"))) {
			showErrorDialog(getString(R.string.missing_login_info));
			return;
		}
		loadingDialog.show();
		new ApiJsonObjectRequest(Request.Method.POST, "login", new JSONObject(credentials), new VolleyListener<JSONObject>(this) {
			@Override public void onResponse(JSONObject response) {
				final String errorMsg = processSuccessfulLogin(response);
				if (errorMsg != null) {
					showErrorDialog(errorMsg);
				}
			}

			@Override public void onErrorResponse(VolleyError error) {
				// The inherited handling runs first, then a generic log-in error is shown in place
				// of any detail.
				super.onErrorResponse(error);
				showErrorDialog(getString(R.string.error_logging_in));
			}
		});
	}

	// Saves the user's token and login id; returns an error message, or null.
	protected String processSuccessfulLogin(JSONObject root) {
		// The dialog is dismissed first, so it closes whether or not the reply holds a token.
		loadingDialog.dismiss();
		if (!PLUtil.validateString(root.optString("token"))) {
			return getString(R.string.invalid_login_info);
		}
		PLUtil.setAuthToken(root.optString("token"));
		// A reply without myID stores an empty string, since optString returns "" for missing
		// keys.
		PLUtil.setLoginID(root.optString("myID"));
		return null;
	}

	protected void showErrorDialog(String message) {
		loadingDialog.dismiss();
		PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
	}
}
