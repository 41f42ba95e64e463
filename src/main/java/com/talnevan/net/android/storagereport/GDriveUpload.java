/*
 * Uploads local files, one at a time, into a single app folder on Google Drive on a background
 * thread while a progress dialog shows file and percentage progress. Before the first upload,
 * createFolder pages through the whole Drive listing for an untrashed folder with the app's title,
 * or inserts one, and stores its id in the static mRootDirId for later tasks. Each file is sent
 * through a chunked insert whose progress listener rewrites the dialog from the UI thread, and
 * each finished name goes into completed_list. When the task finishes or is cancelled, the dialog
 * is dismissed, the first file is deleted when the zip flag is set, and a report of uploaded names
 * is shown. attach and detach swap the activity used for toasts, auth prompts and the report.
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
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The result is true only when every file was inserted without an exception or a cancel; the Long
 * progress values carry no data.
 */
public class GDriveUpload extends AsyncTask<Void, Long, Boolean> {
	/**
	 * This is static, so once found or created the folder id is reused by later uploads until an
	 * account is picked again, and the lookup runs only once per sign-in.
	 */
	static String mRootDirId = null;
	private Drive mservice;
	private String mPath;
	private File mFile = null;
	private File[] mFilesToUpload;
	private ProgressDialog mDialog;
	private String filename;
	/**
	 * When true, the first entry of the array is deleted once the task ends, whether it finished
	 * or was cancelled.
	 */
	private boolean mZipIt = false;
	private int mCurrentFileIndex;
	private int mFilesUploaded;

	private Context mContext;
	Activity mActivity;
	int totalBytes = 0;
	/**
	 * Holds the byte length of the current file, used by the listener as its percentage divisor;
	 * File.length() gives 0 for a missing file.
	 */
	long indBytes = 0;

	final static int REQUEST_ACCOUNT_PICKER = 1;
	final static int REQUEST_AUTHORIZATION = 2;
	final static int CAPTURE_IMAGE = 3;
	ArrayList<String> completed_list = new ArrayList<String>();

