/*
 * Lists the files directly inside one directory as a checkable list, signs the user in to Live
 * Connect, and uploads the checked files to SkyDrive, either as they are or after packing them
 * into a zip archive. onCreate checks the directory, sets up the adapter, starts the sign-in and
 * starts a background scan. The scan hands each entry to the handler, so the list only grows on
 * the UI thread. onAuthComplete stores the client and shows the upload buttons. onClick then
 * collects the checked rows and starts a SkyDriveUpload, or runs zipTask first. The scan, zip and
 * delete steps all share one progress dialog field, and the running upload task is handed across
 * configuration changes.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileExplorerMultiSDrive extends BaseListActivity implements View.OnClickListener,LiveAuthListener
{
	/**
	 * Message codes the handler switches on. CLOSE_ACTIVITY and CLOSE_ACTIVITY4DELETE both dismiss
	 * the dialog and finish with RESULT_CANCELED, TOAST_MSG shows the text in msg.obj, and
	 * FILE_ELEM appends the DirObj in msg.obj to the list.
	 */
	static final int CLOSE_ACTIVITY 	= 1;
	static final int TOAST_MSG 			= 2;
	static final int CLOSE_ACTIVITY4DELETE = 3;
	static final int FILE_ELEM 			= 4;	
	static final int CLOSE_PBAR 		= 10;	
	private final static String TAG = "SD Card Storage Optimizer";
	/**
	 * Directory taken from the "ObjName" extra; selectFiles, deleteObj and the zip name all build
	 * their paths by joining names onto it.
	 */
	String srcDir;
	/**
	 * Backing list of the adapter, changed only on the UI thread through FILE_ELEM; selectFiles
	 * indexes it by list position, so its order must match the rows shown.
	 */
	ArrayList<DirObj> objList;
	myArrayAdapter<DirObj> aa;
	/**
	 * Progress dialog shared by the scan, the zip step and the delete steps; each of them replaces
	 * it, and onDestroy dismisses whichever is current.
	 */
	ProgressDialog MyDialog = null;
    Activity mActivity 	= null;
    Button login_btn;
    Button upload_btn;
    Button uploadzip_btn;
    TextView dirTxt;
	ListView listView;	
	/**
	 * Running upload, handed out by onRetainNonConfigurationInstance and re-attached in onCreate,
	 * so an upload keeps going across a rotation.
	 */
	private SkyDriveUpload task = null;
    private static final int MULTIDEL_ID = 3;
    private static final int ADD_ID = 2; 
	private boolean mLoggedIn;    
    private static final String PREF_ACCOUNT_NAME = "accountName";	
	/**
	 * Stays null until sign-in reports CONNECTED; both upload paths pass it to SkyDriveUpload.
	 */
	private LiveConnectClient client = null;
	Drawable android_img;
	Drawable audio_img;
	Drawable text_img;
	Drawable folder_img;
	Drawable image_img;
	Drawable pdf_img;
	Drawable swf_img;
	Drawable html_img;
	Drawable zip_img;
	Drawable tar_img;
	Drawable xml_img;
	Drawable database_img;
	Drawable encrypt_img;
	Drawable xls_img;
	Context  context = null;
	private static Uri fileUri;
	private final String PHOTO_DIR = "/";
	/**
	 * Checks suffixes in a fixed order and returns the icon of the first match, with text_img as
	 * the fallback; matching is case-sensitive except for the upper-case forms listed, so "a.rar"
	 * gets zip_img while "song.MP3" gets text_img.
	 */
	Drawable getIcon4file(String fileExtention)
	{
		Drawable newDrawable = null;
		if(fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") || fileExtention.endsWith("GIF") || fileExtention.endsWith("gif") ||
			fileExtention.endsWith("PNG") || fileExtention.endsWith("png") || fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp"))
			newDrawable = image_img;
		else if(fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") || fileExtention.endsWith("m4a") || fileExtention.endsWith("mp3") || fileExtention.endsWith("mid") ||
				fileExtention.endsWith("xmf") || fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl") || fileExtention.endsWith("rtx") || fileExtention.endsWith("ota") || 
				fileExtention.endsWith("imy") || fileExtention.endsWith("ogg") || fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")) 
			newDrawable = audio_img;
		else if(fileExtention.endsWith("zip"))
			newDrawable = zip_img;
		else if(fileExtention.endsWith("rar"))
			newDrawable = zip_img;
		else if(fileExtention.endsWith(".apk"))
			newDrawable = android_img;
		else if(fileExtention.endsWith("htm") || fileExtention.endsWith("html"))
			newDrawable = html_img;
		else if(fileExtention.endsWith("xml"))
			newDrawable = xml_img;
		else if(fileExtention.endsWith("pdf"))
			newDrawable = pdf_img;
		else if(fileExtention.endsWith("swf"))
			newDrawable = swf_img;
		else if(fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE"))
			newDrawable = database_img;
		else if(fileExtention.endsWith(".tar"))
			newDrawable = tar_img;
		else if(fileExtention.endsWith(".enc"))
			newDrawable = encrypt_img;
		else if(fileExtention.endsWith("xls") || fileExtention.endsWith("xll") || fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw"))
			newDrawable = xls_img;
		else 
			newDrawable = text_img;									
		return newDrawable;
	}
	/**
	 * Fills the icon fields read by getIcon4file and getView; onCreate calls it before the scan
	 * can post any rows.
	 */
	public void loadIcons()
	{
		android_img = getResources().getDrawable(R.drawable.android32x32);
		folder_img  = getResources().getDrawable(R.drawable.folder32x32);
		text_img    = getResources().getDrawable(R.drawable.file32x32);
		audio_img 	= getResources().getDrawable(R.drawable.audio32x32);
		image_img   = getResources().getDrawable(R.drawable.image32x32);
		html_img   	= getResources().getDrawable(R.drawable.html32x32);
		pdf_img   	= getResources().getDrawable(R.drawable.pdf32x32);
		swf_img   	= getResources().getDrawable(R.drawable.swf32x32l);
		zip_img   	= getResources().getDrawable(R.drawable.zip32x32);
		tar_img   	= getResources().getDrawable(R.drawable.tar32x32);
		xml_img   	= getResources().getDrawable(R.drawable.xml32x32);
		database_img= getResources().getDrawable(R.drawable.database32x32);
		encrypt_img = getResources().getDrawable(R.drawable.encrypt32x32);
		xls_img 	= getResources().getDrawable(R.drawable.xls32x32);	
	}
    /** Called when the activity is first created. */
    @SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        context 		= this;
    	mActivity 		= this;
        this.setContentView(R.layout.multidropbox);
        // The auth client is kept in a static field, so it is built once and reused by later
        // instances of this activity.
        if (null == MyConstants.sky_auth) 
        {
	        MyConstants.sky_auth = new LiveAuthClient(this, "YOUR_LIVE_CLIENT_ID");
		}
        // The launching intent must carry the directory path as the "ObjName" string.
        Bundle extras	= getIntent().getExtras();
        srcDir 			= extras.getString("ObjName");
        login_btn 		= (Button) findViewById(R.id.login);
        upload_btn 		= (Button) findViewById(R.id.upload);
        listView 		= (ListView) findViewById(android.R.id.list);	
        dirTxt 			= (TextView) findViewById(R.id.txtDir);
        dirTxt.setText(srcDir);
        uploadzip_btn   = (Button) findViewById(R.id.uploadzip);
        uploadzip_btn.setOnClickListener(FileExplorerMultiSDrive.this);
        login_btn.setText("Change Account");
		login_btn.setOnClickListener(this);
		upload_btn.setOnClickListener(this);
		// The upload buttons stay hidden until onAuthComplete reports a connected session.
		login_btn.setVisibility(View.GONE);
		upload_btn.setVisibility(View.INVISIBLE);
		uploadzip_btn.setVisibility(View.INVISIBLE);
        showAd();
	    // Gets back an upload that was running before a configuration change and gives it this new
	    // activity.
	    task = (SkyDriveUpload) getLastNonConfigurationInstance();
	    if(task != null)
	    	task.attach(this);  
	    // A missing path or a plain file finishes the activity with RESULT_CANCELED, before any
	    // adapter or sign-in is set up.
	    File fileobj = new File(srcDir);
    	if (!fileobj.exists())
    	{
    		Toast.makeText(getApplicationContext(), "Error: Directory " + srcDir + " no longer exist!!", Toast.LENGTH_LONG).show();
    		this.setResult(Activity.RESULT_CANCELED);
    		finish();
    	}		
    	else if(!fileobj.isDirectory())
    	{
    		Toast.makeText(getApplicationContext(), "Error: " + srcDir + " is not a directory!!", Toast.LENGTH_LONG).show();
    		this.setResult(Activity.RESULT_CANCELED);
    		finish();
    	}
    	else
    	{    	
	        objList = new ArrayList<DirObj>();
	        // The adapter is bound while the list is still empty; rows arrive later as FILE_ELEM
	        // messages.
	        aa = new myArrayAdapter<DirObj>(this, 	R.layout.multidel_item, 
		    		objList);
	        setListAdapter(aa);
            // Multiple choice mode makes getCheckedItemPositions work in selectFiles, and
            // unfocusable items let a row tap toggle the check instead of the checkbox taking
            // focus.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setItemsCanFocus(false);
			loadIcons();     
	          	// Scope information for the access token.
			// We are requesting the basic wl.signin (Having single sign in) 
			// and wl.skydrive_update (Uploading to SkyDrive) scopes.
	        Iterable<String> scopes = Arrays.asList("wl.signin","wl.basic","wl.skydrive","wl.skydrive_update");
	        // Sign-in runs asynchronously, and its result comes back to onAuthComplete or
	        // onAuthError on this activity.
	        MyConstants.sky_auth.login(this, scopes, this);
	        // Scans the directory on a background thread, showing a progress dialog while it runs.
	        new RefreshFileList().execute(srcDir);
    	}
    } 
    /**
     * When the sign in status changes, update the UI.
     */
    @Override
 // authListener method
 	//***************************************
 	public void onAuthComplete(LiveStatus status,LiveConnectSession session,Object userState)
 	{
 		// Only a CONNECTED status yields a client; any other status clears it and hides both
 		// upload buttons.
 		if (status == LiveStatus.CONNECTED) 
 		{
 			showToast("Signed in.");
 			client = new LiveConnectClient(session);
 			// When login done, show the upload button		
 			upload_btn.setVisibility(View.VISIBLE);
 			uploadzip_btn.setVisibility(View.VISIBLE);
 		} 
 		else 
 		{
 			showToast("Not signed in.");
 			client = null;
 			// If you can't login, you can't upload
 			upload_btn.setVisibility(View.INVISIBLE);
 			uploadzip_btn.setVisibility(View.INVISIBLE);
 		}
 	}   
 	// authListener method
 	//***************************************
 	@Override
 	public void onAuthError(LiveAuthException exception, Object userState) 
 	{
 		showToast("Error signing in: " + exception.getMessage());
 		// Clears the client but leaves the button visibility as it was.
 		client = null;
 	}

 	@Override
 	protected void onStart() 
 	{
 		super.onStart();
 	} 
 	
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Detaching stops the task from holding the old activity; onCreate gets this object back
        // through getLastNonConfigurationInstance.
        if(task != null)
        	task.detach();  // Keeping the task alive even when the activity isn't running
        return task;
    }
    public void showToast(final String toast) 
    {
    	// Posting to the UI thread lets this be called from background threads, such as the auth
    	// callbacks.
    	runOnUiThread(new Runnable() 
    	{
    		public void run() 
    		{
    			Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    		}
    	});
    }  
    @Override
    public void onClick(View v) 
    {
        if (v == login_btn) 
        {
        	// The login button is hidden; nothing to do
        } 
        else if (v == upload_btn)
        {
        	// Select files to upload
        	final ArrayList<File> files2upload = new ArrayList<File>();
        	// Fills the list from the checked rows; if the list view gives no checked-position
        	// array, selectFiles finishes the activity and this list stays empty.
        	selectFiles(files2upload);
   	        if(!files2upload.isEmpty())
   	        {
   	   			new AlertDialog.Builder(this)
   	   	    		   .setMessage("Are you sure you want to Upload files to SkyDrive ?")
   	   	    	       .setCancelable(true)
   	   	    	       .setPositiveButton(getString(R.string.layout_yes), new DialogInterface.OnClickListener() 
   	   	    	       {
   	        				public void onClick(DialogInterface dialog, int which) 
   	        				{
			        			File[] files = files2upload.toArray(new File[files2upload.size()]);
			        			
			        			// Uploads the checked files to the root folder "/" with the last
			        			// flag false; the zip path passes true.
			        			SkyDriveUpload upload = new SkyDriveUpload(context,client, "/", files, false);
			        			// Attach activity
			        			upload.AsyncTaskActivity(mActivity);
			        			// Remember task
			        			task = upload;
			        			// Run task
			        			upload.execute();
   	        				}
   	        			})
   	   	    	       .setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() 
   	   	    	       {
   	        				public void onClick(DialogInterface dialog, int which) 
   	        				{
   	        				}
   	        			})
   	   	    	       .show();
   	        }        			        
        }
        else if (v == uploadzip_btn)
        { 
            // Select files to upload
        	final ArrayList<File> files2upload = new ArrayList<File>();
        	selectFiles(files2upload);
   	        if(!files2upload.isEmpty())
   	        {
    	   		AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
    	   		localAlert.setTitle("Zip file name:");
    	   		localAlert.setMessage("Compressed(zip) archive file name:");
    	   		// Takes the archive name without its extension; ".zip" is added below.
    	   		final EditText encryptView = new EditText(this);
    	   		localAlert.setView(encryptView);
    	   		localAlert.setCancelable(true).setPositiveButton("Zip", new DialogInterface.OnClickListener() 
    	   		{
    		   	    public void onClick(DialogInterface dialog,int id) 
    		   	    {
    		   	    	String zipFile = encryptView.getText().toString();
    		   	    	// An empty name shows a toast and finishes the activity, so nothing is
    		   	    	// zipped or uploaded.
    		   	    	if(zipFile == null || zipFile.equals(""))
    		   	    	{
    		   	    		Toast.makeText(getApplicationContext(), "Zip file name is not provided. Upload cancelled!!", Toast.LENGTH_LONG).show();
        	    	   		finish();
    		   	    	}
    		   	    	else
    		   	    	{
    		   	    		// The archive is written inside srcDir, for example srcDir
    		   	    		// "/sdcard/DCIM" and name "trip" give "/sdcard/DCIM/trip.zip"; zipTask
    		   	    		// uploads it when compression succeeds.
    		   	    		final String zipFileStr = srcDir + File.separator + zipFile + ".zip";
    		   	    		zipTask zipTask_obj = new zipTask(zipFileStr, files2upload);
    		   	    		zipTask_obj.execute();	        	    			
    		   	    	}	
    		   	   	}
    	   			}).setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() 
    	   			{    	   				
     				public void onClick(DialogInterface dialog, int which) 
     				{
     				}
     			}).create();
    			localAlert.show();
   	        }
        }
    }
    /**
     * Runs on the RefreshFileList worker thread, so it builds its own list and posts the entries
     * to the handler instead of touching objList directly.
     */
    public  void exploreFiles(String srcDir)
    {
    	File srcDirFile = null;
    	ArrayList<DirObj> thObjList = new ArrayList<DirObj>();
    	try 
    	{
        	srcDirFile = new File(srcDir);
        	getExplorerDirSize(srcDirFile, thObjList);
            try 
            {
	            // Ranks directories ahead of files; if the sort throws, the entries are still
	            // posted in listing order.
	            Collections.sort(thObjList, new Comparator() 
	            {
			        public int compare(Object a, Object b) 
			        {
                        return ((((DirObj)a).isDir) && (((DirObj)b).isDir)) ? 0 : (((DirObj)a).isDir) && !(((DirObj)b).isDir) ? -1 : 1;
			        }
	            });
            }
            catch(Exception ex)
            {
            } 
        	for(DirObj tmpobj:thObjList)
        	{
        		// Only non-directory entries whose name does not start with "." are shown, so
        		// ".nomedia" and every subfolder are left out of the list.
        		if(!tmpobj.isDir && !tmpobj.name.startsWith("."))
        		{
		        	// The code set by obtainMessage is replaced by FILE_ELEM, and the DirObj
		        	// travels as msg.obj.
		        	Message msg = handler.obtainMessage(CLOSE_ACTIVITY, tmpobj);
		    		msg.what = FILE_ELEM;
		    		handler.sendMessage(msg);
        		}
        	}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    /**
     * Looks at one level only, with no recursion; directories get a trailing separator and
     * File.length() as their size, and an unreadable directory whose listFiles returns null adds
     * nothing.
     */
    void  getExplorerDirSize(File dir, ArrayList<DirObj> thObjList)
    {
    	DirObj dobj;
    	if(dir.isDirectory())
    	{
    		File[] subFiles = dir.listFiles();
    		if(subFiles != null)
    		{	
	    		for(File file:subFiles)
	    		{
	    			if (file.isFile()) 
	    			{ 
	    				long size = file.length();
	    				dobj = new DirObj(file.getName(), size, false);
	    				// Image files get a thumbnail from decodeFile; when decoding returns null,
	    				// icon stays null and getView falls back to getIcon4file.
	    				if(isImageFile(file.getName()))
	    				{
		                    Bitmap bm = decodeFile(file);
		                    if(bm != null)    				    					
		    					dobj.icon = new BitmapDrawable(bm);
	    				}
	    				thObjList.add(dobj);
	    			}
	    			else
	    			{
	    				long size = file.length();
	    				dobj = new DirObj(file.getName()+File.separator, size, true);
	    				thObjList.add(dobj);
	    			}
	    		}
    		}
    	}
    }
    /**
     * Shows the dialog on the UI thread, scans in the background, then dismisses the dialog; the
     * Long result is always 0.
     */
    private class RefreshFileList extends AsyncTask<String, Integer, Long> 
    {
		@Override
		protected Long doInBackground(String... dirstr) 
		{
	    	long ret = 0;
	    	exploreFiles(dirstr[0]);
			return ret;
		}
		protected void onPreExecute()
		{
	    	MyDialog = ProgressDialog.show(context, 
	    						"File Report", 
	    						"Generating report. Please wait ... ", 
	    						true);				
		} 
		
		protected void onPostExecute(Long result) 
		{
			// The dismiss is wrapped in a try because the activity may already be gone when the
			// task ends.
			if(MyDialog != null)	
				try
				{
					MyDialog.dismiss();
				}
				catch(Exception ex){}
		}
		protected void onCancelled(Long result)
		{
			super.onCancelled(result);
			if(MyDialog != null)	
				try
				{
					MyDialog.dismiss();
				}
				catch(Exception ex){}
		}
    }
    
    /**
     * Takes newline-separated names relative to srcDir, deletes each one in order, and then sends
     * CLOSE_ACTIVITY, which finishes the activity.
     */
    public void deleteObj(String filelst)
    {
    	String fileList[] = filelst.split("\n");
    	if(fileList != null)
    	{
    		String filestr;
    		for(int i = 0; i < fileList.length; i++)
    		{
    			filestr = fileList[i];
    			deleteObj2(srcDir + File.separator+ filestr);
    		}
    	}
    	handler.sendEmptyMessage(CLOSE_ACTIVITY);
    }
    /**
     * The file-or-folder wording of the dialog is decided before deletion starts; the dialog is
     * shown on the UI thread while the delete runs on the calling thread.
     */
    public void deleteObj2(String obj2delete)
    {
       	File tmpFile= new File(obj2delete);
    	boolean isFile = false;
    	if(tmpFile.isFile())
    		isFile = true;
        final boolean isFileFinal   = isFile;
        final String obj2deleteFinal = obj2delete;;
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
        		// The progress dialog is shown on the UI thread while the delete itself runs on
        		// the calling thread. Each call closes the dialog of the path before and
        		// replaces MyDialog.
        		if(MyDialog != null) MyDialog.dismiss();
        		if(isFileFinal)
        	    	MyDialog = ProgressDialog.show(context, 
        	    						" ", 
        	    						" Deleting file " + obj2deleteFinal + ". Please wait ... ", 
        	    						true);
        		else
        	    	MyDialog = ProgressDialog.show(context, 
        	    						" ", 
        	    						" Deleting folder " + obj2deleteFinal + ". Please wait ... ", 
        	    						true);        				        		
            }
         });
    	deleteObj_int(obj2delete);
    }
    /**
     * Deletes recursively: a file is deleted directly, and a directory has its children deleted
     * depth-first before the directory itself. Each result is reported as a TOAST_MSG, and a path
     * that does not exist does nothing.
     */
    public void deleteObj_int(String obj2delete)
    {
    	File fileobj = new File(obj2delete);
    	Message msg;
    	if (fileobj.exists())
    	{
    		if (fileobj.isFile())
    		{
	    		if(fileobj.delete())
	    		{
	            	msg = handler.obtainMessage(CLOSE_ACTIVITY, fileobj.getName() + " deleted.");
	            	msg.what = TOAST_MSG;
	        		handler.sendMessage(msg);
	    		}
	    		else
	    		{
	            	msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete file " + fileobj.getName());
	            	msg.what = TOAST_MSG;
	        		handler.sendMessage(msg);
	    		}
    		}
			else if (fileobj.isDirectory())
			{
	    		File[] filelist = fileobj.listFiles();    		
	    		if(filelist != null)
	    		{
	    			for(File file: filelist) 
	    			{
	    				if(file != null)
	    				{
			    			if(file.isFile())
			    			{
			    				// A child file that cannot be deleted stops the loop, so the
			    				// directory stays non-empty and the delete below it fails.
			    				if(!file.delete())
			    				{
			    		        	msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete file " + file.getName());
			    		        	msg.what = TOAST_MSG;
			    		    		handler.sendMessage(msg);
			    		    		break;
			    				}
								else
					    		{
					            	msg = handler.obtainMessage(CLOSE_ACTIVITY, file.getName() + " deleted.");
					            	msg.what = TOAST_MSG;
					        		handler.sendMessage(msg);
					    		}
			    			}
			    			else
				            	deleteObj_int(file.getAbsolutePath());
	    				}
					    // Stops the loop early if the directory itself has disappeared.
					    if(!fileobj.exists())
					    	break;    					
	    			}
	    		}
    			if (fileobj.exists()) 
    			{
    				if(fileobj.delete())
    				{
    	            	msg = handler.obtainMessage(CLOSE_ACTIVITY, obj2delete + " deleted.");
    	            	msg.what = TOAST_MSG;
    	        		handler.sendMessage(msg);
    				}
    				else
    				{
    	            	msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete " + obj2delete);
    	            	msg.what = TOAST_MSG;
    	        		handler.sendMessage(msg);
        	        	// A failed directory delete also finishes the activity, after the failure
        	        	// toast.
        	        	handler.sendEmptyMessage(CLOSE_ACTIVITY);
    				}
    			}
    		}
    	}
    }
    /**
     * Created as a field initializer on the UI thread, so handleMessage runs there even for
     * messages sent from the scan and delete threads.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	DirObj dobj;
            switch(msg.what)
            {
                case CLOSE_ACTIVITY:
                	if(MyDialog != null)	
						try
						{
							MyDialog.dismiss();
						}
						catch(Exception ex){}
                	setResult(Activity.RESULT_CANCELED);
        			finish();
                    break; 
                case CLOSE_ACTIVITY4DELETE:
                	if(MyDialog != null)	
						try
						{
							MyDialog.dismiss();
						}
						catch(Exception ex){}
                	setResult(Activity.RESULT_CANCELED);
        			finish();
                    break; 
                case TOAST_MSG:
	            	Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                	break;
                // Appending and notifying here keeps every change to the adapter's data on the UI
                // thread.
                case FILE_ELEM:
                    dobj = (DirObj)msg.obj;
            		objList.add(dobj);
            		aa.notifyDataSetChanged();
                	break;                	
                default:
                    break;
            }
        }
    };
      
    /**
     * Covers fewer types than getIcon4file: GIF files get the generic image icon instead of a
     * decoded thumbnail.
     */
    boolean isImageFile(String fileExtention)
    {
		return (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") || fileExtention.endsWith("PNG") ||
				fileExtention.endsWith("png") || fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp"));
    }
    
    /**
     * Renders DirObj rows into the given layout and reuses convertView when one is passed in.
     */
    private class myArrayAdapter<T> extends ArrayAdapter<T> 
    {
    	int resource;
		public myArrayAdapter(Context _context, 
                 int _resource, 
                 List<T> items) 
		{
			super(_context, _resource, items);
			resource = _resource;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View newView;
			if (convertView == null) 
			{ 
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(inflater);
				newView = vi.inflate(resource, null);
			} 
			else 
			{
				newView = convertView;
			}
			TextView dirnameView 	= (TextView)newView.findViewById(R.id.dirname);
			TextView dirsizeView 	= (TextView)newView.findViewById(R.id.dirsize);
			CheckBox box			= (CheckBox)newView.findViewById(R.id.itemCheckBox);
              // Clears the compound drawables first, because a reused view may still carry the
              // previous row's icon.
              dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
              dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

			DirObj dirobj 			= (DirObj) getItem(position);
			dirnameView.setText(dirobj.name);
			Drawable icon;
			if(!dirobj.isDir)
			{
            	// A decoded thumbnail takes priority over the icon chosen by extension.
            	if(dirobj.icon != null)
        			icon = dirobj.icon;            		
        		else
        			icon = getIcon4file(dirobj.name);
        		if(icon != null)
        			dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon , null);
        		// This value is the byte count from File.length(); fixFileSize scales it to a
        		// unit.
        		double sizeinKB = dirobj.size;		
				String size_str = fixFileSize(sizeinKB);
        		dirsizeView.setText(size_str);        		
        	}
        	else
        	{
        		// Directories show the folder icon in the size column, or the text "<DIR>" if the
        		// icons are not loaded.
        		if(folder_img != null)
        		{
        			dirsizeView.setText("");
        			dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img, null, null , null);
        		}
        		else
        			dirsizeView.setText("<DIR>");
        	}
			return newView;
		}
		@Override
		public boolean hasStableIds() 
		{
			return true;
		}
		/**
		 * Divides by the largest power of 1024 not above the value, for example 1536 becomes
		 * "1.5KB" and 500 becomes "500.0B", since String.valueOf prints a double.
		 */
		String fixFileSize(double sizeinKB)
		{
    		String sizestr;
    		if(sizeinKB >= 1024l * 1024l * 1024l)
    		{
    			sizeinKB = sizeinKB/(1024l * 1024l * 1024l);
    			sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "GB";
    		}
    		else if(sizeinKB >= 1024l * 1024l)
    		{
    			sizeinKB = sizeinKB/(1024l * 1024l);
    			sizestr = String.valueOf( roundTwoDecimals(sizeinKB)) + "MB";
    		}
    		else if(sizeinKB >= 1024l)
    		{
    			sizeinKB = sizeinKB/1024l;
    			sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "KB";
    		}
    		else
    		{
    			sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "B";
    		}
    		return sizestr;    		
		}

		/**
		 * Formats with "#.##" and a '.' separator so that Double.valueOf can parse the result in
		 * any locale, for example 1.23456 becomes 1.23; if parsing fails, the value is returned
		 * unrounded.
		 */
		double roundTwoDecimals(double d) 
		{
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			DecimalFormat twoDForm = new DecimalFormat("#.##",symbols);
			try{
				d = Double.valueOf(twoDForm.format(d));
			}catch(Exception ex){}
			return d;
		}
    } 
       
    /**
     * Compresses the checked files into mZipFile on a background thread, then on success uploads
     * that one archive to PHOTO_DIR.
     */
    private class zipTask extends AsyncTask<Void, Integer, Long> 
	{
    	String mZipFile 				= null;
    	ArrayList<File> mfiles2upload = null;
    	public zipTask(String zipFile, ArrayList<File> files2upload)
    	{
    		mZipFile 		= zipFile;
    		mfiles2upload	= files2upload;
    	}
		@Override
		protected Long doInBackground(Void... urls) 
		{
			long ret = 0;
			if(DirObj.zipIt(mActivity,mZipFile, mfiles2upload) != 0)
				ret = 1;
			return ret;
		}
		protected void onPreExecute()
		{
	    	MyDialog = ProgressDialog.show(context, 
	    						" ", 
	    						"Compressing files. Please wait ... ", 
	    						true);		
		} 
		
		protected void onPostExecute(Long result) 
		{
			if(MyDialog != null)	
				try
				{
					MyDialog.dismiss();
				}
				catch(Exception ex){}
			// A result of 0 means zipIt returned 0; any other return gives 1 and shows the failure
			// toast.
			if(result == 0)
			{
				File[] files = new File[1];
				files[0] = new File(mZipFile);
				// Create the SkyDrive upload task
				SkyDriveUpload upload = new SkyDriveUpload(context,
						            client, 
						            PHOTO_DIR, 
						            files, 
						            true); 
				// Attach activity
				upload.AsyncTaskActivity(mActivity);
				 
				// Remember task
				task = upload;
				 
				// Run task
				task.execute();
			}
			else
				Toast.makeText(getApplicationContext(), "Failed to compress files. Upload cancelled!!", Toast.LENGTH_LONG).show();				
		}

	}
    /**
     * Maps each checked list position to its objList entry and adds srcDir plus the entry name as
     * a File. The array can hold false entries for rows that were unchecked, hence the isChecked
     * test.
     */
    private void selectFiles(ArrayList<File> files2upload)
    {
    	SparseBooleanArray checkedItems = listView.getCheckedItemPositions();//Returns the checkbox status for each list item
    	if(checkedItems == null)
    	{
    		Toast.makeText(this, "Files not selected for deletion!", Toast.LENGTH_LONG).show();
    		setResult(Activity.RESULT_CANCELED);
    		finish();		
    	}
    	else
    	{
   			int checkedItemsCount = checkedItems.size();
   			StringBuffer sb =  new StringBuffer(512);
   			int position;
   			boolean isChecked;
   			DirObj dirobj;
   			for (int i=0; i<checkedItemsCount; ++i) 
   			{  
   				
   			       position = checkedItems.keyAt(i);//Returns an integer for  given index
   			       isChecked = checkedItems.valueAt(i);//Returns boolean value for given index
   			       if(isChecked)
   			       {
 			             dirobj = objList.get(position);
   			             files2upload.add(new File(srcDir + File.separator + dirobj.name));
			             sb.append(dirobj.name);
			             sb.append("\n");
		           }
   			}
    	}
    }
    /**
     * Dismisses any dialog still showing so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
		if(MyDialog != null)	
			try
			{
				MyDialog.dismiss();
			}
			catch(Exception ex){}
    }   
    /**
     * Decodes in two passes: first only the bounds, then at a power-of-two sample size near max
     * side divided by 48. For a 200x150 image, log(48/200)/log(0.5) is about 2.06, which rounds to
     * 2, so the scale is 4 and the result is about 50x38. Images of 48 pixels or less are decoded
     * at scale 1, and an IOException returns null.
     */
    private Bitmap decodeFile(File f)
    {
    	Bitmap b = null;
    	int IMAGE_MAX_SIZE = 48;
        try 
        {
        	if (!f.exists()) 
        	{
	        	return b;
        	}
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream in = new FileInputStream(f);
	        BitmapFactory.decodeStream(in, null, o);
	        in.close();
	        int scale = 1;
	        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) 
	        {
	        	double d = Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	            scale = (int)d;
	        }
	
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        // The second decode opens a new stream because the first one has already been read.
	        in = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
        } 
        catch (IOException e) 
        { 	
        } 
        return b;
	  }        
}
