/*
 * Downloads a list of files from a Box account into a local directory on a background AsyncTask,
 * one after another, while a horizontal progress dialog tracks the current file. The constructor
 * builds and shows the dialog, and AsyncTaskActivity must be called before execution to supply the
 * activity and the target directory. doInBackground first makes sure the App_StorageOptimizerPro
 * folder id is known, then starts each asynchronous download and polls once a second until its
 * listener sets the completion flags. When the task finishes or is cancelled, the dialog is
 * dismissed and a dialog listing the downloaded names is shown; closing that dialog finishes the
 * activity.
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
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseParsers.AccountTreeResponseParser;
import com.box.androidlib.ResponseParsers.FolderResponseParser;
import com.box.androidlib.Utils.Cancelable;
import com.microsoft.live.LiveOperationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BoxDownload extends AsyncTask<Void, Long, Boolean> {

    /**
     * Static, so a folder id found or created by one task is reused by later tasks, and -1
     * triggers the lookup.
     */
    static long mRootDirId=-1;

    private String     mAuthToken;
    private BoxSynchronous mBoxSync;
	private Box        mBox;
    private Context    mContext;
    Activity           mActivity;

    private int        mFilesUploaded;
    private DirObj[]   mFilesToUpload;
    private int        mCurrentFileIndex;

    private ProgressDialog mDialog;

    private String filename, displayname,srcDir;

    private Cancelable cancelable=null;
   
    boolean         errorDir=false, scanDir=false;
    /**
     * Volatile because the download listener sets these on another thread while doInBackground
     * polls them.
     */
    private volatile boolean isCompleted=false, isError=false;
    int totalBytes=0;
    long indBytes=0;
    
    /**
     * Display names of files whose listener reported "download_ok"; it fills the final report.
     */
    ArrayList<String> completed_list = new ArrayList<String>();

    public BoxDownload(Context context, String authToken, long rootDirId, DirObj[] filesToUpload) {
        this.mContext           = context.getApplicationContext();
        mBox                    = Box.getInstance("YOUR_BOX_API_KEY");
        mBoxSync                = BoxSynchronous.getInstance("YOUR_BOX_API_KEY");
        this.mAuthToken         = authToken;
        this.mRootDirId         = rootDirId;
        this.mFilesUploaded     = 0;
        this.mFilesToUpload     = filesToUpload;
        this.mCurrentFileIndex  = 0;
        
        // Sums each file's size into totalBytes after casting it to int.
        for(int i=0; i<mFilesToUpload.length; i++) {
          	int bytes  = (int)mFilesToUpload[i].size;
           	totalBytes+=bytes;
        }
        
        mDialog = new ProgressDialog(context);
        mDialog.setMax(100);
        mDialog.setMessage("Downloading file 1 / " + filesToUpload.length);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        // cancel(true) interrupts the polling sleep; the loop then sees isCancelled and stops, and
        // onProgress cancels the transfer.
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel"
		       , new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              cancel(true);
            }
        });

        mDialog.show();
    }

    /**
     * Must be called before execute: srcDir becomes the target directory and mActivity is needed
     * for UI-thread toasts and the report.
     */
    public void AsyncTaskActivity(Activity activity, String srcD)
    {
        this.mActivity = activity;
        this.srcDir = srcD; 
        
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // A result still at -1 after createFolder means the folder could be neither found nor
            // created, so nothing is downloaded.
            if (mRootDirId == -1) {
            	createFolder();
             	if(mRootDirId == -1) {
            		showToast("ERROR: Failed to get App_StorageOptimizerPro folder information"); 
               		return false;
             	}
            }

            for (int i = 0; i < mFilesToUpload.length; i++) {
            	
            	isCompleted = false; isError=false;
            	
                mCurrentFileIndex = i;
                filename    = mFilesToUpload[i].name;
                displayname = mFilesToUpload[i].displayname;
            	indBytes  = mFilesToUpload[i].size;
            	
                // Each file is saved under srcDir using its name field, while displayname is what
                // the UI shows.
                File file = new File(srcDir + File.separator + filename);
                
                // The download call returns immediately; completion is only signalled through the
                // listener flags below.
                cancelable = mBox.download(mAuthToken, Long.valueOf(mFilesToUpload[i].fileid), file, null, new FileDownloadListener() {
                	
                   @Override
 		           public void onComplete(String status) {

 		            // Any other status leaves isCompleted false, so the poll continues until the
 		            // task is cancelled.
 		            if (status.equals("download_ok")) {
 		            	completed_list.add(displayname);
 		                mFilesUploaded += 1;
 		           		isCompleted = true; 
 		            } else if (status.equals("download_cancelled")) {
 		               showToast("Download canceled.");
 		               isCompleted = true; isError=true;
 		            }
 		           }

  		           @Override
 		           public void onIOException(IOException e) {
 		            e.printStackTrace();
 		            showToast("Download failed " + e.getMessage());
 		            isCompleted=true; isError=true;
 		           }

  		           @Override
 		           public void onProgress(long bytesDownloaded) {
  		            if (isCancelled()) {
  		                if (cancelable != null) {
  		                   cancelable.cancel();
  		                }
  		            } else {
  		                publishProgress(bytesDownloaded);
  		            }
  		           }
                });
                
                // wait until the listener reports completion or the task is cancelled
                while(isCompleted==false && isCancelled()==false) {
                 	try{Thread.sleep(1000);} catch(InterruptedException e) {e.printStackTrace();}
                 	if(isCompleted==true || isCancelled()==true) break;
                }

                // A cancel or a failed file stops the remaining files; finished ones stay in
                // completed_list.
                if(isCancelled()==true || isError==true) break;
            }
        } catch (Exception e) {
            showToast("Download failed " + e.getMessage());
            return false;
        }
        
        return true;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        mDialog.setMessage("Downloading file " + (mCurrentFileIndex + 1) + " / " + mFilesToUpload.length + "\n" + 
        displayname);
                
        // Percent of the current file only, rounded: 1000 of 2000 bytes gives 50.5, stored as 50.
        int percent = (int)(100.0*progress[0]/indBytes + 0.5);
        
        Log.i("pro",percent + "    " + progress[0] + "/"  + indBytes);

        mDialog.setProgress(percent);

    }

    @Override
    protected void onPostExecute(Boolean result) {

        try {
                mDialog.dismiss();
        } catch(Exception e) {}


        // The toast appears only on true; the report is shown either way and lists whatever
        // finished.
        if (result) {
            showToast("Download finished");
        }
        
        try {
            
            showReport();
        } catch(Exception e) {}
    }
	
	/**
	 * Runs instead of onPostExecute after cancel, so the dialog and the partial report are handled
	 * here too.
	 */
	@Override
	protected void onCancelled(Boolean result) {
			
		super.onCancelled(result);

		try {
    		mDialog.dismiss();
   		} catch(Exception e) {}

		try {           	
			showReport();
		} catch(Exception e) {}
			
	}
	
    public void showToast(final String toast)
    {
    	 // Without an activity the toast is made on the calling thread and any error is swallowed;
    	 // with one it is posted to the UI thread.
    	 if(mActivity==null) {
          try {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
          } catch(Exception e) {}
         	
        } else {
            mActivity.runOnUiThread(new Runnable(){
                public void run()
                {
                	Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();                     
                }                
            });
       }
    }
    
    /**
     * detach clears the activity so showToast falls back to the application context, and attach
     * restores it for the UI-thread path and showReport.
     */
    void detach() {
    	
    	mActivity = null;
    }
    
    void attach(Activity activity) {
    	
    	 this.mActivity = activity;
    }
    
    private int computePrecentCompleted(int totalBytes, int bytesRemaining) {
        return (int) (((float) (totalBytes - bytesRemaining) / totalBytes) * 100);
    }

   	/**
   	 * Lists the root folder (id 0) one level deep without files and picks the subfolder named
   	 * App_StorageOptimizerPro. If none matches, it creates that folder at the root and takes its
   	 * id; if the create response carries no folder, the exception is caught, a toast is shown and
   	 * mRootDirId is left as it was.
   	 */
   	private void createFolder() throws LiveOperationException, IOException {
        
        errorDir=false; scanDir=false;

        AccountTreeResponseParser respTree = mBoxSync.getAccountTree(mAuthToken, 0L, new String[] { "nozip", "onelevel", "nofiles" });
        
        if(respTree != null) {
                BoxFolder boxFolder  = respTree.getFolder();
                if(boxFolder!=null) {
                       
                        for(BoxFolder subfolder : boxFolder.getFoldersInFolder()) { 
                             
                                if(subfolder.getFolderName().equals("App_StorageOptimizerPro")) {
                                             mRootDirId = subfolder.getId();;
                                             break;
                                }
                        }
                }
                
         }
                
         if(mRootDirId <= 0 && mRootDirId <=0) {
                      
                        scanDir=false; errorDir=false;
          
                         FolderResponseParser response = mBoxSync.createFolder(mAuthToken, 0L, "App_StorageOptimizerPro", false);
				                
                         try {
     		                mRootDirId = response.getFolder().getId();
		                    if(mRootDirId <= 0) {
				                showToast("Failed to create App_StorageOptimizerPro folder");
		                     }
		                } catch(Exception e) {
				                showToast("Failed to create App_StorageOptimizerPro folder - " + e.getMessage());
                        }
                        
                        errorDir=false;
         }
    }
    
    /**
     * Needs mActivity for the adapter, builder and inflater; every caller wraps it in try, so with
     * no activity the report is just skipped.
     */
    void showReport() {
	         
     final ArrayAdapter<String> aa = new ArrayAdapter<String>(mActivity,
         R.layout.bookmarksrow, R.id.bookmarksobjname, completed_list);
         
    AlertDialog.Builder addAlert = new AlertDialog.Builder(mActivity);
         
    LayoutInflater li=(LayoutInflater)mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
    
    final View addView = li.inflate(R.layout.bookmarksfolderselect, null);

    // The title counts files whose listener reported "download_ok" against all requested files,
    // e.g. "Downloaded 2 of 3".
    addAlert.setTitle("Downloaded " + mFilesUploaded + " of " + 
         mFilesToUpload.length + ". Downloaded file list:")
                .setAdapter(aa , new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                   try {
             		   mActivity.finish();
                   } catch(Exception e) {}
              }
            })
         .setCancelable(true)
         .setNegativeButton("OK", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                                                 
                   try {
                       mActivity.finish();
                   } catch(Exception e) {}
              }
            })
            
           .setView(addView)
           .show();

    }
}
