/*
 * Stand-in for the Live SDK's download listener (com.microsoft.live), which is not served. Every
 * download ends with exactly one onDownloadCompleted or onDownloadFailed.
 */
package com.microsoft.live;

public interface LiveDownloadOperationListener {

	void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation);

	void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);

	void onDownloadCompleted(LiveDownloadOperation operation);
}
