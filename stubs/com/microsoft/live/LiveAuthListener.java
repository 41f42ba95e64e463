/*
 * Stand-in for the Live SDK's sign-in listener (com.microsoft.live), which is not served.
 */
package com.microsoft.live;

public interface LiveAuthListener {

	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
