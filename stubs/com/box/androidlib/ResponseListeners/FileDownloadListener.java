/*
 * Stand-in for the Box SDK's download listener (com.box.androidlib), which is not served. Every
 * download ends with exactly one onComplete or onIOException.
 */
package com.box.androidlib.ResponseListeners;

import java.io.IOException;

public interface FileDownloadListener {

	/** status is "download_ok" or "download_cancelled". */
	void onComplete(String status);

	void onIOException(IOException e);

	/** Bytes received so far. */
	void onProgress(long bytesDownloaded);
}
