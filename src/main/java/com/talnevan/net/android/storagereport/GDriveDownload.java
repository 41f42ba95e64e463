/*
 * Downloads a list of Google Drive files, one at a time, into a local directory on a background
 * thread while a horizontal progress dialog shows the file count and a per-file percentage. The
 * constructor builds and shows the dialog, and AsyncTaskActivity must be called before the task
 * runs, because doInBackground builds the target directory from srcDir. Each file is streamed
 * through MediaHttpDownloader into a local file; its name then goes into completed_list and
 * progress is published. The progress listener rewrites the dialog text through the activity's UI
 * thread. When the task finishes or is cancelled, the dialog is dismissed and a report of
 * completed names is shown; attach and detach swap the activity used for toasts, auth prompts and
 * the report.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The result is true only when every entry was written without an exception or a cancel; the Long
 * progress values carry no data.
 */
public class GDriveDownload extends AsyncTask<Void, Long, Boolean> {
	private Drive mservice;
	private String mPath;
	private DirObj[] mFilesToUpload;
	private ProgressDialog mDialog;
	private String filename, fileid;
	private String srcDir;
	private int mCurrentFileIndex;
	private int mFilesUploaded;

	private Context mContext;
	Activity mActivity;
	/**
	 * Holds the sum of every entry's size, added in the constructor; the compound += casts each
	 * long addend into this int.
	 */
	int totalBytes = 0;
	/**
	 * Holds the size of the file now downloading, used by the listener as the divisor for its
	 * percentage.
	 */
	long indBytes = 0;

	final static int REQUEST_ACCOUNT_PICKER = 1;
	final static int REQUEST_AUTHORIZATION = 2;
	final static int CAPTURE_IMAGE = 3;
	/**
	 * Names of files fully written, in download order, and the backing list for the report
	 * adapter.
	 */
	ArrayList<String> completed_list = new ArrayList<String>();

