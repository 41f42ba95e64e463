/*
 * Stand-in for the Live SDK's sign-in client (com.microsoft.live), which is not served.
 * Signing in is a sign-in service and is not rebuilt.
 */
package com.microsoft.live;

import android.content.Context;

public class LiveAuthClient {

	public LiveAuthClient(Context context, String clientId) {
	}
}
