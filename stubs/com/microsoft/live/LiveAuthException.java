/*
 * Stand-in for the Live SDK's sign-in error (com.microsoft.live), which is not served.
 */
package com.microsoft.live;

public class LiveAuthException extends Exception {

	public LiveAuthException(String message) {
		super(message);
	}
}
