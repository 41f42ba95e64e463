/*
 * Stand-in for Google Play services' "the user must act" sign-in failure, which
 * google-api-client-android wraps as UserRecoverableAuthIOException; its intent is the screen the
 * user acts on. The stand-in GoogleAuthUtil never needs one, but the client's classes name it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
