/*
 * Stand-in for the Box SDK's upload listener (com.box.androidlib), which is not served. Every
 * upload ends with exactly one of the calls other than onProgress.
 */
package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.BoxFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public interface FileUploadListener {

	/** status is "upload_ok" (with the file) or "upload_cancelled". */
	void onComplete(BoxFile file, String status);

	void onIOException(IOException e);

	void onMalformedURLException(MalformedURLException e);

	void onFileNotFoundException(FileNotFoundException e);

	/** Bytes sent so far of the current file. */
	void onProgress(long bytesUploaded);
}
