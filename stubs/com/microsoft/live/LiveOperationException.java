/*
 * Stand-in for the Live SDK's request error (com.microsoft.live), which is not served.
 */
package com.microsoft.live;

public class LiveOperationException extends Exception {

	public LiveOperationException(String message) {
		super(message);
	}
}
