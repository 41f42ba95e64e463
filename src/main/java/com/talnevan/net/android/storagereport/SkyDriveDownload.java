/*
 * Downloads a list of remote files into a local folder through LiveConnectClient while a progress
 * dialog runs. The constructor builds and shows the dialog; AsyncTaskActivity must then supply the
 * activity and the target folder before the task runs. doInBackground makes sure the shared static
 * folder id is known. It then starts each download asynchronously and polls volatile flags, set by
 * the listener, until the download finishes, fails or is cancelled. A failure calls cancel, so the
 * task ends in onCancelled instead of onPostExecute; both dismiss the dialog and show a report of
 * the files that arrived.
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
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveDownload  extends AsyncTask<Void, Long, Boolean> {
		final LiveOperation operation = null;
	    private LiveConnectClient mApi;
	    /**
	     * Static, so once the app folder is found or created, later tasks in the same process skip
	     * the lookup.
	     */
	    static String mRootDirId = null;
	    private DirObj[] mFilesToUpload;
	    private int mFilesUploaded;
	    private Context mContext;
	    private LiveConnectClient mClient;
	    private String displayname;

	    private String srcDir;
	private String filename;
	/**
	 * Written by the download listener and read by the background loop, hence volatile; both are
	 * reset before each file.
	 */
	private volatile boolean isCompleted=false;
	private volatile boolean isError=false;
	    Activity mActivity;
	    private ProgressDialog mDialog;
	    private int mCurrentFileIndex;
	    int totalBytes=0;
	    long indBytes=0;

	ArrayList<String> completed_list = new ArrayList<String>();
	    
	    public SkyDriveDownload(Context context, LiveConnectClient api, String rootDirId, DirObj[] filesToUpload) {
	        // Toasts use the application context, while the dialog below is built on the context
	        // passed in.
	        mContext = context.getApplicationContext();
	        mClient = api;
	        mApi = api;
	        mRootDirId = rootDirId;
			mFilesUploaded=0;
	        mFilesToUpload = filesToUpload;
	        mCurrentFileIndex = 0;
	        for(int i=0;i<mFilesToUpload.length;i++) {
				Long bytes = mFilesToUpload[i].size;
				totalBytes = (int) (totalBytes + bytes);
			}
	        mDialog = new ProgressDialog(context);
	        mDialog.setMax(100);
	        mDialog.setMessage("Downloading file " + 1 + " / " + filesToUpload.length);
	        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mDialog.setProgress(0);
	        // cancel(true) interrupts the sleeping wait loop, and the next progress callback then
	        // cancels the live operation.
	        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
	                "Cancel",new DialogInterface.OnClickListener() {
	      	    	public void onClick(DialogInterface dialogI, int sumthin) {
	      	    		cancel(true);
	      	    	}
	
	      	    });
	        mDialog.show();
	    }

	    /**
	     * Connects to an Activity used for Toasts and the report dialog
	     * @param activity activity to attach
	     * @param dir local folder the files are downloaded into
	     */
	    public void AsyncTaskActivity(Activity activity,String dir) {
	        mActivity = activity;
	        srcDir = dir;
	    }

		@Override
		protected Boolean doInBackground(Void... params) {
		    // It is set to false only when an exception
		    // escapes.
		    boolean success = true;
	    	try
	    	{

	    	    // The lookup runs only when no earlier task set the id; if createFolder still
	    	    // leaves it null, nothing is downloaded.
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
	    	    filename = mFilesToUpload[i].name;
				displayname = mFilesToUpload[i].displayname;
				indBytes=mFilesToUpload[i].size;
				// filename comes from the remote list, so the resolved path is checked against the
				// target folder before the download writes to it.
				File file = new File(srcDir + File.separator + filename);
				// With srcDir "/sdcard/Download" and filename "../a.txt", the file resolves to
				// "/sdcard/a.txt"; it is skipped with a toast, and the remaining files still run.
				if (!isInsideDir(new File(srcDir + File.separator), file)) {
					showToast("Skipped invalid file name: " + displayname);
					continue;
				}
				// The "/content" suffix requests the file's bytes rather than its metadata.
				mClient.downloadAsync(mFilesToUpload[i].fileid+"/content", file, new LiveDownloadOperationListener() {
					public void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation) {
					if(isCancelled())
					{ if(operation!=null)  	operation.cancel(); return; }
					// Publishes bytes received so far; onProgressUpdate turns that into a
					// percentage.
					publishProgress((long) (totalBytes - bytesRemaining));
				}
				public void onDownloadFailed(LiveOperationException exception,
						LiveDownloadOperation operation) {
				    showToast(exception.getMessage());
					isCompleted=true;
					isError=true;

					// cancel(false) makes isCancelled true, so the wait loop and the file loop
					// both stop and onCancelled runs instead of onPostExecute.
					cancel(false);
					return;
				}
				public void onDownloadCompleted(LiveDownloadOperation operation) {
					// The list and the counter are read only by showReport, after the task has
					// ended.
					completed_list.add(displayname);
					mFilesUploaded++;
					isCompleted=true;
					return;
				}
				});

				// wait for the asynchronous download to finish
				while (isCompleted==false && isCancelled()==false) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(isCompleted==false && isCancelled()==false) continue;

				}
				// After a cancel or a failed download, the remaining files are not started.
				if(isCancelled()) break;
				if(isError==true) break;
	    	}
	    	} catch(Exception e) { showToast("Download failed " + e.getMessage()); success=false; }
	        return success;
	    }
	    
		protected void onProgressUpdate(Long... progress) {
	    	mDialog.setMessage("Downloading file " + (mCurrentFileIndex + 1) + " / " + mFilesToUpload.length +"\n"+displayname);
			// Measured against the size from the file list, not the listener's total: 512 of 2048
			// bytes gives 100*512/2048+0.5 = 25.5, shown as 25.
			int percent = (int) (100.0*(progress[0])/indBytes + 0.5);
			Log.i("pro", percent+"    "+progress[0] + "/" + indBytes);
	        mDialog.setProgress(percent);
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// Errors from dismiss and from showReport are ignored, so neither one stops the other.
	    	try {mDialog.dismiss(); } catch (Exception e) {}

	        if (result) { 
	            showToast("Download finished");
	        }
	            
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
	        try {showReport();}catch(Exception e) {}
	    }

		/**
		 * Posts to the UI thread, so doInBackground and the download listener can both call it.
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
	     * Compares canonical paths, which resolve ".." and symbolic links. The added trailing
	     * separator keeps a sibling such as "/sdcard/Downloads2/a" from matching the base
	     * "/sdcard/Download".
	     */
	    private static boolean isInsideDir(File base, File file) throws IOException {
	        String basePath = base.getCanonicalPath();
	        if (!basePath.endsWith(File.separator)) {
	            basePath = basePath + File.separator;
	        }
	        return file.getCanonicalPath().startsWith(basePath);
	    }

	    /**
	     * Truncates: 200 total and 50 remaining gives 0.75, so 75.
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

	  	    LiveOperation postFolderOperation = mClient.post("me/skydrive/", new JSONObject(folder));
	  		  JSONObject results = postFolderOperation.getResult();

	  	    // On an error reply the id stays null, so doInBackground reports the failure and
	  	    // returns false.
	  	    if (results.has("error")) {
	  	        JSONObject error = results.optJSONObject("error");
	  	        String message = error.optString("message");
	  	        String code = error.optString("code");
	  	        showToast(code + ":"+ message);
	  	    } else {
	  	      mRootDirId = results.optString("id");
	  	    }

	  }	    

	    void showReport()
		{

			// Needs an attached activity and lists the displaynames of completed downloads;
			// choosing an item or OK finishes the activity.
			ArrayAdapter<String> aa = new ArrayAdapter<String>(mActivity,R.layout.bookmarksrow,R.id.bookmarksobjname,completed_list);

				AlertDialog.Builder addAlert = new AlertDialog.Builder(mActivity);
					LayoutInflater factory =((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				View addView = factory.inflate(R.layout.bookmarksfolderselect, null);

			// For example, "Downloaded 2 of 3." when one file failed or was skipped.
			addAlert.setTitle("Downloaded "+mFilesUploaded+" of "+mFilesToUpload.length+". Downloaded file list:")
					.setAdapter(aa,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
					try {
						mActivity.finish();
					} catch (Exception e) {}
			}})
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
