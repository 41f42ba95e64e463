/*
 * Stand-in for the Live SDK's sign-in client (com.microsoft.live), which is not served.
 * Signing in is a sign-in service and is not rebuilt: login opens the local OneDrive account
 * folder, <app files dir>/skydrive, with its Documents, Pictures and Public folders, and answers
 * CONNECTED with a session for it on the UI thread, or NOT_CONNECTED when the folder can't be had.
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class LiveAuthClient {

	private final Context context;

	public LiveAuthClient(Context context, String clientId) {
		this.context = context.getApplicationContext();
	}

	public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
		// Ignores scopes, which the Live SDK asks the user to grant.
		final File account = new File(context.getFilesDir(), "skydrive");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (String folder : LiveConnectClient.FOLDERS.values()) {
					new File(account, folder).mkdirs();
				}
				if (account.isDirectory()) {
					listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(account), null);
				} else {
					listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
				}
			}
		});
	}
}
