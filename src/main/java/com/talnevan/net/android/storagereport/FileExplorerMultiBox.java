/*
 * Lists the plain files found directly inside the directory named by the "ObjName" intent extra,
 * lets the user tick several, and uploads them to Box either one by one or packed into a single
 * zip archive. On start it takes over any upload task kept across a configuration change. It skips
 * sign-in through the BoxAuthentication activity when a token is already stored in the "boxprefs"
 * preferences, then scans the directory on a background task. The scan never touches the list
 * directly: each file entry is sent as a Handler message and appended on the UI thread. The
 * deletion helpers walk folders recursively and report each step through the same Handler, and one
 * shared progress dialog field serves the scan, the zip step and deletion.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.androidlib.activities.BoxAuthentication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List activity whose rows are DirObj entries shown through myArrayAdapter in multiple-choice
 * mode; a row position in the ListView is an index into objList.
 */
public class FileExplorerMultiBox extends BaseListActivity implements View.OnClickListener {
	
	private static final String TAG = "SD Card Storage Optimizer";
	private static final String API_KEY = "YOUR_BOX_API_KEY";
	/**
	 * Handler message codes; CLOSE_ACTIVITY and CLOSE_ACTIVITY4DELETE are handled the same way:
	 * the dialog is dismissed and the activity finishes with RESULT_CANCELED.
	 */
	static final int CLOSE_ACTIVITY = 1;
	static final int TOAST_MSG  = 2;
	static final int CLOSE_ACTIVITY4DELETE = 3;
	static final int FILE_ELEM = 4;
	static final int CLOSE_PBAR = 10;
	/**
	 * Backing list of the adapter; it is appended to only inside handleMessage, so it changes on
	 * the UI thread alone, and selectFiles reads it by checked position.
	 */
	ArrayList<DirObj> objList;
	myArrayAdapter<DirObj> aa;
	String srcDir;
	/**
	 * Shared by every progress dialog shown here; each new show replaces the reference, so only
	 * the latest dialog can be dismissed through it.
	 */
	ProgressDialog MyDialog = null;
	Drawable android_img,xls_img,folder_img,zip_img,database_img,text_img,pdf_img,tar_img,encrypt_img,audio_img,html_img,swf_img,image_img,xml_img;
	TextView dirTxt;
	
	ListView listView = null;
	Button login_btn = null;
	Button upload_btn = null;
	Button uploadzip_btn = null;
	Activity mActivity = null;
	/**
	 * Upload currently running, kept so onRetainNonConfigurationInstance can pass it to the next
	 * instance of the activity after a rotation.
	 */
	private BoxUpload task = null;
	Context context = null;
	/**
	 * Box token; null means not signed in, and both upload buttons refuse to start while it is
	 * null.
	 */
	private String authKey = null;
	
	 private static final int AUTH_REQUEST_CODE = 100;
	 private boolean mLoggedIn;
	
	 private static final int ADD_ID = 2;
	 private static final int MULTIDEL_ID = 3;
	 
	 /**
	  * Passed unchanged to every BoxUpload created here.
	  */
	 private final String PHOTO_DIR = "/";
	 
