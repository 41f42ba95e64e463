/*
 * Uploads a batch of local files to a Box account folder in the background while a horizontal
 * progress dialog shows the percentage for the current file. doInBackground first resolves the
 * target folder id through the synchronous client, searching the account root for a named folder
 * and creating it if absent. It then starts each upload through the asynchronous client and polls
 * once a second until that file's listener sets isCompleted. The listener callbacks, the polling
 * loop and onProgressUpdate share state through fields such as isCompleted, isError, filename and
 * mCurrentFileIndex. Whether the run finishes or is cancelled, the dialog is dismissed, a zipped
 * source is deleted and a report dialog lists the uploaded names.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.box.androidlib.Box;
import com.box.androidlib.BoxSynchronous;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseParsers.AccountTreeResponseParser;
import com.box.androidlib.ResponseParsers.FolderResponseParser;
import com.box.androidlib.Utils.Cancelable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class BoxUpload extends AsyncTask <Void, Long, Boolean> {
	
	/**
	 * Static, so the folder id found or created once is reused by later tasks in the same process;
	 * -1 means not yet known. A logout sets it back to -1.
	 */
	static long mRootDirId = -1;
	
	Activity mActivity;
	private Context mContext;
	private String mErrorMsg;
	
	private String mPath;
	private File[] mFilesToUpload;
	private int mFilesUploaded; //for uploading multiple files, how many files have been uploaded
	private int mCurrentFileIndex; //for multiple files, the index of file to be uploaded
										//i.e., mFilesToUpload[mCurrentFileIndex]
	
	private ProgressDialog mDialog;
	private String filename;
	private String mAuthToken = null;
	boolean errorDir = false;
	boolean scanDir = false;
	private boolean mZipIt = false;
	
	private Cancelable cancelable = null;
	int totalBytes = 0;
	long indBytes = 0;
	
	private volatile boolean isCompleted = false; //set to TRUE when ONE file is done with upload or other status (cancelled, error, etc)
	private volatile boolean isError = false;
	
	ArrayList<String> completed_list;
	private Box mBox = Box.getInstance("YOUR_BOX_API_KEY");
	private BoxSynchronous mBoxSync = BoxSynchronous.getInstance("YOUR_BOX_API_KEY");
	
	/**
	 * Builds and shows the progress dialog, so it has to run on the UI thread; the dialog uses the
	 * given context while toasts use its application context.
	 */
	public BoxUpload(Context context, String authToken, String boxPath, File[] filesToUpload, boolean zipIt) {
		mAuthToken = authToken;
		mZipIt = zipIt;
		completed_list = new ArrayList<String>();
		mContext = context.getApplicationContext();
		mPath = boxPath;
		mFilesUploaded = 0;
		mFilesToUpload = filesToUpload;
		mCurrentFileIndex = 0;
		for (int i=0;i<mFilesToUpload.length;i++) {
			Long bytes = mFilesToUpload[i].length();
			totalBytes = (int) (totalBytes + bytes);
		}
		
		mDialog = new ProgressDialog(context);
		mDialog.setMax(100);
		mDialog.setMessage("Uploading file 1 / " + filesToUpload.length);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		
		//anonymous inner class
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel(true);
			}
		});
		
		mDialog.show();
	}
	
	/**
	 * Sets the activity used to post toasts on the UI thread and to build the report dialog, the
	 * same as attach.
	 */
	public void AsyncTaskActivity(Activity activity) {
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
		// The lookup runs only while the shared static id is still -1, so later tasks in the
		// process skip the network calls.
		if (mRootDirId == -1) {
			createFolder();
			if (mRootDirId == -1) {
				showToast("ERROR: Failed to get App_StorageOptimizerPro folder information");
				return false;
			}
		}
		
		// Files go strictly one at a time; the next upload starts only after the previous one
		// ended without error or cancellation.
		for(int i=0; i<mFilesToUpload.length;i++){
			// The flags still hold the previous file's result, so they must be reset before
			// starting this file or the wait below would end at once.
			isCompleted = false;
			isError = false;
			mCurrentFileIndex = i;
			final File temp = mFilesToUpload[i];
			indBytes = mFilesToUpload[i].length();
			filename = mFilesToUpload[i].getName();
			// upload returns immediately with a handle that can stop the transfer; results arrive
			// on another thread through the listener, which is why the flags it writes are
			// volatile.
			cancelable = mBox.upload(mAuthToken, "upload", temp, filename, mRootDirId, 
				new FileUploadListener() {
					
					public void onComplete(final BoxFile BoxFile, final String status) {
						if (status.equals("upload_ok")) {
							completed_list.add(filename);
							mFilesUploaded++;
							isCompleted = true;
						}
						else if (status.equals("upload_cancelled")) {
							showToast("Upload cancelled.");
							isCompleted = true;
							isError = true;
						}
						else {
							showToast("Upload failed - " + status);
							isCompleted = true;
							isError = true;
						}
					}		
					public void onIOException(final IOException e) {
						e.printStackTrace();
						showToast("Upload failed - " + e.getMessage());
						isCompleted = true;
						isError = true;
						// Exception callbacks also cancel the task, so the remaining files are
						// skipped and AsyncTask calls onCancelled instead of onPostExecute.
						BoxUpload.super.cancel(false);
					}
					public void onMalformedURLException(final MalformedURLException e) {
						e.printStackTrace();
						showToast("Upload failed - " + e.getMessage());
						isCompleted = true;
						isError = true;
						BoxUpload.super.cancel(false);
					}
					public void onFileNotFoundException(final FileNotFoundException e) {
						e.printStackTrace();
						showToast("Upload failed - " + e.getMessage());
						isCompleted = true;
						isError = true;
						BoxUpload.super.cancel(false);
					}
					@Override
					public void onProgress(final long byUploaded) {
						// Progress callbacks are where a cancel from the dialog is turned into
						// stopping the transfer; otherwise the uploaded byte count goes to
						// onProgressUpdate.
						if (BoxUpload.super.isCancelled()) {
							if (cancelable != null)
								cancelable.cancel();
						}
						else
							publishProgress(byUploaded);

					}
				});	
			// wait for the asynchronous upload of this file to finish
			while (!isCompleted && ! isCancelled()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isCompleted || isCancelled()) {
					break;
				}
			}
			// A failed status from onComplete ends the loop without cancelling, so the method
			// still returns true and onPostExecute runs.
			if (isCancelled() || isError) //Canceled from UI, or an error happened
				break;
		}
		} catch (Exception e) {
			e.getStackTrace();
			// The message is shown later on the UI thread by onPostExecute or onCancelled.
			mErrorMsg = "Upload failed - " + e.getMessage();
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Long... temp){
		// Rebuilt on every update because mCurrentFileIndex and filename change from file to file.
		mDialog.setMessage("Uploading file " + (mCurrentFileIndex+1) + " / " + mFilesToUpload.length + "\n" + filename);
		// Rounds to the nearest whole percent of the current file, e.g. 512 of 2048 bytes gives
		// 25.0 + 0.5, cast to 25.
		int percent = (int) ((double) 100*temp[0]/(indBytes) + 0.5);
		Log.i("pro", percent+"    "+temp[0]+"/"+indBytes);
		mDialog.setProgress(percent);
	}
	
	@Override
	protected void onPostExecute(final Boolean success) {
		try {
			mDialog.dismiss();
		} catch (Exception e) {
			
		}
		
		// With mZipIt the first entry is taken as a temporary archive and deleted whatever the
		// outcome.
		if (mZipIt) {
			try {
				if (mFilesToUpload[0] != null) {
					mFilesToUpload[0].delete();
				}
			} catch (Exception e) {
				
			}
		}
			
		if (success) {
			showToast("Upload finished");
		} else {
			// A false result from the missing folder case leaves mErrorMsg null, because
			// createFolder or the check above has already shown a toast.
			if (mErrorMsg != null) {
				showToast(mErrorMsg);
			}
		}
		try {
			// Any exception while building the report is ignored so the task still ends without
			// crashing.
			this.showReport();
		} catch (Exception e) {
			
		}
	}
	
	@Override
	protected void onCancelled(Boolean result) {
		super.onCancelled(result);
		try {
			mDialog.dismiss();
		}
		catch (Exception e) {
			
		}
		
		if (mZipIt) {
			try {
				if (mFilesToUpload[0] != null) {
					mFilesToUpload[0].delete();
				}
			} catch (Exception e) {
				
			}
		}
		
		// result is the value doInBackground returned, or null when the task was cancelled before
		// it ran, so only a run that returned false shows mErrorMsg.
		if (result != null && !result && mErrorMsg != null) {
			showToast(mErrorMsg);
		}
		try {
			this.showReport();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Display a toast. This will work even if called from a different thread. It will actually schedule the toast to be
	 * run on the UI thread. Normally, Toast.makeText() cannot be made to work on a thread that has no Looper, however
	 * using Activity.runOnUiThread() should ensure that we always execute on the UI thread.
	 */
	public void showToast(final String toast){
		// With no attached activity the toast is made from the calling thread, and any failure
		// there is swallowed.
		if (mActivity == null) {
			try {
				Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				
			}
		} else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run(){
					Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Lists one level of folders under the root (id 0) and, if no folder has the fixed name,
	 * creates it there; on failure the id is left unchanged and a toast explains why.
	 */
	private void createFolder() throws IOException {
		errorDir = false;
		scanDir = false;
		// list dirs
		final AccountTreeResponseParser respTree = mBoxSync.getAccountTree(mAuthToken, 0l, new String[] {
				"nozip", "onelevel", "nofiles"});
		// The labeled block lets a match leave both null checks and the loop in one step.
		searchFolders: {
			if (respTree != null) {
				final BoxFolder boxFolder = respTree.getFolder();
				if (boxFolder != null) {
					for (final BoxFolder subfolder : boxFolder.getFoldersInFolder()) {
						if (subfolder.getFolderName().equals("App_StorageOptimizerPro")) {
							mRootDirId = subfolder.getId();
							break searchFolders;
						}
					}
				}
			}
		}
		
		// now try creating dirs
		if (mRootDirId <= 0 && mRootDirId <= 0) {
			scanDir = false;
			errorDir = false;
			final FolderResponseParser response = mBoxSync.createFolder(mAuthToken, 0l, "App_StorageOptimizerPro", false);
			
			try {
				// A null response or folder throws here; the catch turns that into a toast and the
				// id stays -1.
				mRootDirId = response.getFolder().getId();
				if (mRootDirId <= 0) {
					showToast("Failed to create App_StorageOptimizerPro folder");
				}
			} catch (Exception e) {
				showToast("Failed to create App_StorageOptimizerPro folder - " + e.getMessage());
			}

			errorDir = false;
		}
	}
	/**
	 * Without an activity, toasts fall back to the application context.
	 */
	void detach(){
			mActivity = null;
	}

	void attach(Activity activity) {
			mActivity = activity;
	}
	
	/**
	 * Lists completed_list under a title with counts such as "Uploaded 2 of 3"; tapping a row or
	 * OK finishes the activity, so this needs the UI thread and an attached activity.
	 */
	void showReport() {
		ArrayAdapter<String> aa = new ArrayAdapter<String>(
				mActivity, R.layout.bookmarksrow, R.id.bookmarksobjname, completed_list);
		
		AlertDialog.Builder addAlert = new AlertDialog.Builder(mActivity);

		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View addView = inflater.inflate(R.layout.bookmarksfolderselect, null);

		addAlert.setTitle("Uploaded " + mFilesUploaded + " of " + mFilesToUpload.length + ". Uploaded file list:");

		addAlert.setAdapter(aa, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		    try {                          
				mActivity.finish();
		    } catch (Exception e) {
		    	
		    }
		}});
		
		addAlert.setCancelable(true);
			
		addAlert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					mActivity.finish();
				} catch (Exception e) {
					
				}
			}
		});
			
		addAlert.setView(addView);
		addAlert.show();
	}
}
