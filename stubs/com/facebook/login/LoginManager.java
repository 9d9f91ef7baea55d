// Stand-in for the Facebook SDK's login manager: no Facebook service is reached; a login succeeds only
// when a test has set the current access token, and otherwise answers "not signed in" through onError.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	/**
	 * Answers at once, unlike the SDK, which opens a login screen.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (!FacebookSdk.isInitialized()) {
			throw new FacebookException("The SDK has not been initialized.");
		}
		if (AccessToken.getCurrentAccessToken() == null) {
			callback.onError(new FacebookException("Not signed in to Facebook."));
		} else {
			callback.onSuccess(new LoginResult());
		}
	}
}
