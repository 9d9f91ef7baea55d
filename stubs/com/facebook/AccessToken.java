// Stand-in for the Facebook SDK's access token: nobody is signed in unless a test sets the current token.
package com.facebook;

public class AccessToken {
	private static AccessToken current;
	private final String token;

	/**
	 * The SDK's token needs more fields.
	 */
	public AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getToken() {
		return token;
	}
}
