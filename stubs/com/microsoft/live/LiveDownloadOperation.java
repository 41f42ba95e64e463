/*
 * Stand-in for the Live SDK's running download (com.microsoft.live), which is not served.
 */
package com.microsoft.live;

public class LiveDownloadOperation extends LiveOperation {

	LiveDownloadOperation() {
		super(null);
	}
}
