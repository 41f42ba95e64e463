/*
 * Uploads local files into the App_StorageOptimizerPro folder of the user's cloud storage while a
 * progress dialog tracks each file. The constructor shows the dialog, and AsyncTaskActivity
 * attaches the activity used for toasts and the final report. doInBackground resolves the static
 * folder id through createFolder. It then starts each upload asynchronously, overwriting any file
 * of the same name, and polls volatile flags set by the listener until the upload completes, fails
 * or the task is cancelled. Either ending deletes the first file when zipIt was set, then shows
 * which files were uploaded.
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

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveUpload  extends AsyncTask<Void, Long, Boolean> {
		final LiveOperation operation = null;
	    private LiveConnectClient mApi;
	    private String mPath;
	    /**
	     * Static and shared by every upload task in the process; this class keeps its own copy,
	     * separate from SkyDriveDownload's.
	     */
	    static String mRootDirId = null;
	    private File[] mFilesToUpload;
	    private int mFilesUploaded;
	    private Context mContext;
	    private LiveConnectClient mClient;

	private String filename;
	/**
	 * When true, the first entry of filesToUpload is deleted once the task ends, whether it
	 * finished or was cancelled.
	 */
	private boolean mZipIt = false;
	/**
	 * Set by the upload listener and read by the polling loop, so both are volatile; they are
	 * reset for each file.
	 */
	private volatile boolean isCompleted=false;
	private volatile boolean isError=false;
	    Activity mActivity;
	    private ProgressDialog mDialog;
	    private int mCurrentFileIndex;
	    int totalBytes=0;
	    long indBytes=0;

	/**
	 * Names of the files the server accepted, in upload order, for showReport.
	 */
	ArrayList<String> completed_list;
	    
	    public SkyDriveUpload(Context context, LiveConnectClient api, String dropboxPath, File[] filesToUpload, boolean zipIt) {
	        mContext = context.getApplicationContext();
	        mClient = api;
	        mApi = api;
	        mPath = dropboxPath;
			completed_list = new ArrayList<String>();
			mZipIt = zipIt;
			mFilesUploaded=0;
	        mFilesToUpload = filesToUpload;
	        mCurrentFileIndex = 0;
	        for(int i=0;i<mFilesToUpload.length;i++) {
				Long bytes = mFilesToUpload[i].length();
				totalBytes = (int) (totalBytes + bytes);
			}
	        mDialog = new ProgressDialog(context);
	        mDialog.setMax(100);
	        mDialog.setMessage("Uploading file " + 1 + " / " + filesToUpload.length);
	        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mDialog.setProgress(0);
	        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
	                "Cancel",new DialogInterface.OnClickListener() {
	      	    	public void onClick(DialogInterface dialogI, int sumthin) {
	      	    		if(operation!=null)
	      	    			operation.cancel();
	      	    		// cancel(true) interrupts the one-second sleep, and the next progress
	      	    		// callback then cancels the running operation.
	      	    		cancel(true);
	      	    	}
	
	      	    });
	        
	        mDialog.show();
	    }

	    /**
	     * Connects to an Activity used for Toasts and the report dialog
	     * @param activity activity to attach
	     */
	    public void AsyncTaskActivity(Activity activity) {
	        mActivity = activity;
	    }

		@Override
		protected Boolean doInBackground(Void... params) {
		    boolean success = true;
	    	try
	    	{

	    	    // The lookup runs once per process; if createFolder leaves the id null, the task
	    	    // returns false before any upload.
	    	    if(mRootDirId == null)
	    	    {
		    	   	createFolder(); 
		    	   	if(mRootDirId == null)
		    	   	{
		    	   		showToast("ERROR: Failed to get App_StorageOptimizerPro folder information");
		    	   		return false;
		    	   	}
	    	    }
	    		
	    	for (int i = 0; i < mFilesToUpload.length; i++) 
	    	{
				isCompleted=false;
				isError = false;
	    	    mCurrentFileIndex = i;
	    	    File file = mFilesToUpload[i];

				// The local length serves as 100% for this file's progress bar.
				indBytes=mFilesToUpload[i].length();
				filename = mFilesToUpload[i].getName();
				// Uploads into the folder identified by id, under the local file name, and
				// replaces any existing file of that name.
				mClient.uploadAsync(mRootDirId, file.getName(), file, OverwriteOption.Overwrite, new LiveUploadOperationListener() {
					public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) {
					if(isCancelled())
					{ if(operation!=null)  	operation.cancel(); return; }
					publishProgress((long) (totalBytes - bytesRemaining));
				}
				public void onUploadFailed(LiveOperationException exception,
						LiveOperation operation) {
				    showToast(exception.getMessage());
					isCompleted=true;
					isError=true;

					cancel(false);
					return;
				}
				// A completed operation can still carry an "error" object in its result; that case
				// is handled like a failure and stops the remaining uploads.
				public void onUploadCompleted(LiveOperation operation) {
					JSONObject result = operation.getResult();
					if (result.has("error")) {
					    JSONObject error = result.optJSONObject("error");
						String message = error.optString("message");
						String code = error.optString("code");
						showToast(code + ": " + message);
						isCompleted=true;
						isError=true;

						cancel(false);
						return;
					} else {
						// filename is the field for the current file; the loop does not move to
						// the next file until this callback has set isCompleted.
						completed_list.add(filename);
						mFilesUploaded++;
						isCompleted=true;
					}

					return;
				}
				}, null);

				// wait for the asynchronous upload to finish
				while (isCompleted==false && isCancelled()==false) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(isCompleted==false && isCancelled()==false) continue;

				}
				// A cancel or a failed upload ends the loop, so later files are not sent.
				if(isCancelled()) break;
				if(isError==true) break;
	    	}
	    	} catch (LiveOperationException exception) {
				showToast("Error: " + exception.getMessage());
				exception.printStackTrace();
				success=false;
			}
	        return success;
	    }
	    
		protected void onProgressUpdate(Long... progress) {
	    	mDialog.setMessage("Uploading file " + (mCurrentFileIndex + 1) + " / " + mFilesToUpload.length +"\n"+filename);
			// For example, 300 of 1200 bytes gives 100*300/1200+0.5 = 25.5, shown as 25.
			int percent = (int) (100.0*progress[0]/indBytes + 0.5);
			Log.i("pro", percent+"    "+progress[0] + "/" + indBytes);
	        mDialog.setProgress(percent);
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	try {mDialog.dismiss(); } catch (Exception e) {}
			  // With zipIt, only the first file is removed from local storage after the run, and
			  // any error from the delete is ignored.
			  if(mZipIt==true) {
				  try {
					  if(mFilesToUpload!=null)
					  {
						  if (mFilesToUpload[0] != null)
							  mFilesToUpload[0].delete();
					  }
				  }catch (Exception e ) {}
			  }


	        if (result) { 
	            showToast("Upload finished. Files uploaded to App_StorageOptimizerPro SkyDrive folder.");
	        }
	            
	        // Errors from showReport are ignored, for instance when no activity is attached.
	        try {showReport();}catch(Exception e) {}
	    }

		@Override
	    protected void onCancelled(Boolean result) {
	        super.onCancelled(result);
	        try {
	            mDialog.dismiss();
	        } catch (Exception e) {
	            // Couldn't dismiss the dialog, oh well
	        }
			  if(mZipIt==true) {
				  try {
					  if(mFilesToUpload!=null)
					  {
						  if (mFilesToUpload[0] != null)
							  mFilesToUpload[0].delete();
					  }
				  }catch (Exception e ) {}
			  }

	        if (result != null && !result) {
	        }
	        try {showReport();}catch(Exception e) {}
	    }

		/**
		 * Posts the toast to the UI thread so the background loop and the listener can call it;
		 * nothing is shown when no activity is attached.
		 */
		public void showToast(final String toast) {

		if(mActivity != null)
		{
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
				}
			});
		}
	    }
	    
	    /*
	     * Drops the activity reference so no later toasts or dialogs use it
	     */
		 void detach() {
	        mActivity = null;
	    }
	    
	    /*
	     * Attaches a (new) activity for toasts and the report dialog
	     */
		 void attach(Activity activity) {
			 mActivity = activity;
	    }

	    /**
	     * Truncates rather than rounds: 1000 total with 333 remaining gives 0.667, so 66.
	     */
	    private int computePrecentCompleted(int totalBytes,
				int bytesRemaining) {
		   int per=0;
		   float p1 = ((float)(totalBytes - bytesRemaining))/(float)totalBytes;
			per=(int) (p1*100);
		return per;
	  }
	    
	//============ find or create App_StorageOptimizerPro Directory=========
	  private void createFolder() throws LiveOperationException {
		  try {
			  String getresp = mClient.get("me/skydrive/files").getRawResult();
				JSONObject jobj = new JSONObject(getresp);
				JSONArray dataarr = jobj.getJSONArray("data");
				for(int i=0;i<dataarr.length();i++) {
					JSONObject json_data = dataarr.getJSONObject(i);
					String name = json_data.getString("name");
					if(name != null)
					{
						if(name.equals("App_StorageOptimizerPro"))
						{
							mRootDirId = json_data.getString("id");
							if(mRootDirId != null)
							  return;
						}
					}
				}
		  }catch (JSONException jexception) { }	catch(LiveOperationException e) { throw e; } 

	    	  Map<String, String> folder = new HashMap<String, String>();

	  	    folder.put("name", "App_StorageOptimizerPro");

	  	    folder.put("description", "SD Card Storage Optimizer App folder");

	  	    // The POST body carries the new folder's name and description.
	  	    LiveOperation postFolderOperation = mClient.post("me/skydrive/", new JSONObject(folder));
	  		  JSONObject results = postFolderOperation.getResult();

	  	    // An error reply is shown as "code:message" and leaves mRootDirId null.
	  	    if (results.has("error")) {
	  	        JSONObject error = results.optJSONObject("error");
	  	        String message = error.optString("message");
	  	        String code = error.optString("code");
	  	        showToast(code + ":"+ message);
	  	    } else {
	  	      mRootDirId = results.optString("id");
	  	    }

	  }	    

	    /**
	     * Lists the uploaded names in an AlertDialog titled with the counts, such as "Uploaded 3
	     * of 4."; tapping an item or OK finishes the attached activity.
	     */
	    void showReport()
		{

			ArrayAdapter<String> aa = new ArrayAdapter<String>(mActivity,R.layout.bookmarksrow,R.id.bookmarksobjname,completed_list);

				AlertDialog.Builder addAlert = new AlertDialog.Builder(mActivity);
					LayoutInflater factory =((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				View addView = factory.inflate(R.layout.bookmarksfolderselect, null);

			addAlert.setTitle("Uploaded "+mFilesUploaded+" of "+mFilesToUpload.length+". Uploaded file list:")
					.setAdapter(aa,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							try {
								mActivity.finish();
							} catch (Exception e) {}

						}
					})
					.setCancelable(true)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								mActivity.finish();
							} catch (Exception e) {
							}
						}
					}).setView(addView).show();

		}

}
