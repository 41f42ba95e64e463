/*
 * Lists every file under external storage, largest first, in a multiple-choice list and uploads
 * the checked files to Box, either one by one or packed into a single zip archive. On creation it
 * reattaches any BoxUpload kept across a configuration change. It then reads a saved Box token or
 * launches BoxAuthentication to get one, and starts RefreshFileList. That task walks the storage
 * tree off the UI thread and posts each entry to the handler, which appends it to fileList so the
 * adapter redraws. The handler also shows toasts and finishes the activity, and MyDialog is one
 * progress dialog shared by the tasks, the delete path, the handler and onDestroy.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileReportMultiBox extends BaseListActivity 
			implements View.OnClickListener {
	/**
	 * Message codes read from msg.what by the handler; senders overwrite what after obtainMessage,
	 * so the code passed to obtainMessage does not decide the case.
	 */
	static final int CLOSE_ACTIVITY = 1;
	/**
	 * Like CLOSE_ACTIVITY, but the activity finishes with RESULT_CANCELED instead of RESULT_OK.
	 */
	static final int CLOSE_ACTIVITY4DELETE = 3;
	static final int FILE_ELEM = 4;
	static final int CLOSE_PBAR = 20;
	static final int TOAST_MSG = 30;
	
	Context context;
	/**
	 * Adapter over fileList; both are changed only in the FILE_ELEM case, on the UI thread, so
	 * additions and notifyDataSetChanged stay together.
	 */
	myArrayAdapter<DirObj> aa;
	ArrayList<DirObj> fileList;
	ListView listView;
	
	/**
	 * Row icons stay null until loadIcons runs in onCreate; getView and getIcon4file read these
	 * fields.
	 */
	Drawable android_img;
	Drawable folder_img;
	Drawable text_img;
    Drawable audio_img;
    Drawable image_img;
    Drawable html_img;
    Drawable pdf_img;
    Drawable swf_img;
    Drawable zip_img;
    Drawable tar_img;
    Drawable xml_img;
    Drawable database_img;
    Drawable encrypt_img;
    Drawable xls_img;
    
    Button login_btn;
    Button upload_btn;
    Button uploadzip_btn;

	/**
	 * Picks an icon by testing the end of the whole path, in order, so the first matching branch
	 * wins. The tests are case-sensitive and only some upper-case forms appear, so "a.JPEG" or
	 * "a.Mp3" falls through to text_img. The tar and enc tests need the dot, while the others
	 * match any suffix, so "foo.bzip" gets zip_img.
	 */
	Drawable getIcon4file(String fileExtention){
		Drawable image = null;
		if(fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") || 
			fileExtention.endsWith("GIF") || fileExtention.endsWith("gif") ||
			fileExtention.endsWith("PNG") || fileExtention.endsWith("png") ||
			fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")){
			image = image_img;
		}
		else if(fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") || 
				fileExtention.endsWith("m4a") || fileExtention.endsWith("mp3") ||
				fileExtention.endsWith("mid") || fileExtention.endsWith("xmf") || 
				fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl") ||
				fileExtention.endsWith("rtx") || fileExtention.endsWith("ota") ||
				fileExtention.endsWith("imy") || 
				
				fileExtention.endsWith("ogg") || fileExtention.endsWith("wav") ||
				fileExtention.endsWith("m4a") ){
			image = audio_img;
		}
		else if(fileExtention.endsWith("zip")){
			image = zip_img;
		}
		else if(fileExtention.endsWith("rar")){
			image = zip_img;
		}
		else if(fileExtention.endsWith("htm") || fileExtention.endsWith("html")){
			image = html_img;
		}
		else if(fileExtention.endsWith("xml")){
			image = xml_img;
		}
		else if(fileExtention.endsWith("pdf")){
			image = pdf_img;
		}
		else if(fileExtention.endsWith("swf")){
			image = swf_img;
		}
		else if(fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE")){
			image = database_img;
		}
		else if(fileExtention.endsWith(".tar")){
			image = tar_img;
		}
		else if(fileExtention.endsWith(".enc")){
			image = encrypt_img;
		}
		else if (fileExtention.endsWith("xls") || fileExtention.endsWith("xll") ||
				fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw")){
			image = xls_img;
		}
		else{
			image = text_img;
		}
		return image;
	}
	
	/**
	 * Must run before rows are drawn, or getIcon4file returns null and no icon is shown.
	 */
	public void loadIcons(){
		android_img= getResources().getDrawable(R.drawable.android32x32);
		folder_img= getResources().getDrawable(R.drawable.folder32x32);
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
	    xls_img= getResources().getDrawable(R.drawable.xls32x32);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multidropbox);
        context = this;
        mActivity = this;
        // This lookup is replaced below by getListView once the adapter is set.
        listView = (ListView)findViewById(android.R.id.list);
        login_btn = (Button)findViewById(R.id.login); 
        upload_btn = (Button)findViewById(R.id.upload); 
        login_btn.setOnClickListener(this);
        upload_btn.setOnClickListener(this);
        // Each of the three buttons routes to onClick, which tells them apart by reference.
        uploadzip_btn = (Button)findViewById(R.id.uploadzip); 
        uploadzip_btn.setOnClickListener(this);
        showAd();
        fileList = new ArrayList<DirObj>();
        aa = new myArrayAdapter<DirObj>(this, R.layout.multidel_item, fileList);
        setListAdapter(aa);
        listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        // Takes back the upload handed out by onRetainNonConfigurationInstance when the activity
        // was recreated, and reattaches it so its progress reaches the new instance.
        task = (BoxUpload) getLastNonConfigurationInstance();
		if (task != null) {
			task.attach(this);
		}
		// With no saved token, login starts at once, and onActivityResult records the outcome; the
		// file report below is built either way.
		authKey = getKeys();
		if ( authKey == null ) {
			Intent intent = new Intent(this, BoxAuthentication.class);
			intent.putExtra("API_KEY", API_KEY);
			startActivityForResult( intent, AUTH_REQUEST_CODE );
		}
		else {
			setLoggedIn(true);
		}
        loadIcons();
        // Builds the list in the background; entries arrive later through FILE_ELEM messages.
        new RefreshFileList().execute();
    }

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the running upload from this instance before it is destroyed, so it can be
		// handed to the next one in onCreate.
		if (task != null) {
			task.detach();
		}
		return task;
	}
	
    /**
     * Request code matched in onActivityResult for the BoxAuthentication result.
     */
    private static final int AUTH_REQUEST_CODE = 100;
	private static final String TAG = "SD Card Storage Optimizer Pro";
    /**
     * Sent to BoxAuthentication as the API_KEY extra on every login attempt.
     */
    private static final String API_KEY = "YOUR_BOX_API_KEY";
    Activity mActivity = null;
    /**
     * Most recent upload started here, kept so it can survive a configuration change.
     */
    private BoxUpload task = null;
    /**
     * Non-null means a token is available; both upload buttons refuse to act while it is null.
     */
    private String authKey = null;
    private boolean mLoggedIn;
    /**
     * Passed to every BoxUpload as its folder argument.
     */
    private final String PHOTO_DIR = "/";
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {	
		switch ( requestCode ) {
			case ( AUTH_REQUEST_CODE ): {
				// Result 1 carries the token in the AUTH_TOKEN extra, stored under the same key
				// getKeys reads; result 2 is a failed login; any other result leaves the current
				// state unchanged.
				if ( resultCode == 1 ) {
					SharedPreferences prefs = getSharedPreferences("boxprefs", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					authKey = data.getStringExtra("AUTH_TOKEN");
					editor.putString("AUTH_TOKEN", authKey);
					editor.commit();
					setLoggedIn(true);
				}
				else if ( resultCode == 2 ) {
					authKey = null;
					Toast.makeText( this.getApplicationContext(), "Unable to log into Box", Toast.LENGTH_LONG ).show();
					setLoggedIn( false );
				}
				break;
			}
		}
	}

	private void logOut() {
		// clearKeys empties the whole boxprefs file, not only the token.
		clearKeys();
		// The folder ids belong to the account signed out of; the next login looks them up again.
		BoxUpload.mRootDirId = -1;
		FileReportBoxDownload.mRootDirId = -1;
		setLoggedIn(false);
		authKey = null;
	}
	
	/**
	 * Only toggles the login button text and the plain upload button; the zip upload button stays
	 * visible and relies on the authKey check in onClick.
	 */
	private void setLoggedIn(boolean loggedIn) {
		mLoggedIn = loggedIn;
		if ( loggedIn ) {
			login_btn.setText( "LogOut" );
			upload_btn.setVisibility(Button.VISIBLE);
		}
		else {
			login_btn.setText( "LogIn" );
			upload_btn.setVisibility( Button.GONE );
		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Returns the stored token, or null when none was saved, which sends onCreate to the login
	 * screen.
	 */
	private String getKeys() {
		SharedPreferences prefs = getSharedPreferences("boxprefs", MODE_PRIVATE);
		String authToken = prefs.getString("AUTH_TOKEN", null);
		if ( authToken == null ) {
			authToken = null;
		}
		return authToken;
	}

	/**
	 * Writes under the same AUTH_TOKEN key that getKeys and onActivityResult use.
	 */
	private void storeKeys(String authToken) {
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

	public void onClick (View v) {
		// The login button acts as a toggle, with mLoggedIn deciding whether it logs out or starts
		// authentication.
		if ( v == login_btn ) {
			if ( mLoggedIn ) {
				logOut();
			}
			else {
				Intent intent = new Intent(this, BoxAuthentication.class);
				intent.putExtra("API_KEY", API_KEY);
				startActivityForResult( intent, AUTH_REQUEST_CODE );
			}
		}
		else if( v == upload_btn ) {
			if ( authKey == null ) {
				Toast.makeText( this, "Error: Must authenticate with Box first", Toast.LENGTH_LONG ).show();
			}
			else {
				final ArrayList<File> files2upload = new ArrayList<File>();
				// Fills the list from the checked rows; if nothing is checked it stays empty and
				// no dialog appears.
				selectFiles(files2upload);
				if(!files2upload.isEmpty()){
					new AlertDialog.Builder(this)
					.setMessage("Are you sure you want to upload files to Box ?")
					.setCancelable(true)
					.setPositiveButton(getString(R.string.layout_yes),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The upload is stored in task before it starts, so a rotation during
							// the upload can retain it.
							File[] files = files2upload.toArray(new File[files2upload.size()]);
							// The false flag marks a plain upload of the chosen files; the zip
							// path passes true.
							BoxUpload upload = new BoxUpload( context, authKey, PHOTO_DIR, files, false);
							task= upload;
							upload.AsyncTaskActivity(mActivity);
							upload.execute();
						}
					})
					.setNegativeButton(getString(R.string.layout_cancel),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							/*cancel*/
						}
					}).show();
				}
			}
		}
		else if(v == uploadzip_btn) {
			if ( authKey == null ) {
				Toast.makeText( this, "Error: Must authenticate with Box first", Toast.LENGTH_LONG ).show();
			}
			else {
				final ArrayList<File> files2upload = new ArrayList<File>();
				selectFiles(files2upload);
				if(!files2upload.isEmpty()){
					
		            AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
		            localAlert.setTitle("Zip file name:");
		            localAlert.setMessage("Compressed(zip) archive file name:");
		            
		            final EditText encryptView = new EditText(this);
		    		localAlert.setView(encryptView);
		            
		            localAlert.setCancelable(true).setPositiveButton("Zip",
		                    new DialogInterface.OnClickListener() {
		                      @Override
		                      public void onClick(DialogInterface dialog, int which) {
			  		            		String zipFile = encryptView.getText().toString();
			  		            		// An empty name cancels the upload and also closes the
			  		            		// whole activity.
			  		            		if(zipFile == null || zipFile.equals("")){
			  		            			Toast.makeText(getApplicationContext(), 
						            				"Zip file name is not provided. Upload cancelled!!", Toast.LENGTH_LONG).show();
							    			finish();
			  		            		}
			  		            		else{
			  		            			// The archive is written at the root of external
			  		            			// storage, e.g. name "backup" gives <storage
			  		            			// root>/backup.zip.
			  		            			String zipFileStr = Environment.getExternalStorageDirectory().getAbsolutePath() 
			  		            					+ File.separator + zipFile + ".zip";
			  		            			// Compression runs in zipTask, which starts the upload
			  		            			// itself once the archive is ready.
			  		            			new zipTask(zipFileStr, files2upload).execute();

			  		            		}
		                      }
		                    }).setNegativeButton(getString(R.string.layout_cancel),
		                    new DialogInterface.OnClickListener() {
		                      @Override
		                      public void onClick(DialogInterface dialog, int which) {
		                    	  /*cancel*/
		                    }
		            }).create();
					localAlert.show();
				}
			}
		}
	}

    /**
     * Runs on the RefreshFileList worker thread, so results reach the UI only through the handler.
     * Entries are collected into a local list first, then sorted, then posted one message per
     * entry.
     */
    public void getFileReport(){
    	ArrayList<DirObj> thFileList = new ArrayList<DirObj>();
    	try{
    		File sdpath = Environment.getExternalStorageDirectory();
    		getDirSize(sdpath, thFileList);
	    	try{
    	        // Sorts by descending size, e.g. sizes 5, 10, 7 become 10, 7, 5; equal sizes
    	        // return 0.
    	        Collections.sort(thFileList, new Comparator(){  
    	            public int compare(Object o1, Object o2) {  
    		            DirObj p2 = (DirObj) o2;  
    		            DirObj p1 = (DirObj) o1;  
    	                return p2.size>p1.size?1:(p2.size<p1.size?-1:0);  
    	            }
    	        });
	    	}catch(Exception sortException){
		    	// A failed sort only produces a warning toast; the unsorted entries are still
		    	// posted.
		    	Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Warning: Failed to sort File List. Error: "+sortException.getMessage());
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
	    	}
	    	boolean msgsent = false;
	    	for (DirObj tmpobj : thFileList) {
	    		Message msg = handler.obtainMessage(CLOSE_ACTIVITY, tmpobj);
	    		msg.what = FILE_ELEM;
	    		handler.sendMessage(msg);
	    		msgsent = true;
	        }
	    	if(!msgsent){
				Message msg = handler.obtainMessage(CLOSE_PBAR);
				handler.sendMessage(msg);
	    	}
    	}catch (Exception f) {
    		f.printStackTrace();
		}
    }
    
    /**
     * Recursively adds one DirObj per regular file to thFileList and returns the total byte count
     * under dir; directories add to the total but get no entry of their own. A directory whose
     * listFiles returns null, such as an unreadable one, contributes zero. Running out of memory
     * or stack posts a toast, and the size gathered up to that point is returned.
     */
    long getDirSize(File dir, ArrayList<DirObj> thFileList) {
    	long size = 0;
    	try{
	    if (dir.isFile()) {
	        size = dir.length();
	        DirObj dobj = new DirObj(dir.getAbsolutePath(), size);
	        thFileList.add(dobj);
	    }
	    else if (dir.isDirectory()) {
	        File[] subFiles = dir.listFiles();
	        if(subFiles != null){
		        for (File file : subFiles) {
		        	if (file.isFile()) {
		        		long filesize = file.length();
			            size += filesize;
				        DirObj dobj = new DirObj(file.getAbsolutePath(), filesize);
				        thFileList.add(dobj);
		            }  
		        	else {
		        		size += getDirSize(file, thFileList);
		            }
	        }
	    }
    }
    }catch(OutOfMemoryError outOfmem){
    	Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Out of memory error. Error: "+outOfmem.getMessage());
		msg.what = TOAST_MSG;
		handler.sendMessage(msg);
    }catch(StackOverflowError stkOverflowExep){
    	Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Stack Overflow error. Error: "+stkOverflowExep.getMessage());
		msg.what = TOAST_MSG;
		handler.sendMessage(msg);
    }
    return size;
	}

    public void deleteObj(String filelst) {
		// Paths are separated by newlines; each is deleted in turn, and then CLOSE_ACTIVITY closes
		// the dialog and finishes with RESULT_OK.
		String[] fileList = filelst.split("\n");
		if(fileList !=null){
			for(String filestr : fileList){
				deleteObj2(filestr);
			}
		}
		handler.sendEmptyMessage(CLOSE_ACTIVITY);
	}
    
	/**
	 * Shows a progress dialog on the UI thread, then deletes on the calling thread, so this is
	 * meant to run off the UI thread. MyDialog is replaced for each path, the one before closed,
	 * and the last one is dismissed when CLOSE_ACTIVITY arrives.
	 */
	public void deleteObj2(String obj2delete) {
		boolean isFile=false;
    	// The file-or-folder check is made here on the calling thread, and the result is copied
    	// into finals for the UI runnable.
    	File tmpFile = new File(obj2delete);
		if(tmpFile.isFile()){
			isFile=true;
		}
		final boolean isFileFinal = isFile;
		final String obj2deleteFinal = obj2delete;
		runOnUiThread(new Runnable(){
          public void run() {
        	  if(MyDialog != null) MyDialog.dismiss();
        	  if(isFileFinal){
        		  MyDialog = ProgressDialog.show(context, " ", 
        				  " Deleting file "+obj2deleteFinal+". Please wait ... ",true);
        	  }
        	  else{
        		  MyDialog = ProgressDialog.show(context, " ", 
      				" Deleting folder "+obj2deleteFinal+". Please wait ... ",true);
        	  }
          }
            
		});
		deleteObj_int(obj2delete);
		
	}
	
	/**
	 * Deletes one file, or a directory's contents depth-first and then the directory itself,
	 * posting a toast for each outcome. Within a directory the loop stops at the first file that
	 * cannot be deleted. The directory delete is still tried afterwards, and if it fails an extra
	 * CLOSE_ACTIVITY is sent.
	 */
	public void deleteObj_int(String obj2delete) {
		File fileobj = new File(obj2delete);
		if(fileobj.exists()){
			if(fileobj.isFile()){
				if(fileobj.delete()){
					Message msg = handler.obtainMessage(CLOSE_ACTIVITY, fileobj.getName()+" deleted.");
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
				}
				else{
					Message msg = handler.obtainMessage(CLOSE_ACTIVITY,"Failed to delete file "+fileobj.getName());
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
				}
			}
			else if(fileobj.isDirectory()){
				File[] filelist = fileobj.listFiles();
				if(filelist != null){
					for(File file : filelist){
						if(file != null){
							if(file.isFile()){
								if(file.delete()){
									Message msg = handler.obtainMessage(CLOSE_ACTIVITY, file.getName()+" deleted.");
									msg.what = TOAST_MSG;
									handler.sendMessage(msg);
								}
								else{
									Message msg = handler.obtainMessage(CLOSE_ACTIVITY,"Failed to delete file "+file.getName());
									msg.what = TOAST_MSG;
									handler.sendMessage(msg);
									break;
								}
							}
							else{
								deleteObj_int(file.getAbsolutePath());
							}
						}
						// Ends this level early once the directory itself no longer exists, for
						// example after a nested call has removed it.
						if(!fileobj.exists()){
							return;
						}
					}
				}
				if(fileobj.exists()){
					if(fileobj.delete()){
						Message msg = handler.obtainMessage(CLOSE_ACTIVITY, obj2delete+" deleted.");
						msg.what = TOAST_MSG;
						handler.sendMessage(msg);
					}
					else{
						Message msg = handler.obtainMessage(CLOSE_ACTIVITY,"Failed to delete "+obj2delete);
						msg.what = TOAST_MSG;
						handler.sendMessage(msg);
						handler.sendEmptyMessage(CLOSE_ACTIVITY);
					}
				}
			}
		}
	}

	/**
	 * Created on the activity's thread, so every case runs on the UI thread even when the message
	 * was sent from a worker.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
        	    case CLOSE_ACTIVITY4DELETE: {
        	    	// The dismiss errors are swallowed because the dialog may already be gone or
        	    	// its window detached.
        	    	if(MyDialog!=null){
        	    		try{
        	    			MyDialog.dismiss();
        	    		}catch(Exception f){
        	    		}
        	    	}
        	    	setResult(RESULT_CANCELED);
        	    	finish();
        	    	break;
    	    	}
        	    case CLOSE_ACTIVITY: {
        	    	if(MyDialog!=null){
        	    		try{
        	    			MyDialog.dismiss();
        	    		}catch(Exception e){
        	    		}
        	    	}
        	    	setResult(RESULT_OK);
        	    	finish();
        	    	break;
    	    	}
        	    case TOAST_MSG: {
        	    	// msg.obj must be non-null here, because toString is called on it; every
        	    	// TOAST_MSG sender shown passes a String.
        	    	Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
        	    	break;
    	    	}
        	    case FILE_ELEM: {
        	    	DirObj dobj = (DirObj)msg.obj;
        	    	fileList.add(dobj);
        	    	aa.notifyDataSetChanged();
        	    	break;
    	    	}
    		}
		}
	};
    /**
     * The one progress dialog that is shown at a time; each new show overwrites the reference, so
     * only the latest dialog can be dismissed through it.
     */
    ProgressDialog MyDialog = null;
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Dismisses any dialog still showing so it does not outlive the activity's window.
    	if(MyDialog!=null){
    		try{
    			MyDialog.dismiss();
    		}catch(Exception e){
    		}
    	}
    }

	/**
	 * Appends a File for each checked row to files2upload, in the order of the checked positions.
	 * A null checked array shows a toast and finishes the activity with RESULT_CANCELED, leaving
	 * the list empty.
	 */
	private void selectFiles(ArrayList<File> files2upload) {
		SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
		if(checkedItems == null){
			Toast.makeText(this, "Files not selected for upload!", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
		else{
			int checkedItemsCount = checkedItems.size();
			StringBuffer sb = new StringBuffer(512);
			for (int i = 0; i < checkedItemsCount; ++i) {
				int position = checkedItems.keyAt(i);
				// The array can hold positions that were checked and then unchecked, with the
				// value false, so only true entries are taken.
				boolean isChecked = checkedItems.valueAt(i);
				if(isChecked){
					// Positions map directly into fileList because the adapter is backed by that
					// list.
					DirObj dirobj = fileList.get(position);
					files2upload.add(new File(dirobj.name));
					sb.append(dirobj.name);
					sb.append("\n");
				}
			}
		}
	}
    
    double maxFileSizeinKB=0;

	private class myArrayAdapter<T> extends ArrayAdapter<T> {
		int resource;
		public myArrayAdapter(Context _context, int _resource, List<T> items) {
			super(_context, _resource, items);
			this.resource=_resource;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the drawables are cleared below before each reuse; otherwise a
			// folder row could keep a file icon from an earlier row.
			View newView = convertView;
		    if(newView == null) {
		        LayoutInflater vi;
		        vi = LayoutInflater.from(getContext());
		        newView = vi.inflate(resource, null);
		    }

		    TextView dirnameView = (TextView) newView.findViewById(R.id.dirname);
		    TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize);
		    CheckBox box = (CheckBox)newView.findViewById(R.id.itemCheckBox);
		    
		    dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		    dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		    DirObj dirobj = (DirObj) getItem(position);
		    dirnameView.setText(dirobj.name);
		    if(!dirobj.isDir){
		    	Drawable icon = null;
		    	// An icon already set on the entry takes precedence; otherwise one is chosen from
		    	// the path suffix and drawn to the right of the name.
		    	if(dirobj.icon != null){
		    		icon = dirobj.icon;
		    	}
		    	else{
		    		icon = getIcon4file(dirobj.name);
		    	}
		    	if(icon != null){
		    		dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
		    	}
		    	// The entry's size is a byte count, as set from File.length in getDirSize.
		    	double sizeinKB = (double)(dirobj.size);
				String size_str = fixFileSize(sizeinKB);
		    	dirsizeView.setText(size_str);
		    }
		    else{
		    	if(folder_img != null){
		    		dirsizeView.setText("");
		    		dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img, null, null, null);
		    	}
		    	else{
		    		dirsizeView.setText("<DIR>");
		    	}
		    }
		    
		    return(newView);
		}
		/**
		 * Scales by powers of 1024 and adds the unit, with a threshold test at each step. For
		 * example, 1536 is at least 1024, so 1536/1024 = 1.5 and the result is "1.5KB"; 500 gives
		 * "500.0B".
		 */
		String fixFileSize(double sizeinKB){
			String sizestr = "";
			if(sizeinKB >= (1024*1024*1024)){
				double tmpdouble = roundTwoDecimals(sizeinKB/(1024*1024*1024));
				sizestr = String.valueOf(tmpdouble)+"GB";
			}
			else if(sizeinKB >= (1024*1024)){
				double tmpdouble = roundTwoDecimals(sizeinKB/(1024*1024));
				sizestr = String.valueOf(tmpdouble)+"MB";
			}
			else if(sizeinKB >= 1024){
				double tmpdouble = roundTwoDecimals(sizeinKB/(1024));
				sizestr = String.valueOf(tmpdouble)+"KB";
			}
			else{
				double tmpdouble = roundTwoDecimals(sizeinKB);
				sizestr = String.valueOf(tmpdouble)+"B";
			}
			return sizestr;
		}
		/**
		 * Formats with at most two decimals and a '.' separator so Double.valueOf can parse the
		 * text in any locale. For example, 3.14159 becomes "3.14" and then 3.14. If parsing fails,
		 * the unrounded value is returned.
		 */
		double roundTwoDecimals(double d) {
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			otherSymbols.setDecimalSeparator('.');
		    DecimalFormat twoDForm = new DecimalFormat("#.##", otherSymbols);
		    try{
		    	d = Double.valueOf(twoDForm.format(d));
		    }catch(Exception e){
		        
		    }
		    return d;
		}
	}
	private class RefreshFileList extends AsyncTask<Void, Integer, Long> {
	    /**
	     * The return value is always 0 and onPostExecute ignores it; the entries are delivered by
	     * the handler messages sent inside getFileReport.
	     */
	    protected Long doInBackground(Void...  urls) {
	    	long ret = 0;
	    	getFileReport();
	        return ret;
	    }
	    
	    protected void onPreExecute() {
	    	MyDialog = ProgressDialog.show(context, "File Report", 
			 		"Generating report. Please wait ... ",true);
	    }
	    protected void onPostExecute(Long result) {
		    if(MyDialog != null) {
		    	try{
		    		MyDialog.dismiss();
		    	}catch(Exception e){
		    	}
		    }
	    }
	}
	/**
	 * Compresses the chosen files into mZipFile in the background, then uploads that one archive
	 * from the UI thread.
	 */
	private class zipTask extends AsyncTask<Void, Integer, Long> {
		String mZipFile = null;
	    ArrayList<File> mfiles2upload = null;
		public zipTask(String zipFile, ArrayList<File> files2upload){
			mZipFile = zipFile;
			mfiles2upload = files2upload;
		}
	    protected Long doInBackground(Void...  urls) {
	        long ret = 0;
	        // A zipIt result of 0 means success; any other value is turned into 1, which cancels
	        // the upload.
	        if(DirObj.zipIt(mActivity, mZipFile, mfiles2upload)!=0){
	        	ret = 1;
	        }
	        return ret;
	    }
        protected void onPreExecute() {
        	MyDialog = ProgressDialog.show(context, " ", 
       		 		"Compressing files. Please wait ... ",true);
        }
	    protected void onPostExecute(Long result) {
            if(MyDialog != null) {
            	try{
            		MyDialog.dismiss();
            	}catch(Exception e){
            	}
            }
            if(result == 0){
            	File [] files = {new File(mZipFile)};
            	// The true flag marks this upload as the zip archive, unlike the plain upload in
            	// onClick.
            	BoxUpload upload = new BoxUpload( context, authKey, PHOTO_DIR, files, true);
    			task= upload;
    			upload.AsyncTaskActivity(mActivity);
    			upload.execute();
            }
            else{
            	Toast.makeText(getApplicationContext(), 
        				"Failed to compress files. Upload cancelled!!", Toast.LENGTH_LONG).show();
            }
	    }
	}
}
