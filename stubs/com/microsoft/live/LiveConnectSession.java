/*
 * Stand-in for the Live SDK's session (com.microsoft.live), which is not served: the signed-in
 * account, a local folder.
 */
package com.microsoft.live;

import java.io.File;

public class LiveConnectSession {

	final File account;

	LiveConnectSession(File account) {
		this.account = account;
	}
}