	/**
	 * The starting intent must carry extras, since getExtras() is dereferenced directly. The login
	 * state is applied before the directory check, so the buttons are set even when the activity
	 * then finishes because srcDir is missing or is not a folder.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.multidropbox);
            
            context = this;
            mActivity = this;
            srcDir = getIntent().getExtras().getString("ObjName");
         
            login_btn = (Button) findViewById(R.id.login);
            upload_btn = (Button) findViewById(R.id.upload);
            listView = (ListView) findViewById(android.R.id.list);         
            dirTxt = (TextView) findViewById(R.id.txtDir);
            dirTxt.setText(srcDir);
            login_btn.setOnClickListener(this);
            upload_btn.setOnClickListener(this);
            uploadzip_btn = (Button) findViewById(R.id.uploadzip);
            uploadzip_btn.setOnClickListener(this);
            
            showAd();
    	       	    
            // Reattach an upload task kept across a configuration change
            task = (BoxUpload) getLastNonConfigurationInstance();
            if (task != null) task.attach(this);
            
            // A stored token skips the sign-in screen; otherwise the outcome comes back through
            // onActivityResult under AUTH_REQUEST_CODE.
            authKey = getKeys();
            if(authKey == null) {
            	Intent intent = new Intent(this, BoxAuthentication.class);
            	intent.putExtra("API_KEY", API_KEY);
            	startActivityForResult(intent, AUTH_REQUEST_CODE);
            } else {
                setLoggedIn(true);
            }
            
            File fileobj = new File(srcDir);
            
            if(!fileobj.exists()) {
            	Toast.makeText(getApplicationContext(), "Error: Directory " + srcDir + " no longer exist!!", Toast.LENGTH_LONG).show();
            	setResult(RESULT_CANCELED);
            	finish();
            } else if(!fileobj.isDirectory()) {
            	Toast.makeText(getApplicationContext(), "Error: " + srcDir + " is not a directory!!", Toast.LENGTH_LONG).show();
            	setResult(RESULT_CANCELED);
            	finish();
            } else {
                // The adapter is installed before the scan starts so that FILE_ELEM messages have
                // a list to append to, and loadIcons runs first so getView finds the icons.
                objList = new ArrayList<DirObj>();
                aa = new myArrayAdapter<DirObj>(this, R.layout.multidel_item, objList);
                setListAdapter(aa);
                // Multiple-choice mode is what gives selectFiles a checked-positions array to
                // read.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setItemsCanFocus(false);
    			loadIcons();
    			new RefreshFileList().execute(srcDir);
            }
    }
	
	@Override
		protected void onStart() {
	        super.onStart();
	    }
		
		/**
		 * The task is unhooked from this instance before being handed over; the next instance's
		 * onCreate reattaches it.
		 */
		@Override
		public Object onRetainNonConfigurationInstance() {
			if(task != null) {
				task.detach();
			}
			return task;
		}

	
	 /**
	  * Result code 1 carries the new token in the AUTH_TOKEN extra, which is saved to "boxprefs"
	  * the same way storeKeys does; code 2 means sign-in failed. Any other result code, such as
	  * the user backing out, leaves the login state as it was.
	  */
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if (requestCode == AUTH_REQUEST_CODE) {
	            if (resultCode == 1) {
	                // get the new authentication key
	              
	                SharedPreferences prefs = getSharedPreferences("boxprefs", MODE_PRIVATE);
	                SharedPreferences.Editor editor = prefs.edit();
	                authKey = data.getStringExtra("AUTH_TOKEN");
	                editor.putString("AUTH_TOKEN",authKey);
	                editor.commit();
	                setLoggedIn(true);
	            } else if (resultCode == 2) {
	                authKey = null;
	                Toast.makeText(getApplicationContext(), "Unable to log into Box", Toast.LENGTH_LONG).show();
	                setLoggedIn(false);
	            }
	        }
	    }

	/**
	 * clearKeys empties every entry of "boxprefs", not only the token, and the upload buttons are
	 * hidden again.
	 */
	private void logOut() {
		clearKeys();
		// The folder ids belong to the account signed out of; the next login looks them up again.
		BoxUpload.mRootDirId = -1;
		FileReportBoxDownload.mRootDirId = -1;
		setLoggedIn(false);
		authKey = null;
	}
	
	private void setLoggedIn(boolean loggedIn) {
		mLoggedIn = loggedIn;
		if (loggedIn) {
			login_btn.setText("LogOut");
			upload_btn.setVisibility(View.VISIBLE);
			uploadzip_btn.setVisibility(View.VISIBLE);
		} else {
			login_btn.setText("LogIn");
			upload_btn.setVisibility(View.GONE);
			uploadzip_btn.setVisibility(View.GONE);
		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
	}
	
	
	/**
	 * Returns the stored token, or null when none has been saved; both branches return the same
	 * value.
	 */
	private String getKeys() {
		SharedPreferences prefs = getSharedPreferences("boxprefs", MODE_PRIVATE);
		String authToken = prefs.getString("AUTH_TOKEN", null);
		if(authToken != null)
			return authToken;
		else
			return null;
	}
	
	 private void storeKeys(String authToken) {
			
		    // Save the authentication key for later use.
		    SharedPreferences prefs = getSharedPreferences("boxprefs", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("AUTH_TOKEN", authToken);
			edit.commit();
	    }
	 
	 private void clearKeys() {
		 SharedPreferences prefs = getSharedPreferences("boxprefs", MODE_PRIVATE);
		 SharedPreferences.Editor edit = prefs.edit();
		 edit.clear();
		 edit.commit();
	 }

	/**
	 * The login button toggles between signing out and starting authentication. Both upload
	 * buttons first gather the checked rows through selectFiles and do nothing further when none
	 * are checked.
	 */
	@Override
	public void onClick(View v) {
			if (v == login_btn) {
				if (mLoggedIn) {
					logOut();
				} else {
					// Start authenticating
					Intent intent = new Intent(this, BoxAuthentication.class);
					intent.putExtra("API_KEY", API_KEY);
					startActivityForResult(intent, AUTH_REQUEST_CODE);
				}
			} else if (v == upload_btn) {
				if(authKey == null)
						Toast.makeText(this, "Error: Must authenticate with Box first", Toast.LENGTH_LONG).show();
				else {
                    final ArrayList<File> files2upload = new ArrayList<File>();    
                    selectFiles(files2upload);
	            	if(!files2upload.isEmpty()) {
		                new AlertDialog.Builder(this)
		                .setMessage("Are you sure you want to Upload files to Box ?")
		                .setCancelable(true)
		                .setPositiveButton(getString(R.string.layout_yes), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								
								// The selection is copied into an array only once the user
								// confirms. The task is stored in task before execute so that a
								// rotation during the upload can retain it.
								File[] files = files2upload.toArray(new File[files2upload.size()]);
								BoxUpload upload = new BoxUpload(context, authKey, PHOTO_DIR, files,false);
								
								task = upload;
								task.AsyncTaskActivity(mActivity);
								upload.execute();
							}
				
		                })
		                .setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() 
		                {
		                    public void onClick(DialogInterface dialog, int which)
		                    {
		                    }
		                }).show();
	            	}
				}
			} else if (v == uploadzip_btn) {
				if(authKey == null)
						Toast.makeText(this, "Error: Must authenticate with Box first", Toast.LENGTH_LONG).show();
				else {
                    final ArrayList<File> files2upload = new ArrayList<File>();    
                    selectFiles(files2upload);
	            	
	            	if(!files2upload.isEmpty()) {
	            		AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
	            		localAlert.setTitle("Zip file name:");
	            		localAlert.setMessage("Compressed(zip) archive file name:");
	            		
	            		final EditText encryptView = new EditText(this);
	            		localAlert.setView(encryptView);
	           		
	            		localAlert.setCancelable(true)
	           		.setPositiveButton("Zip", new DialogInterface.OnClickListener() 
	           		{
	           			public void onClick(DialogInterface dialog, int which) {

	           				String zipFile = encryptView.getText().toString();
	           				// With an empty name the whole activity finishes, not only the dialog.
	           				if(zipFile == null || zipFile.equals("")) {
	           					Toast.makeText(getApplicationContext(), "Zip file name is not provided. Upload cancelled!!", Toast.LENGTH_LONG).show();
	    	            		finish();
	           				} else {
	           					// The archive is written inside srcDir itself; for example, srcDir
	           					// "/sdcard/DCIM" and the name "trip" give "/sdcard/DCIM/trip.zip",
	           					// which is then uploaded as the only file.
	           					String zipFileStr = srcDir + File.separator + zipFile + ".zip";   
	           					new zipTask(zipFileStr,files2upload).execute();
	           				}
	           			}
	           		})
	           		.setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener()
	           		{
	           			public void onClick(DialogInterface dialog, int which) {
	           			}
	           		}).create();
	           		localAlert.show();	
	            	}
				}
			}
		}
	
	/**
	 * Compresses the chosen files on a background thread. Only when DirObj.zipIt returns 0 does it
	 * upload the resulting archive through a new BoxUpload stored in task; any non-zero return
	 * maps to 1 and cancels the upload with a toast.
	 */
	private class zipTask extends AsyncTask<Void, Integer, Long> {
		String mZipFile = null;
		ArrayList<File> mfiles2upload = null;
		
		public zipTask(String zipFile, ArrayList<File> files2upload) {
			mZipFile = zipFile;
			mfiles2upload = files2upload;
		}
	
		@Override
		protected Long doInBackground(Void...urls) {
			long ret = 0;
			if(DirObj.zipIt(mActivity, mZipFile, mfiles2upload) != 0)
				ret = 1;
			
			return ret;
		}
		
		@Override
		protected void onPreExecute() {			
			MyDialog = ProgressDialog.show(context,  " " ,"Compressing files. Please wait ... ", true);
		}
	
		@Override
		protected void onPostExecute(Long result) {
			if(MyDialog != null) {
			try {MyDialog.dismiss();} catch(Exception e){}  
			}
			if(result == 0) {
				File[] files = {new File(mZipFile)};
				BoxUpload upload = new BoxUpload(context, authKey, PHOTO_DIR, files,true);
				task = upload;
				task.AsyncTaskActivity(mActivity);
				upload.execute();
			} else {
				Toast.makeText(getApplicationContext(), "Failed to compress files. Upload cancelled!!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Runs on the RefreshFileList background thread: it collects the direct children of srcDir,
	 * sorts them and posts every file as its own FILE_ELEM message, so rows appear one by one as
	 * the UI thread handles them. Folders are collected but never posted. Any exception is
	 * printed, and the list keeps whatever was posted before it.
	 */
	public void exploreFiles(String srcDir) {
				
		ArrayList<DirObj> thObjList = new ArrayList<DirObj>();
		
		try {
		  File srcDirFile = new File(srcDir);
		  getExplorerDirSize(srcDirFile, thObjList);
		  
		  try {
		      // Folders compare ahead of files; an exception thrown while sorting is ignored and
		      // the list is used as it stands.
		      Collections.sort(thObjList, new Comparator<Object>() {
		          public int compare(Object a, Object b) {
		              return ((DirObj)a).isDir && ((DirObj)b).isDir ? 0 
		                	  : ((DirObj)a).isDir && !((DirObj)b).isDir ? -1 : 1;
		          }
		      });
		      } catch(Exception e) {}
		      
		    for(DirObj tmpobj : thObjList) {
		  	  if(!tmpobj.isDir) {
		  		 // obtainMessage sets what to CLOSE_ACTIVITY, but it is overwritten with FILE_ELEM
		  		 // on the next line, so the handler appends the entry instead of finishing.
		  		 Message msg = handler.obtainMessage(CLOSE_ACTIVITY,tmpobj);
		  			msg.what = FILE_ELEM;
		  			handler.sendMessage(msg);
		  	  }
			      }
		    		      
		} catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Looks only one level deep, turning each direct child into a DirObj. A file carries its byte
	 * length, and a name ending in jpg, png or bmp also gets a thumbnail from decodeFile as its
	 * icon. A folder gets a trailing separator and the folder entry's own File.length(), not the
	 * sum of its contents. Nothing is added when dir is not a directory or listFiles returns null.
	 */
	void getExplorerDirSize(File dir, ArrayList<DirObj> thObjList) {
		
		long size = 0;
					
		if(dir.isDirectory()) {
			File[] subFiles = dir.listFiles();
			if ( subFiles != null ) {
				for (File file: subFiles) {
			    	
					
					DirObj dobj = null;
						if(file.isFile()) {
							size = file.length();
							dobj = new DirObj(file.getName(),size,false);
							
							// Thumbnails are decoded here, on the background thread, so getView
							// only has to draw them.
							if(isImageFile(file.getName())) { 
								Bitmap bm = decodeFile(file);
								if(bm != null)	
									dobj.icon = new BitmapDrawable(bm);
							}
							
							thObjList.add(dobj);
				    	} else {
					    size = file.length();
				    	dobj = new DirObj(file.getName() + File.separator,size,true);
						thObjList.add(dobj);
				    }
			    }
			}
		} 
	}
	
	/**
	 * Takes names separated by newlines, each relative to srcDir, deletes them in order, and then
	 * always posts CLOSE_ACTIVITY, which finishes the activity. For example, "a.txt\nold/" deletes
	 * srcDir/a.txt and then the folder srcDir/old/.
	 */
	public void deleteObj(String filelst) {
		String[] fileList = filelst.split("\n");
		if(fileList != null) {
			for(String filestr : fileList) {
				deleteObj2(srcDir + File.separator + filestr);
			}
		}
		handler.sendEmptyMessage(CLOSE_ACTIVITY);
	}
	
	/**
	 * Whether the target is a file is checked only to pick the dialog text; the deletion itself
	 * runs on the calling thread after the dialog swap is posted.
	 */
	public void deleteObj2(String obj2delete) {
		boolean isFile = false;
		File tmpFile = new File(obj2delete);
		if(tmpFile.isFile())
			isFile = true;
		
		final boolean isFileFinal = isFile;
		final String obj2deleteFinal = obj2delete;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog of the path before is closed as this one takes its place.
				if(MyDialog != null) MyDialog.dismiss();
				if(isFileFinal)
					MyDialog = ProgressDialog.show(context, " ", " Deleting file " + obj2deleteFinal + ". Please wait ... ", true);
				else
					MyDialog = ProgressDialog.show(context, " ", " Deleting folder " + obj2deleteFinal + ". Please wait ... ", true);
			}
		});
		deleteObj_int(obj2delete);
	}
	
	/**
	 * Deletes depth first: the files in a folder one at a time and its subfolders recursively,
	 * then the folder itself once it is empty. Every success or failure is posted as a TOAST_MSG,
	 * and a path that does not exist returns silently. When a file in a folder cannot be deleted,
	 * that folder's loop stops, so the folder's own delete then fails, which posts a failure toast
	 * followed by CLOSE_ACTIVITY.
	 */
	public void deleteObj_int(String obj2delete) {
		File fileobj = new File(obj2delete);
		if(!fileobj.exists())
			return;
		
		if(fileobj.isFile()) {
			if(fileobj.delete()) {
				Message msg = handler.obtainMessage(CLOSE_ACTIVITY, fileobj.getName() + " deleted.");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete file " + fileobj.getName());
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}
		} else if(fileobj.isDirectory()) {
			File[] filelist = fileobj.listFiles();
			if(filelist != null) {
				for(File file : filelist) {
					if(file != null) {
						if(file.isFile()) {
							if(!file.delete()) {
								Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete file " + file.getName());
								msg.what = TOAST_MSG;
								handler.sendMessage(msg);
								break;
							}
							Message msg = handler.obtainMessage(CLOSE_ACTIVITY, file.getName() + " deleted.");
							msg.what = TOAST_MSG;
							handler.sendMessage(msg);
						} else {
							// recurse into sub directories
							deleteObj_int(file.getAbsolutePath());
						}
					}
					if(!fileobj.exists())
						return;
				}
			}
			
			if(fileobj.exists()) {
				if(fileobj.delete()) {
					Message msg = handler.obtainMessage(CLOSE_ACTIVITY, obj2delete + " deleted.");
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete " + obj2delete);
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
					// The handler processes messages in the order they were sent, so the failure
					// toast is shown before the activity finishes.
					handler.sendEmptyMessage(CLOSE_ACTIVITY);
				}
			}
		}
	}
	
	/**
	 * Matches by suffix in all-lower or all-upper case only, so "photo.Jpg" gets no thumbnail; gif
	 * is not listed here, although getIcon4file treats it as an image.
	 */
	boolean isImageFile(String fileExtention)
	{
		return (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") ||
				(fileExtention.endsWith("PNG") || fileExtention.endsWith("png")) ||
				 (fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")));
	}
			 
	/**
	 * Shows the report dialog, scans on a background thread, and dismisses the dialog when the
	 * scan finishes or is cancelled. The rows are filled by Handler messages during the scan
	 * rather than in onPostExecute, and the result is always 0.
	 */
	private class RefreshFileList extends AsyncTask<String, Integer, Long> {
		@Override
		protected Long doInBackground(String... dirstr) {
			long ret = 0;
			exploreFiles(dirstr[0]);
			return ret;
		}
		
		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(context,  "File Report" ,"Generating report. Please wait ... ", true);
	    }

		@Override
		protected void onPostExecute(Long result) {
			 if(MyDialog != null) {
			       try {MyDialog.dismiss();} catch(Exception e){}  
			 }
		}
		
		@Override
		protected void onCancelled(Long result) {
			super.onCancelled(result);
			if(MyDialog != null) {
			       try {MyDialog.dismiss();} catch(Exception e){}  
			 }
		}
	}
	
	/**
	 * Row adapter that shows the name, an icon and a formatted size for each DirObj, using the
	 * inflated resource layout.
	 */
	private class myArrayAdapter<T> extends ArrayAdapter<T> {
		int resource;
		
		public myArrayAdapter(Context context, int _resource, List<T> items) {
			super(context, _resource, items);
			resource = _resource;
		}
		
		/**
		 * Reuses a recycled row when one is given. The compound drawables are cleared first
		 * because a reused row may still show the previous item's icon. A file shows its decoded
		 * thumbnail or an icon chosen by name, plus its size; a folder shows folder_img, or the
		 * text "<DIR>" when that icon was not loaded.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			/* create a new view of my layout and inflate it in the row */
			View newView;		
			if(convertView == null) {
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
				newView = vi.inflate(resource, null);
			} else {
				newView = convertView;
			}
			
			TextView dirnameView = (TextView)newView.findViewById(R.id.dirname);
			TextView dirsizeView = (TextView)newView.findViewById(R.id.dirsize);
			
			CheckBox box = (CheckBox)newView.findViewById(R.id.itemCheckBox);
			
			dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				
			DirObj dirobj = (DirObj)getItem(position);
			dirnameView.setText(dirobj.name);
			Drawable icon = null;
			if(!dirobj.isDir) {
				// use the thumbnail if one was decoded, else an icon by extension
				if(dirobj.icon != null)
					icon = dirobj.icon;
				else
					icon = getIcon4file(dirobj.name);
					
				if(icon != null)
					dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
			
				// dirobj.size holds the byte length from File.length(), and fixFileSize picks the
				// unit from it.
				double sizeinKB = (double)dirobj.size;
					
				String size_str = fixFileSize(sizeinKB);	
				dirsizeView.setText(size_str);
				
			} else if(folder_img != null) {
				dirsizeView.setText("");
				dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img, null, null, null);
			} else {
				dirsizeView.setText("<DIR>");
			}
			
			return newView;
		}
			
		@Override
		public boolean hasStableIds(){
			return true;
		}
		
		/**
		 * Divides by powers of 1024 and picks the largest unit the value reaches. Examples: 512
		 * gives "512.0B", exactly 1024 gives "1.0KB", 1536 gives "1.5KB", and 5000000 / 1048576 =
		 * 4.768... gives "4.77MB".
		 */
		String fixFileSize(double sizeinKB) {
			String sizestr = null; 
			if(sizeinKB >= 1073741824) {
				sizestr = String.valueOf(roundTwoDecimals((double)sizeinKB/1073741824)) + "GB";
			} else if (sizeinKB >= 1048576) {
				sizestr = String.valueOf(roundTwoDecimals((double)sizeinKB/1048576)) + "MB";
			} else if (sizeinKB >= 1024) {
				sizestr = String.valueOf(roundTwoDecimals((double)sizeinKB/1024)) + "KB";
			} else {
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "B";
			}
			return(sizestr);
		}
		
		/**
		 * Formats with at most two decimals and a '.' separator, so Double.valueOf can parse the
		 * text back whatever the device locale; if parsing fails, the unrounded value is returned.
		 * DecimalFormat rounds half-even by default, so 4.76837 becomes 4.77.
		 */
		double roundTwoDecimals(double d)  
	    {  
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
           DecimalFormat twoDForm = new DecimalFormat("#.##",symbols);
           try {
           	d = Double.valueOf(twoDForm.format(d));
           } catch (Exception e) {}
           return d;
        }
	
	}
	
	/**
	 * Tests the name's ending branch by branch, and the first match wins. The tests are
	 * case-sensitive, and most have no leading dot, so any name ending in those letters matches.
	 * For example, "song.MP3" matches no branch and gets text_img, and "page.html" hits the
	 * htm/html branch before the xml test. Every unmatched name falls back to text_img.
	 */
	Drawable getIcon4file(String fileExtention) {
		   
		Drawable image = null;
		if(fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") ||
			   fileExtention.endsWith("GIF") || fileExtention.endsWith("gif") ||
			   fileExtention.endsWith("PNG") || fileExtention.endsWith("png") ||
			   fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")) { 
		   		image = image_img;
		   	} else if (fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") || fileExtention.endsWith("m4a") 
		   			   ||
		   		fileExtention.endsWith("mp3") || fileExtention.endsWith("mid") || fileExtention.endsWith("xmf")  ||
		   		fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl") || fileExtention.endsWith("rtx") ||
		   		fileExtention.endsWith("ota") || fileExtention.endsWith("imy") || fileExtention.endsWith("ogg") ||
		   		fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")) {
		   			image = audio_img;
		   	} else if (fileExtention.endsWith("zip")) {
		   		image = zip_img;		   		
		   	} else if (fileExtention.endsWith("rar")) {
		   		image = zip_img;
		   	} else if (fileExtention.endsWith(".apk")) {
		   		image = android_img;
		   	} else if (fileExtention.endsWith("htm") || fileExtention.endsWith("html")) {
		   		image = html_img;
		   	} else if (fileExtention.endsWith("xml")) {
		   		image = xml_img;
		   	} else if (fileExtention.endsWith("pdf")) {
		   		image = pdf_img;
		   	} else if (fileExtention.endsWith("swf")) {
		   		image = swf_img;
		   	} else if (fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE")) {
		   		image = database_img;
		   	} else if (fileExtention.endsWith(".tar")) {
		   		image = tar_img;
		   	} else if (fileExtention.endsWith(".enc")) {
		   		image = encrypt_img;
		   	} else if (fileExtention.endsWith("xls") || fileExtention.endsWith("xll") || 
		   				fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw")) {
		   		image = xls_img;
		   	} else { 
				image = text_img;
		   	}
 
		return(image);
	}
	
	/**
	 * Must run before any row is drawn; onCreate calls it before starting the scan, otherwise
	 * getIcon4file would return null fields.
	 */
	public void loadIcons() {
		android_img = getResources().getDrawable(R.drawable.android32x32);
		folder_img = getResources().getDrawable(R.drawable.folder32x32);
		text_img = getResources().getDrawable(R.drawable.file32x32);
		audio_img = getResources().getDrawable(R.drawable.audio32x32);
		image_img = getResources().getDrawable(R.drawable.image32x32);
		html_img = getResources().getDrawable(R.drawable.html32x32);
		pdf_img = getResources().getDrawable(R.drawable.pdf32x32);
		swf_img = getResources().getDrawable(R.drawable.swf32x32l);
		zip_img = getResources().getDrawable(R.drawable.zip32x32);
		tar_img = getResources().getDrawable(R.drawable.tar32x32);
		xml_img = getResources().getDrawable(R.drawable.xml32x32);
		database_img = getResources().getDrawable(R.drawable.database32x32);
		encrypt_img = getResources().getDrawable(R.drawable.encrypt32x32);
		xls_img = getResources().getDrawable(R.drawable.xls32x32);
	}
	
	/**
	 * Created as a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs there. Background work posts through it instead of touching views or
	 * objList directly.
	 */
	Handler handler = new Handler() {
		
		@Override
        public void handleMessage(Message msg) {
			switch(msg.what) {
				case CLOSE_ACTIVITY:
					if(MyDialog != null)
						try {MyDialog.dismiss();} catch(Exception e) {}
					setResult(RESULT_CANCELED);
					finish();
					break;
					
				case TOAST_MSG:
					// msg.obj must hold the text to show.
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				
				case FILE_ELEM:
				 // Appending and then notifying makes the ListView draw the new row.
				 objList.add((DirObj)msg.obj);
				 aa.notifyDataSetChanged();	
				break;
				
			case CLOSE_ACTIVITY4DELETE:
				if(MyDialog != null)
					try {MyDialog.dismiss();} catch(Exception e) {}
				setResult(RESULT_CANCELED);     
				finish();
				break;
				
			default:
			}
		}
	};
	
	/**
	 * Dismisses whatever dialog is still referenced so it is not left attached to the window of
	 * the finished activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(MyDialog != null)
			try {MyDialog.dismiss();} catch(Exception e) {}
	}
	
	/**
	 * Bitmap decoder.
	 */
	private Bitmap decodeFile(File f) {
	    try {
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // The first pass reads only the dimensions into o, without allocating pixels.
	        o.inJustDecodeBounds = true;
	        if(!f.exists()) return null;
	        FileInputStream in = new FileInputStream(f);
	        BitmapFactory.decodeStream(in, null, o);
	        in.close();
	         
	        //The new size we want to scale to
	        final int IMAGE_MAX_SIZE = 48;
	        
	        //Find the correct scale value. It should be the power of 2.
	        int scale = 1;
	        // Picks the power of two that brings the longer side closest to 48. For example, a
	        // side of 1000 gives log(48/1000)/log(0.5) ≈ 4.38, which rounds to 4, so the scale is
	        // 16 and the decoded side is about 62 pixels. Images no larger than 48 on either side
	        // keep a scale of 1.
	        if(o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
	               (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }

	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        in = new FileInputStream(f);
	        Bitmap b = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	        
	        // Null comes back when the file is missing or an IOException occurs, and also when
	        // decodeStream cannot decode the data.
	        return b;
	    } catch (IOException e) {}
	    
	    return null;
	}
	
	 /**
	  * Appends to the caller's list one File per checked row, built from srcDir and the row's
	  * name. The checked-positions array can also hold rows that were unchecked again, which is
	  * why valueAt is tested. A null array shows a toast and finishes the activity.
	  */
	 private void selectFiles(ArrayList<File> files2upload) {
    	SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
     	
     	if (checkedItems == null) {
	       Toast.makeText(this, "Files not selected for deletion!", Toast.LENGTH_LONG).show();
	       setResult(RESULT_CANCELED);
	       finish();
      	} else {
     	
		   int checkedItemsCount = checkedItems.size();
		   StringBuffer sb = new StringBuffer(512);	
	       for (int i = 0; i < checkedItemsCount; ++i){
		   
			int position = checkedItems.keyAt(i);
			boolean isChecked = checkedItems.valueAt(i);
  			if(isChecked) {
  				 DirObj dirobj = objList.get(position);
  				 files2upload.add(new File(srcDir + File.separator + dirobj.name));
  				 sb.append(dirobj.name).append("\n");				
		      }  
	       }   
    }
   }
}
