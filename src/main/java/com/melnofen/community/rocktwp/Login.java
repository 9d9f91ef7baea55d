/*
 * Login screen built on LoginBase that signs users in with a username and password, or through
 * Google or Facebook. onCreate fills the form, shows the optional provider buttons and links, and
 * registers the Facebook callback. onActivityResult runs the Google flow through the account
 * chooser, a consent screen or a web view, and ThirdPartyLoginTask then sends the provider token
 * to the server. If one account comes back, setAccountData and GetUserData finish the login; if
 * several come back, a chooser dialog opens whose rows call thirdPartyAccountSelected.
 * processSuccessfulLogin checks that the user may use the app, and GetUserData clears the stored
 * credentials when it returns an error.
 */
package com.melnofen.community.rocktwp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.CustomLink;
import net.parentlink.common.LoginBase;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.util.ApiJsonObjectRequest;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends LoginBase
{
	/**
	 * Built by showAccountSelectionDialog and kept here so that thirdPartyAccountSelected can
	 * dismiss it once a row is tapped.
	 */
	private AlertDialog accountChooserDialog;

	// a map of dev passwords for various host names. You can add an entry here to prefill username/password automatically.
	@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
	private static final Map<String, Map<String, String>> devPasswords = new HashMap<String, Map<String, String>>() {{
		// Keyed by virtual host; onCreate reads the "username" and "password" keys from each inner
		// map.
		put("dev1.example", new HashMap<>());
		get("dev1.example").put("username", "DEV_USERNAME_1");
		get("dev1.example").put("password", "DEV_PASSWORD");
		put("dev2.example", new HashMap<>());
		get("dev2.example").put("username", "DEV_USERNAME_1");
		get("dev2.example").put("password", "DEV_PASSWORD");
		put("dev3.example", new HashMap<>());
		get("dev3.example").put("username", "DEV_USERNAME_2");
		get("dev3.example").put("password", "DEV_PASSWORD");
	}};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		setupHeaderText();

		// The help text is shown only when PLUtil.validateString accepts the setting; an empty
		// default leaves the view as the layout has it.
		final String helpText = SettingsManager.getString(Setting.LoginHelpText, "");
		if (PLUtil.validateString(helpText))
		{
			((TextView) findViewById(R.id.helpText)).setText(helpText);
			findViewById(R.id.helpText).setVisibility(View.VISIBLE);
		}

		usernameField = findViewById(R.id.username);
		passwordField = findViewById(R.id.password);

		final String username = PLUtil.getLoginID();
		final String virtualHost = PLUtil.getVirtualHost();

		// A dev host entry takes priority and fills both fields; otherwise only the username is
		// prefilled, and only if one was saved.
		if (devPasswords.containsKey(virtualHost))
		{
			final Map<String, String> info = devPasswords.get(virtualHost);
			usernameField.setText(info.get("username"));
			passwordField.setText(info.get("password"));
		}
		else if (PLUtil.validateString(username))
		{
			usernameField.setText(username);
		}

		final boolean google = SettingsManager.getBoolean(Setting.GoogleLogin, false);
		final boolean facebook = SettingsManager.getBoolean(Setting.FacebookLogin, false);
		final View all3rdParty = findViewById(R.id.third_party_options);

		// The shared container is revealed only when at least one provider is enabled, then each
		// enabled button is shown on its own.
		if (google || facebook)
		{
			all3rdParty.setVisibility(View.VISIBLE);
			if (google)
			{
				all3rdParty.findViewById(R.id.login_google).setVisibility(View.VISIBLE);
			}
			if (facebook)
			{
				all3rdParty.findViewById(R.id.login_facebook).setVisibility(View.VISIBLE);
				FacebookSdk.sdkInitialize(PLApplication.getContext());
			}
		}

		final Button loginButton = findViewById(R.id.loginButton);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				// Pressing Done on the password keyboard acts like tapping the login button;
				// returning false keeps the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					loginButton.performClick();
				}
				return false;
			}
		});

		// This is an inherited field; it is set for branded builds or when the screen was opened
		// from the home screen.
		hideChangeDistrict = PLUtil.isBranded() || getIntent().getBooleanExtra("fromHomeScreen", false);

		// Forgot password is on by default and opens the host's reset page in CustomLink; when
		// turned off, the link is removed from the layout.
		if (SettingsManager.getBoolean(Setting.ShowForgotPassword, true))
		{
			findViewById(R.id.forgotPasswordLink).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					final Intent i = new Intent(Login.this, CustomLink.class);
					final String forgotPasswordUrl = "https://" + PLUtil.getVirtualHost() + "/main/login/forgot-password";
					i.putExtra("url", forgotPasswordUrl);
					i.putExtra("title", "Login");
					startActivity(i);
				}
			});
		}
		else
		{
			findViewById(R.id.forgotPasswordLink).setVisibility(View.GONE);
		}

		// The terms link stays in its layout state unless the EULA setting is on, which it is not
		// by default.
		if (SettingsManager.getBoolean(Setting.HasEula, false))
		{
			findViewById(R.id.termsAndConditionsText).setVisibility(View.VISIBLE);
			findViewById(R.id.termsAndConditionsText).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					final Intent i = new Intent(Login.this, CustomLink.class);
					final String url = "https://" + PLUtil.getVirtualHost() + "/main/login/eula";
					i.putExtra("url", url);
					i.putExtra("title", "Login");
					startActivity(i);
				}
			});
		}

		// The callback manager is created on every onCreate, even with Facebook login off, because
		// onActivityResult forwards every result to it without a null check.
		FacebookSdk.sdkInitialize(PLApplication.getContext());
		mFacebookCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				// No token is passed here; ThirdPartyLoginTask reads the current Facebook access
				// token itself.
				new ThirdPartyLoginTask().execute("FACEBOOK");
			}

			@Override
			public void onCancel()
			{
				// A cancel only logs, and the user stays on the form.
				PLLog.error("Facebook login cancelled.");
			}

			@Override
			public void onError(FacebookException e)
			{
				PLUtil.getAlertDialogBuilder(Login.this)
					.setTitle(R.string.error)
					.setMessage("Facebook is currently unavailable. Please choose another method or try again later.")
					.setNeutralButton(android.R.string.ok, null)
					.show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;
		// Change district is triggered by its menu item, or by the Up button when public info is
		// off and the build is not branded; all other items go to the base class.
		final boolean changeDistrict = item.getItemId() == R.id.menu_change_district ||
			(item.getItemId() == android.R.id.home && !PLUtil.isPublicInfoEnabled() && !PLUtil.isBranded());
		if (changeDistrict)
		{
			PLUtil.changeDistrict(this);
			ret = true;
		}
		else
		{
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected String processSuccessfulLogin(JSONObject root)
	{
		String errorMsg = null;

		// Only accounts the server marks as allowed go through the base processing; a missing flag
		// counts as false.
		if (root.optBoolean("canLoginToCommunityApp"))
		{
			errorMsg = super.processSuccessfulLogin(root);

			if (errorMsg == null)
			{
				// This runs only when the base processing reports no error.
				PLUtil.clearUpdatedTime(net.parentlink.common.PLUtil.Resource.INBOX);

				// update the gcm token now that we've logged in.
				PLUtil.execute(new Runnable() {
					@Override
					public void run()
					{
						Api.GcmTokenRegister();
					}
				});

				// When the screen was opened from the home screen, finishing returns there;
				// otherwise HomeScreen starts with CLEAR_TOP, which removes the activities above
				// an existing HomeScreen.
				if (!getIntent().getBooleanExtra("fromHomeScreen", false))
				{
					final Intent i = new Intent(this, HomeScreen.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
				finish();

				PLUtil.analyticsTrackEvent(this, "Log in");
			}
		}
		else
		{
			// Here a known user lacks app access and admins get their own message; without
			// roleTypes, the credentials are treated as invalid.
			final JSONArray roleTypes = root.optJSONArray("roleTypes");
			if (roleTypes != null)
			{
				Boolean userIsAdmin = false;
				for (int i = 0; i < roleTypes.length(); i++)
				{
					if ("ADMIN".equals(roleTypes.optString(i)))
					{
						userIsAdmin = true;
					}
				}

				if (userIsAdmin)
					errorMsg = getString(R.string.no_access_admin);
				else
					errorMsg = getString(R.string.no_access);

				PLUtil.analyticsTrackEvent(this, "Invalid role type");
			}
			else
			{
				errorMsg = getString(R.string.invalid_login_info);
				PLUtil.analyticsTrackEvent(this, "Invalid credentials");
			}
		}

		return errorMsg;
	}

	// include corresponding activity/account request codes here
	public static final int REQUEST_CODE_GOOGLE_WEBVIEW = 445;
	public static final int REQUEST_CODE_GOOGLE_NORMAL = 46645;
	public static final int REQUEST_CODE_FACEBOOK = 32665;
	public static final int REQUEST_CODE_GOOGLE_CONSENT = 0;

	private CallbackManager mFacebookCallbackManager;
	/**
	 * Holds the account that is waiting for consent; it is set before the consent screen starts,
	 * and the consent branch reads it from here rather than from the result data.
	 */
	private Account mGoogleAccount;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook callback manager expects to handle ALL activity results, but won't do anything bad if it does.
		mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case REQUEST_CODE_GOOGLE_CONSENT:
			case REQUEST_CODE_GOOGLE_NORMAL:
				// RESULT_FIRST_USER is what this screen treats as "add another account", which
				// routes to the web view sign-in instead of the device account.
				if (resultCode == RESULT_FIRST_USER)
				{
					//  add another account
					Intent i = new Intent(this, GoogleLoginWebView.class);
					i.putExtra("title", getString(R.string.login_with_google));
					startActivityForResult(i, REQUEST_CODE_GOOGLE_WEBVIEW);
				}
				else if (resultCode == RESULT_OK)
				{
					// After consent the token is asked for again, for the account chosen before.
					final Account a = requestCode == REQUEST_CODE_GOOGLE_CONSENT ? mGoogleAccount : data.getParcelableExtra("account");
					final AccountManager manager = AccountManager.get(this);

					if (manager != null)
					{
						// The stored token is invalidated first so that getAuthToken fetches a
						// fresh one instead of returning the cached token.
						manager.invalidateAuthToken("com.google", SettingsManager.getString(Setting.GoogleToken, ""));
						// With a null handler, AccountManager runs the callback on the main
						// thread, so the dialogs and activity starts below run on the UI thread.
						manager.getAuthToken(a, "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email", new Bundle(), Login.this, new AccountManagerCallback<Bundle>()
						{
							@Override
							public void run(AccountManagerFuture<Bundle> result)
							{
								// If getResult throws, extras stays null and the generic error
								// dialog is shown.
								Bundle extras = null;
								try
								{
									extras = result.getResult();
								}
								catch (OperationCanceledException | IOException | AuthenticatorException e)
								{
									e.printStackTrace();
								}

								if (extras == null)
								{
									showErrorDialog(getString(R.string.error));
								}
								else if (extras.containsKey(AccountManager.KEY_INTENT))
								{
									// The account manager needs user consent; onActivityResult gets
									// its result and asks for the token again.
									mGoogleAccount = a;
									startActivityForResult((Intent) extras.get(AccountManager.KEY_INTENT), REQUEST_CODE_GOOGLE_CONSENT);
								}
								else if (extras.containsKey(AccountManager.KEY_AUTHTOKEN))
								{
									final String token = extras.getString(AccountManager.KEY_AUTHTOKEN);
									// The token is saved so that the next Google attempt can
									// invalidate it before it asks again.
									SettingsManager.setString(Setting.GoogleToken, token);

									new ThirdPartyLoginTask().execute("GOOGLE", token);
								}
								else
								{
									showErrorDialog(getString(R.string.error_logging_in));
								}
							}
						}, null);
					}
				}
				break;
			case REQUEST_CODE_GOOGLE_WEBVIEW:
				// A web view success gives an auth code, which the server exchanges for an access
				// token before the usual third-party login.
				if (resultCode == RESULT_OK)
				{
					final String authCode = data.getStringExtra("auth_code");
					Api.GoogleTokenExchange(authCode, new VolleyListener<JSONObject>(this)
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							super.onErrorResponse(error);
							PLUtil.analyticsTrackEvent("Login - Google", "Login fail");
							showErrorDialog(getString(R.string.error_logging_in));
						}

						@Override
						public void onResponse(JSONObject response)
						{
							super.onResponse(response);
							if (response.has("access_token"))
							{
								PLUtil.analyticsTrackEvent("Login - Google", "Login success");
								new ThirdPartyLoginTask().execute("GOOGLE", response.optString("access_token"));
							}
							else
							{
								// A response without access_token goes down the same error path:
								// analytics, then the error dialog.
								onErrorResponse(null);
							}
						}
					});
				}
				else
				{
					// Any result other than OK from the web view goes back to the device account
					// chooser.
					final Intent i = new Intent(this, GoogleAccountChooser.class);
					startActivityForResult(i, REQUEST_CODE_GOOGLE_NORMAL);
				}
				break;
		}
	}

	public void facebookLogin(View v)
	{
		PLUtil.analyticsSendView("Login - Facebook");

		// Only the email read permission is requested; the result reaches the callback registered
		// in onCreate through the forwarding in onActivityResult.
		final List<String> readPerms = PLUtil.newArrayList("email");
		LoginManager.getInstance().logInWithReadPermissions(this, readPerms);
	}

	public void googleLogin(View v)
	{
		// Google login always starts at the device account chooser, which can route on to the web
		// view.
		final Intent i = new Intent(this, GoogleAccountChooser.class);
		startActivityForResult(i, REQUEST_CODE_GOOGLE_NORMAL);
	}

	public void thirdPartyAccountSelected(View v)
	{
		if (accountChooserDialog != null)
		{
			accountChooserDialog.dismiss();
		}

		// Each row's content view carries its account JSON as a tag, set in
		// showAccountSelectionDialog.
		JSONObject account = (JSONObject) v.getTag();
		setAccountData(account);
	}

	public void setAccountData(JSONObject account)
	{
		// The token and ID are stored before GetUserData runs because it loads the user with them;
		// GetUserData clears them again on cancel or error.
		PLUtil.setAuthToken(account.optString("token"));
		PLUtil.setLoginID(account.optString("myID"));
		new GetUserData().execute();
	}

	@SuppressLint(value = "InflateParams")
	public void showAccountSelectionDialog(JSONArray accounts, String type)
	{
		PLUtil.analyticsSendView("Log in - Third Party - Choose Account");

		// The loading dialog left from ThirdPartyLoginTask is closed before the chooser appears.
		if (loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}

		ViewGroup accountSelectionView = (ViewGroup) getLayoutInflater().inflate(R.layout.third_party_account_selection, null, false);

		((TextView) accountSelectionView.findViewById(R.id.third_party_note)).setText(getString(R.string.third_party_multiple_account_chooser_description, type));

		// Entries that are not JSON objects are skipped; each account adds a row with its name,
		// its role and one secondary line per organisation name.
		for (int i = 0; i < accounts.length(); i++)
		{

			JSONObject a = accounts.optJSONObject(i);
			if (a != null)
			{
				View v = getLayoutInflater().inflate(R.layout.list_row_3rd_party_login, accountSelectionView, false);

				View container = v.findViewById(R.id.content);

				container.setTag(a);

				((TextView) container.findViewById(R.id.account_name)).setText(a.optString("name"));
				((TextView) container.findViewById(R.id.account_role)).setText(a.optString("roleType"));

				JSONArray orgs = a.optJSONArray("orgNames");
				for (int j = 0; j < orgs.length(); j++)
				{
					TextView o = (TextView) getLayoutInflater().inflate(R.layout.text_secondary, (ViewGroup) v, false);
					o.setText(orgs.optString(j));
					((ViewGroup) container).addView(o);
				}

				((ViewGroup) accountSelectionView.getChildAt(0)).addView(v);
			}
		}

		// The dialog has no buttons, so it closes only through a row tap or a cancel.
		accountChooserDialog = PLUtil.getAlertDialogBuilder(this)
			.setTitle(getString(R.string.choose_an_account))
			.setView(accountSelectionView)
			.create();

		accountChooserDialog.show();
	}

	/**
	 * Loads the user with the credentials set by setAccountData and finishes the login through
	 * processSuccessfulLogin.
	 */
	private class GetUserData extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected void onPreExecute()
		{
			// Cancelling the loading dialog wipes the credentials and cancels the task; a
			// cancelled AsyncTask skips onPostExecute.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface)
				{

					// clear the login information
					PLUtil.setAuthToken(null);
					PLUtil.setLoginID(null);

					// cancel the task
					cancel(true);

					// hide the dialog
					dialogInterface.dismiss();
				}
			});

			// The dialog may already be showing, because ThirdPartyLoginTask leaves it open when a
			// single account is chosen automatically.
			if (!loadingDialog.isShowing())
			{
				loadingDialog.show();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... ignored)
		{
			// This blocks the worker thread until the request ends; onPostExecute treats a null
			// result as a loading error.
			return Api.UserGet(new VolleyFuture<>()).getOrNull();
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject)
		{
			// The listener is removed so that a later cancel of the shared dialog no longer clears
			// the credentials.
			loadingDialog.setOnCancelListener(null);

			if (jsonObject != null)
			{
				// An error leaves no credentials behind, as a cancel does.
				final String errorMsg = processSuccessfulLogin(jsonObject);
				if (errorMsg != null)
				{
					PLUtil.setAuthToken(null);
					PLUtil.setLoginID(null);
					showErrorDialog(errorMsg);
				}
			}
			else
			{
				showErrorDialog(getString(R.string.loading_error));
			}
		}
	}

	/**
	 * Sends a Facebook or Google token to the server off the UI thread. The result is an error
	 * string, one account object, or an array of accounts to choose from.
	 */
	private class ThirdPartyLoginTask extends AsyncTask<String, Void, Object>
	{
		/**
		 * The provider name used in the chooser text; it is written in doInBackground and read in
		 * onPostExecute, which AsyncTask runs afterwards.
		 */
		String type;

		@Override
		protected void onPreExecute()
		{
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface)
				{
					// Unlike in GetUserData, a cancel here clears nothing, because no credentials
					// have been stored yet.
					cancel(true);
					dialogInterface.dismiss();
				}
			});
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(String... parameters)
		{
			Object ret = null;

			ApiJsonObjectRequest request = null;

			// The first parameter names the provider, and GOOGLE also needs the token as the
			// second; any other value leaves request null, and the task returns null.
			switch (parameters[0])
			{
				case "FACEBOOK":
				{
					type = "Facebook";

					final String token = AccessToken.getCurrentAccessToken().getToken();

					request = Api.FacebookLogin(token, new VolleyFuture<JSONObject>());
					break;
				}

				case "GOOGLE":
				{
					type = "Google";

					final String token = parameters[1];

					request = Api.GoogleLogin(token, new VolleyFuture<JSONObject>());
					break;
				}
			}

			if (request != null)
			{
				try
				{
					// This blocks until the server answers; an ERROR key turns the result into
					// that message.
					final JSONObject response = request.get();

					if (response.has("ERROR"))
					{
						ret = response.optString("ERROR");
					}
					else
					{
						ret = response.optJSONArray("SUCCESS");
						// One account or none is unwrapped to a single object (none gives null,
						// which shows a loading error); a SUCCESS array of length 2 stays an array
						// and opens the chooser.
						if (((JSONArray) ret).length() <= 1)
						{
							ret = ((JSONArray) ret).optJSONObject(0);
						}
					}
				}
				catch (InterruptedException | ExecutionException e)
				{
					// An interruption or a failed request becomes the generic login error message.
					ret = getString(R.string.error_logging_in);
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			String errorMsg = null;
			loadingDialog.setOnCancelListener(null);

			if (result == null)
			{
				errorMsg = getString(R.string.loading_error);
			}
			else if (result instanceof String)
			{
				errorMsg = (String) result;
			}
			else if (result instanceof JSONObject)
			{
				// A single account logs in directly, without a chooser.
				setAccountData((JSONObject) result);
			}
			else if (result instanceof JSONArray)
			{
				final JSONArray accounts = (JSONArray) result;
				showAccountSelectionDialog(accounts, type);
			}

			if (errorMsg != null)
			{
				showErrorDialog(errorMsg);
			}
		}
	}
}