	public GDriveUpload(Context context, Drive service, String dropboxPath,
			File[] filesToUpload, boolean zipIt) {
		mContext = context.getApplicationContext();
		mservice = service;
		mPath = dropboxPath;
		mZipIt = zipIt;

		mFilesUploaded = 0;
		mFilesToUpload = filesToUpload;
		mCurrentFileIndex = 0;

		// Totals the local byte lengths; the dialog maximum below is still the file count.
		for (int i = 0; i < mFilesToUpload.length; i++) {
			Long bytes = mFilesToUpload[i].length();
			totalBytes += bytes;
		}

		mDialog = new ProgressDialog(context);
		mDialog.setMax(filesToUpload.length);
		mDialog.setMessage("Uploading file 1 / " + filesToUpload.length);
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

	public void AsyncTaskActivity(Activity a) {
		mActivity = a;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// The folder lookup runs before any upload. If it throws, the batch ends with nothing
			// sent.
			if (mRootDirId == null) {
				createFolder();
			}
			mservice.files().list();
			for (int i = 0; i < mFilesToUpload.length; i++) {
				mCurrentFileIndex = i;
				mFile = mFilesToUpload[i];
				indBytes = mFilesToUpload[i].length();
				filename = mFilesToUpload[i].getName();
				// Passing false selects a chunked upload, so the listener receives
				// INITIATION_STARTED and per-chunk MEDIA_IN_PROGRESS calls.
				uploadFile(false);
				// Cancellation is checked only after a file is inserted, so the current file is
				// neither counted nor listed when the task is cancelled.
				if (isCancelled())
					return false;
				// The count is raised before publishProgress so that onProgressUpdate shows the
				// finished total.
				mFilesUploaded++;
				completed_list.add(filename);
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

			// I/O failures are only printed to the stack trace; the user sees no toast, and the
			// report still lists what finished.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Runs on the UI thread. For example, after the third of four files the index is 2 and the
		// count is 3, giving "Uploading file 3 / 4" and a bar at 3.
		mDialog.setMessage("Uploading file " + (mCurrentFileIndex + 1) + " / "
				+ mFilesToUpload.length + "\n" + filename);
		mDialog.setProgress(mFilesUploaded);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			mDialog.dismiss();
		} catch (Exception e) {

		}
		// Only index 0 is removed here, whatever the array length.
		if (mZipIt) {
			try {
				if (mFilesToUpload[0] != null)
					mFilesToUpload[0].delete();
			} catch (Exception e) {
			}
		}
		// The success toast appears only when every file finished.
		if (result)
			showToast("Upload finished. Files uploaded to App_StorageOptimizerPro Google Drive folder.");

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
		if (mZipIt) {
			try {
				if (mFilesToUpload[0] != null)
					mFilesToUpload[0].delete();
			} catch (Exception e) {
			}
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
	 * Maps the extension to a MIME type, for example "x/clip.mp4" gives "mp4" and then
	 * "video/mp4". The result is null when the extension is unknown.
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

	private com.google.api.services.drive.model.File uploadFile(
			boolean useDirectUpload) throws IOException {
		com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
		// The Drive title is the local file name, so two uploads of the same name produce two
		// separate Drive entries.
		fileMetadata.setTitle(mFile.getName());
		String type = getMimeType(mFile.getName());
		// A name whose extension has no known MIME type is sent as image/jpeg.
		if (type == null)
			type = "image/jpeg";
		// The parent is set only when the folder id is known; otherwise the metadata carries no
		// parent.
		if (mRootDirId != null)
			fileMetadata
					.setParents(Arrays.asList(new ParentReference()
							.setId(mRootDirId)));
		InputStreamContent mediaContent = new InputStreamContent(type,
				new BufferedInputStream(new FileInputStream(mFile)));
		// Giving the exact length lets the uploader size the session and report bytes uploaded
		// against it.
		mediaContent.setLength(mFile.length());

		Drive.Files.Insert insert = mservice.files().insert(fileMetadata,
				mediaContent);
		MediaHttpUploader uploader = insert.getMediaHttpUploader();
		uploader.setDirectUploadEnabled(useDirectUpload);
		uploader.setProgressListener(new FileUploadProgressListener());
		return insert.execute();
	}

	/**
	 * The uploader calls this on the worker thread, so each dialog update is posted to the UI
	 * thread.
	 */
	public class FileUploadProgressListener implements
			MediaHttpUploaderProgressListener {
		public FileUploadProgressListener() {
		}

		@Override
		public void progressChanged(MediaHttpUploader uploader)
				throws IOException {
			if (mActivity != null) {

				switch (uploader.getUploadState()) {
				case INITIATION_STARTED:
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mDialog.setMessage("Upload Initiation for file "
									+ (mCurrentFileIndex + 1) + " / "
									+ mFilesToUpload.length + "\n" + filename);
							// The bar shows the files completed before this one, for example index
							// 2 while the third file starts.
							mDialog.setProgress(mCurrentFileIndex);
						}
					});
					break;
				case MEDIA_IN_PROGRESS:
					// Adding 0.5 before the int cast rounds to the nearest percent, for example 1
					// of 3 bytes gives 33.33 + 0.5, which is 33.
					final int percent = (int) ((100.0 * uploader
							.getNumBytesUploaded()) / (indBytes) + 0.5);
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mDialog.setMessage("Uploading file  "
									+ (mCurrentFileIndex + 1) + " / "
									+ mFilesToUpload.length + "\n" + filename
									+ " upload is in progress: " + percent
									+ "%");
							mDialog.setProgress(mCurrentFileIndex);
						}
					});
					break;
				case MEDIA_COMPLETE:
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mDialog.setMessage("Uploading file "
									+ (mCurrentFileIndex + 1) + " / "
									+ mFilesToUpload.length + "\n" + filename
									+ " upload is Complete!");
							mDialog.setProgress(mCurrentFileIndex);
						}
					});
					break;
				default:
					break;
				}

			}
		}
	}

	// Looks up the app's Drive folder and creates it if it is not there yet
	private void createFolder() throws IOException {
		// Holds the metadata for a new folder, used only when the listing has no match.
		com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
		FileList fileList = null;
		List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
		Drive.Files.List request = mservice.files().list();
		// Collects every page of the file listing. The loop stops once the next-page token is null
		// or empty. An I/O error ends the lookup, so no folder is made from a partial listing.
		do {
			try {
				fileList = request.execute();
				result.addAll(fileList.getItems());
				request.setPageToken(fileList.getNextPageToken());
			} catch (UserRecoverableAuthIOException e) {
				mActivity.startActivityForResult(e.getIntent(),
						REQUEST_AUTHORIZATION);
			} catch (IOException e) {
				showToast("An error occurred: " + e.getMessage());
				throw e;
			}
		} while (request.getPageToken() != null
				&& request.getPageToken().length() > 0);
		// A match must not be explicitly trashed (null counts as not trashed), must have the
		// folder MIME type (compared without case) and must have exactly this title; the first
		// match wins.
		if (result != null) {
			for (int i = 0; i < result.size(); i++) {
				com.google.api.services.drive.model.File f = result.get(i);
				if ((f.getExplicitlyTrashed() == null || f
						.getExplicitlyTrashed() == false)) {
					if (f.getMimeType() != null
							&& f.getMimeType().equalsIgnoreCase(
									"application/vnd.google-apps.folder") == true) {
						if (f.getTitle().contentEquals(
								"App_StorageOptimizerPro")) {
							mRootDirId = f.getId();
							return;
						}
					}
				}
			}
		}
		// With no match, a metadata-only insert creates the folder with no parent set.
		fileMetadata.setTitle("App_StorageOptimizerPro");
		fileMetadata.setMimeType("application/vnd.google-apps.folder");
		Drive.Files.Insert insert = mservice.files().insert(fileMetadata);
		insert.getMediaHttpUploader();
		com.google.api.services.drive.model.File dirfile = insert.execute();
		// The id is stored only when Drive returned the new folder, so a null response leaves
		// mRootDirId null and the next task searches again.
		if (dirfile != null)
			mRootDirId = dirfile.getId();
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
				"Uploaded " + mFilesUploaded + " of " + mFilesToUpload.length
						+ ". Uploaded file list:")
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
