/*
 * Stand-in for the Live SDK's upload listener (com.microsoft.live), which is not served. Every
 * upload ends with exactly one onUploadCompleted or onUploadFailed.
 */
package com.microsoft.live;

public interface LiveUploadOperationListener {

	void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);

	void onUploadFailed(LiveOperationException exception, LiveOperation operation);

	/** The operation's result is the new file, or an "error" object. */
	void onUploadCompleted(LiveOperation operation);
}