	public GDriveDownload(Context context, Drive service, String dropboxPath,
			DirObj[] filesToUpload) {
		mContext = context.getApplicationContext();
		mservice = service;
		mPath = dropboxPath;

		mFilesUploaded = 0;
		mFilesToUpload = filesToUpload;
		mCurrentFileIndex = 0;

		for (int i = 0; i < mFilesToUpload.length; i++) {
			Long bytes = mFilesToUpload[i].size;
			totalBytes += bytes;
		}

		// The dialog uses the caller's context rather than mContext, because a dialog needs an
		// activity window. Its maximum is the file count, not the byte total.
		mDialog = new ProgressDialog(context);
		mDialog.setMax(filesToUpload.length);
		mDialog.setMessage("Downloading file 1 / " + filesToUpload.length);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		// cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
		// onPostExecute.
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel(true);
					}
				});

		mDialog.show();
	}

	public void AsyncTaskActivity(Activity a, String rootDir) {
		mActivity = a;
		srcDir = rootDir;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			mservice.files().list();
			for (int i = 0; i < mFilesToUpload.length; i++) {
				mCurrentFileIndex = i;
				filename = mFilesToUpload[i].name;
				fileid = mFilesToUpload[i].fileid;
				indBytes = mFilesToUpload[i].size;
				// A missing directory is created once; if mkdirs fails, the IOException ends the
				// whole batch through the catch below.
				File parentDir = new File(srcDir);
				if (!parentDir.exists() && !parentDir.mkdirs()) {
					throw new IOException("Unable to create parent directory");
				}
				// The stream is opened before the request, so an existing local file of the same
				// name is overwritten.
				java.io.OutputStream out = new FileOutputStream(resolveInside(parentDir, filename));
				try {
					Drive.Files.Get getter = mservice.files().get(fileid);
					MediaHttpDownloader downloader = getter
							.getMediaHttpDownloader();
					// With direct download disabled, the downloader fetches in chunks, so the
					// listener receives a MEDIA_IN_PROGRESS call per chunk.
					downloader.setDirectDownloadEnabled(false);
					downloader
							.setProgressListener(new FileDownloadProgressListener());
					downloader.download(new GenericUrl(
							mFilesToUpload[i].url), out);
					out.flush();
				} finally {
					out.close();
				}
				// Cancellation is checked only after a file has been written, so a cancelled task
				// skips the remaining entries and does not add the current one to the list.
				if (isCancelled())
					return false;
				completed_list.add(filename);
				mFilesUploaded++;
				// The value is ignored; onProgressUpdate reads the current index, finished count
				// and filename fields.
				publishProgress(0L);
			}
			return true;
		} catch (UserRecoverableAuthIOException e) {
			if (mActivity != null) {
				mActivity.startActivityForResult(e.getIntent(),
						REQUEST_AUTHORIZATION);
			}
		} catch (SecurityException e) {
			showToast("Security excption. : " + e.getMessage());
	
		} catch (IOException e) {
	
			showToast("Read/Write exception : " + e.getMessage());
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Runs on the UI thread. For example, after the second of five files the index is 1 and
		// the count is 2, giving "Downloading file 2 / 5" and a bar at 2.
		mDialog.setMessage("Downloading file " + (mCurrentFileIndex + 1) + " / "
				+ mFilesToUpload.length + "\n" + filename);
		mDialog.setProgress(mFilesUploaded);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The dismiss is guarded because the dialog's window may already be gone if its activity
		// was destroyed.
		try {
			mDialog.dismiss();
		} catch (Exception e) {
	
		}
		if (result)
			showToast("Download finished");
	
		try {
			showReport();
		} catch (Exception e) {
	
		}
	}

	@Override
	protected void onCancelled(Boolean result) {
		super.onCancelled(result);
		try {
			mDialog.dismiss();
		} catch (Exception e) {

		}
		try {
			showReport();
		} catch (Exception e) {

		}
	}

	/**
	 * Posting through the activity lets the worker thread call this method; while detached, the
	 * message is dropped.
	 */
	public void showToast(final String toast) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Maps the extension to a MIME type, for example "a/photo.png" gives "png" and then
	 * "image/png". The result is null when the extension is unknown.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * The base path gets a trailing separator so that base "/d/b" does not accept "/d/bc/x". A
	 * name such as "../x" resolves to "/d/x", fails the prefix check and throws.
	 */
	private static File resolveInside(File base, String name)
			throws IOException {
		File target = new File(base, name);
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Sends a GET through the service's authorized request factory and returns the response body;
	 * the caller owns and must close the stream.
	 */
	private static InputStream downloadFile(Drive service, String downloadUrl)
			throws IOException {

		HttpResponse resp = service.getRequestFactory()
				.buildGetRequest(new GenericUrl(downloadUrl)).execute();
		return resp.getContent();

	}

	/**
	 * The downloader calls this on the worker thread, so each dialog update is posted to the UI
	 * thread.
	 */
	public class FileDownloadProgressListener implements
			MediaHttpDownloaderProgressListener {
		public FileDownloadProgressListener() {
		}

		@Override
		public void progressChanged(MediaHttpDownloader downloader) {
			if (mActivity != null) {
				switch (downloader.getDownloadState()) {
				case MEDIA_IN_PROGRESS:
					// Adding 0.5 before the int cast rounds to the nearest percent, for example
					// 300 of 800 bytes gives 37.5 + 0.5, which is 38.
					final int percent = (int) ((100.0 * downloader
							.getNumBytesDownloaded()) / (indBytes) + 0.5);
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mDialog.setMessage("Downloading file  "
									+ (mCurrentFileIndex + 1) + " / "
									+ mFilesToUpload.length + "\n" + filename
									+ " download is in progress: " + percent
									+ "%");
						}
					});
					break;
				case MEDIA_COMPLETE:
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mDialog.setMessage("Downloading file "
									+ (mCurrentFileIndex + 1) + " / "
									+ mFilesToUpload.length + "\n" + filename
									+ " download is Complete!");
						}
					});
					break;
				default:
					break;
				}

			}
		}
	}

	/**
	 * While detached, toasts, auth prompts and listener updates are skipped, and showReport
	 * throws, which its callers swallow.
	 */
	void detach() {
		mActivity = null;
	}

	void attach(Activity a) {
		mActivity = a;
	}

	/**
	 * Builds a list dialog from completed_list; tapping a row or OK finishes the activity.
	 */
	void showReport() {
		ArrayAdapter<String> aa = new ArrayAdapter<String>(mActivity,
				R.layout.bookmarksrow, R.id.bookmarksobjname, completed_list);

		AlertDialog.Builder addAlert = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View addView = inflater.inflate(R.layout.bookmarksfolderselect, null);
		addAlert.setTitle(
				"Downloaded " + mFilesUploaded + " of "
						+ mFilesToUpload.length + ". Downloaded file list:")
				.setAdapter(aa, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							mActivity.finish();
						} catch (Exception e) {

						}
					}
				}).setCancelable(true)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							mActivity.finish();
						} catch (Exception e) {
							
						}
					}
				}).setView(addView).show();

	}
}
