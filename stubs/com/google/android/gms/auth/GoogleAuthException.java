/* Stand-in for Google Play services' sign-in failure (see GoogleAuthUtil in this folder). */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
