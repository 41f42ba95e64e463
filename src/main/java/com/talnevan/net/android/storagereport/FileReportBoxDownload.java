/*
 * Lets a signed-in Box user list the files in the account's App_StorageOptimizerPro folder and
 * pick some to download. onCreate wires up the list and buttons, reattaches a BoxDownload task
 * kept across a configuration change, and either reuses a stored token or starts
 * BoxAuthentication. Each login, stored or new, runs RefreshFileList, which finds or creates the
 * folder, lists it off the UI thread and posts each entry to the Handler, the only code that adds
 * rows to fileList. The download button collects the checked rows and, after a confirmation
 * dialog, starts BoxDownload. MyDialog is shared by the list task, the handler, the local deletion
 * helpers and onDestroy.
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
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.androidlib.Box;
import com.box.androidlib.BoxSynchronous;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseParsers.AccountTreeResponseParser;
import com.box.androidlib.ResponseParsers.FolderResponseParser;
import com.box.androidlib.activities.BoxAuthentication;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registered as the click listener for both buttons; onClick tells them apart by comparing the
 * View reference.
 */
public class FileReportBoxDownload extends BaseListActivity implements View.OnClickListener {
	private static final String TAG = "SD Card Storage Optimizer Pro";

	Activity mActivity = null;
  
	/**
	 * Message codes for handler. FILE_ELEM and TOAST_MSG carry their payload in msg.obj, and the
	 * two CLOSE codes carry none.
	 */
	static final int TOAST_MSG = 30;
	static final int CLOSE_ACTIVITY = 1;
	static final int CLOSE_ACTIVITY4DELETE = 3;
	static final int CLOSE_PBAR = 20;
	static final int FILE_ELEM = 4;
	
	Drawable  android_img, folder_img, text_img, audio_img, image_img, html_img, pdf_img, swf_img, zip_img, tar_img, xml_img, database_img, encrypt_img, xls_img;


	/**
	 * Kept so that onRetainNonConfigurationInstance can hand a running download to the next
	 * instance of this activity.
	 */
	private BoxDownload task = null;
	boolean errorDir = false;
	boolean scanDir = false;
	/**
	 * Backing list of aa. Rows are added only through handler's FILE_ELEM case, and onClick maps
	 * checked ListView positions straight to indexes in this list.
	 */
	ArrayList<DirObj> fileList;
	myArrayAdapter<DirObj> aa;
	ListView listView;
	String srcDir;
	/**
	 * Static, so the resolved folder id survives activity restarts in the same process; -1 means
	 * not yet looked up, and lookups and refreshes skip the Box root query once it is set. A
	 * logout sets it back to -1.
	 */
	static long mRootDirId = -1;
	private final String PHOTO_DIR = "/";
	/**
	 * Set from SharedPreferences or from the BoxAuthentication result; while it is null, onClick
	 * refuses to download.
	 */
	private String authKey = null;
	private boolean mLoggedIn;
    Button login_btn;
    Button download_btn;
    private Box mBox;
    private BoxSynchronous mBoxSync;
    Context context;
    private static final int AUTH_REQUEST_CODE = 100;
    /**
     * One dialog slot shared by several flows; each flow dismisses whatever dialog is showing
     * before it replaces or finishes it.
     */
    ProgressDialog MyDialog = null;
    double maxFileSizeinKB = 0;

    /**
     * Only the end of the string is matched, case-sensitively, and the first branch that matches
     * wins. For example, "a.JPG" gives image_img, "a.Jpg" falls through to text_img, "x.tar.enc"
     * gives encrypt_img, and "tar" without a dot is not matched by the ".tar" branch.
     */
    Drawable getIcon4file(String fileExtention){
    	Drawable image;
        if(fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") || fileExtention.endsWith("GIF") || fileExtention.endsWith("gif") || fileExtention.endsWith("PNG") || fileExtention.endsWith("png") || fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")){
        	image = image_img;
        }else if(fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") || fileExtention.endsWith("m4a") 
        		|| fileExtention.endsWith("mp3") || fileExtention.endsWith("mid") 
        		|| fileExtention.endsWith("xmf") || fileExtention.endsWith("mxmf")
        		|| fileExtention.endsWith("rtttl") || fileExtention.endsWith("rtx")
        		|| fileExtention.endsWith("ota") || fileExtention.endsWith("imy")
        		|| fileExtention.endsWith("ogg") || fileExtention.endsWith("wav")
        		|| fileExtention.endsWith("m4a")
        		){
        	image = audio_img;
        }else if(fileExtention.endsWith("zip") ){
        	image = zip_img;
        }else if(fileExtention.endsWith("rar") ){
        	image = zip_img;
        }else if(fileExtention.endsWith("htm") || fileExtention.endsWith("html")){
        	image = html_img;
        }else if(fileExtention.endsWith("xml")){
        	image = xml_img;
        }else if(fileExtention.endsWith("pdf")){
        	image = pdf_img;
        }else if(fileExtention.endsWith("swf")){
        	image = swf_img;
        }else if(fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE")){
        	image = database_img;
        }else if(fileExtention.endsWith(".tar")){
        	image = tar_img;
        }else if(fileExtention.endsWith(".enc")){
        	image = encrypt_img;
        }else if(fileExtention.endsWith("xls") || fileExtention.endsWith("xll") || 
        		fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw")){
        	image = xls_img;
        }else{
        	image = text_img;
        }
        return image;
    }
    
	/**
	 * Fills the icon fields that getIcon4file and the adapter use. Until it runs they are null, so
	 * getView then adds no file icon and shows "<DIR>" for folders.
	 */
	public void loadIcons(){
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

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multidropboxdownload);
        context = this;
    	mActivity = this;

    	// Name passed by the caller under the "ObjName" extra; it is handed on to BoxDownload when
    	// a download starts.
    	srcDir = this.getIntent().getExtras().getString("ObjName");

    	listView = (ListView) findViewById(android.R.id.list);
    	login_btn = (Button) findViewById(R.id.login);
            download_btn = (Button) findViewById(R.id.download);
    	login_btn.setOnClickListener(this);
            download_btn.setOnClickListener(this);

    	fileList = new ArrayList<DirObj>();
    	aa = new myArrayAdapter<DirObj>(this, R.layout.multidel_item, fileList);
    	setListAdapter(aa);
    	listView= getListView();
    	// Multiple choice lets onClick read every checked row through getCheckedItemPositions.
    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    	listView.setItemsCanFocus(false);

    	showAd();        

    	// Returns the task handed over by onRetainNonConfigurationInstance, or null on a fresh
    	// start; attach links it to this new instance.
    	task = (BoxDownload) getLastNonConfigurationInstance();
    	if (task != null) {
    		task.attach(this);
            }

    	// Set Box API key

                mBox = Box.getInstance("YOUR_BOX_API_KEY");
                mBoxSync = BoxSynchronous.getInstance("YOUR_BOX_API_KEY");   
    	// Retrieve previous authentication data, if any
    	authKey = getKeys();
    	// Without a stored token the user is sent to BoxAuthentication, and onActivityResult
    	// finishes the login. With a token, setLoggedIn(true) starts loading the list at once.
    	if (authKey == null) {
    		Intent intent = new Intent(FileReportBoxDownload.this, BoxAuthentication.class);
    		intent.putExtra("API_KEY", "YOUR_BOX_API_KEY");
    		startActivityForResult(intent, AUTH_REQUEST_CODE);
    	} else {
    		setLoggedIn(true);
               }

    	loadIcons();

        }

	@Override
    protected void onStart() {
            super.onStart();
    }

	/**
	 * Detaches the running task from this instance before passing it on, so it is not left
	 * pointing at the old activity; the next onCreate attaches it again.
	 */
	public Object onRetainNonConfigurationInstance() {
		if (task != null) {
			task.detach();
	    }
		return (task);
    }


	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The result codes are those of BoxAuthentication. Any code other than 1 or 2, such as
            // a cancel, leaves the login state unchanged.
            if (requestCode == AUTH_REQUEST_CODE) {
                    // 1: login succeeded, 2: login failed
                    if (resultCode == 1) {
			// Saves the new token under the same "boxprefs"/"AUTH_TOKEN" key that getKeys reads,
			// so later launches skip the login screen.
			SharedPreferences prefs = getSharedPreferences("boxprefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			authKey = data.getStringExtra("AUTH_TOKEN");
			editor.putString("AUTH_TOKEN", authKey);
			editor.commit();
			setLoggedIn(true);
                    } else if (resultCode == 2) {
			authKey = null;
			Toast.makeText(getApplicationContext(), "Unable to log into Box", Toast.LENGTH_LONG).show();
			setLoggedIn(false);
                    }

            }
    }

	private void logOut() {
		// Remove auth tokens
		clearKeys();
		// The folder ids belong to the account signed out of; the next login looks them up again.
		mRootDirId = -1;
		BoxUpload.mRootDirId = -1;
		setLoggedIn(false);
		authKey = null;
    }

	// Set whether or not we're logged in
	private void setLoggedIn(boolean loggedIn) {
		// Uses login_btn and download_btn, so it must not run before onCreate has found them.
		// onCreate calls it only after the lookups.
		mLoggedIn = loggedIn;
		// Each successful login starts a fresh list load; items are appended to fileList, which
		// is emptied when logged out.
		if (loggedIn) {
	        login_btn.setText("LogOut");
                download_btn.setVisibility(View.VISIBLE);
                new RefreshFileList().execute();

		} else {
	        login_btn.setText("LogIn");
                download_btn.setVisibility(View.GONE);
                fileList.clear();
                aa.notifyDataSetChanged();
		}
    }

	/**
	 * Show a (toast-style) informational message
	 * @param toast Message to show
	 */
	public void showToast(final String toast) {
	    // Posts to the UI thread, so background code such as createFolder, getFileReport and
	    // RefreshFileList can call it.
	    runOnUiThread(new Runnable() {
		    public void run() {
			    Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
	            }
	    });
    }

	/**
	 * Gets authentication token from SharedPreferences
	 * @return the stored auth token, or null if none
     */
	private String getKeys() {
		// Returns null when no token has been stored, which onCreate and onClick treat as logged
		// out.
		SharedPreferences prefs = getSharedPreferences("boxprefs", Context.MODE_PRIVATE);
		String auth = prefs.getString("AUTH_TOKEN", null);
		if (auth == null) {
			return null;
                } else {
			return auth;
		}
    }

	/**
	 * Stores authentication keys into SharedPreferences
	 */
	private void storeKeys(String authKey) {
		// Save the access key for later
		SharedPreferences prefs = getSharedPreferences("boxprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
			edit.putString("AUTH_TOKEN", authKey);
		edit.commit();
    }

	/**
	 * Clears authentication keys from SharedPreferences
	 */
	private void clearKeys() {
		// Clears every entry in "boxprefs", not only AUTH_TOKEN.
		SharedPreferences prefs = getSharedPreferences("boxprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
    }

	// Implementation of Button.OnClickListener; handles onClick events for login and download buttons
	public void onClick(View v) {
		// Handle clicks for log in/log out button
		if (v == login_btn) {
			// If we're logged in, perform logout
			if (mLoggedIn) {
				logOut();
			}
            // If logged out, perform login
            else {
				// Start oauth authentication activity
				Intent intent = new Intent(FileReportBoxDownload.this, BoxAuthentication.class);
				intent.putExtra("API_KEY", "YOUR_BOX_API_KEY");
				startActivityForResult(intent, AUTH_REQUEST_CODE);
			}
		}
		// Handle clicks for download button
		else if (v == download_btn) {
			// Fail if not authenticated
			if (authKey == null) {
				Toast.makeText(FileReportBoxDownload.this, "Error: Must authenticate with Box first", Toast.LENGTH_LONG).show();
                            }
            // Authenticated, continue download
            else {
				// The array can hold entries whose value is false for rows that were unchecked
				// again, so each entry's value is tested below, not only its key.
				SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
		        if(checkedItems == null){
		        	Toast.makeText(FileReportBoxDownload.this, "Files not selected for upload!", Toast.LENGTH_LONG).show();
				    setResult(RESULT_CANCELED);
					finish();
		        }else{
					int checkedItemsCount = checkedItems.size();
					StringBuffer sb = new StringBuffer(512);
					boolean filesSelected = false;
					final ArrayList<DirObj> files2upload= new ArrayList<DirObj>();
					
					// The keys are list positions. For example, if rows 0 and 2 are checked and
					// row 1 was unchecked, fileList.get(0) and fileList.get(2) are collected. If
					// nothing is checked, no dialog appears.
					for (int i = 0; i < checkedItemsCount; i++) {
						int position = checkedItems.keyAt(i);
						boolean isChecked = checkedItems.valueAt(i);

						if (isChecked) {
							DirObj dirobj = fileList.get(position);
							files2upload.add(dirobj);
					  		sb.append(dirobj.name).append("\n");
							filesSelected = true;
						}
					}

				    
					if(filesSelected){
						new AlertDialog.Builder(FileReportBoxDownload.this)
						.setMessage("Are you sure you want to download files from Box ?")
						.setCancelable(true)
						.setPositiveButton(getString(R.string.layout_yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Snapshot of the selection taken when the user confirms. The task
								// is stored in task before it starts, so that a rotation during
								// the download keeps it.
								DirObj[] files = files2upload.toArray(new DirObj[files2upload.size()]);
								BoxDownload download = new BoxDownload(context, authKey, mRootDirId, files);
								task = download;
								download.AsyncTaskActivity(mActivity, srcDir);
								download.execute();
							}
						})
						.setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
							}
						})
						.show();
					}
			    }
			}
		}

	}

    /**
     * Created in a field initializer, so it is bound to the main thread's looper. Background code
     * therefore posts here for list and toast updates.
     */
    Handler handler = new Handler(){
            @Override	
        
        
            public void handleMessage(Message msg){
                    switch (msg.what) {
                    // Closes any dialog, then finishes with RESULT_OK; CLOSE_ACTIVITY4DELETE does
                    // the same with RESULT_CANCELED.
                    case CLOSE_ACTIVITY:
                    	        if(MyDialog != null){
                    	        try{	
                    	        	MyDialog.dismiss();
                    	        }catch(Exception e){};
                    	        }
                    	setResult(RESULT_OK);
        				finish();
                    break;
                    case CLOSE_ACTIVITY4DELETE:
    		        if(MyDialog != null){
    		        	try{
    		        		MyDialog.dismiss();
    		        }catch(Exception e){};
    		        }
                	setResult(RESULT_CANCELED);
    				finish();
                    break;            
                    case FILE_ELEM:
                    	// Adds a row on the UI thread and then refreshes the adapter, so the
                    	// ListView never sees the list change without a notify.
                    	fileList.add((DirObj)msg.obj);
                    	aa.notifyDataSetChanged(); 
                    	break;    
                    case TOAST_MSG:
			    Toast.makeText(FileReportBoxDownload.this.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
	
                    }
            }
    };

	
	/**
	 * Loads the Box folder listing on a worker thread and shows a progress dialog while it runs.
	 */
	private class RefreshFileList extends AsyncTask<Void, Integer, Long> {
	     /** The system calls this to perform work in a worker thread and
	       * delivers it the parameters given to AsyncTask.execute() */
	     protected Long doInBackground(Void... urls) {

	 		// The folder id is resolved once per process. Exceptions are caught here so that a
	 		// failed lookup ends in the error toast below instead of crashing the worker.
	 		if (mRootDirId == -1) {
				try {
					createFolder();
				} catch (IOException e) {
					showToast("Error: " + e.getMessage());
					e.printStackTrace();
				}
                catch (Exception e) {
                    e.printStackTrace();
                }
				if(mRootDirId == -1){
					showToast("ERROR: Failed to get App_StorageOptimizerPro folder information");
					return 0L;
				}
	 		}
	 		
	 		// Filled only on the worker thread; fileList itself is changed only through handler
	 		// messages.
	 		final ArrayList<DirObj> thFileList = new ArrayList<DirObj>();
		 	getFileReport(thFileList, mRootDirId, "App_StorageOptimizerPro");

		        boolean msgsent = false;
	    	for(final DirObj tmpobj : thFileList){
	    			// The message is obtained with CLOSE_ACTIVITY and then what is set to
	    			// FILE_ELEM, so it arrives as FILE_ELEM and adds the row without closing
	    			// anything.
	    			Message msg = handler.obtainMessage(CLOSE_ACTIVITY, tmpobj);
				msg.what = FILE_ELEM;
				handler.sendMessage(msg);
				msgsent = true;
				}

		        // When the folder has no files, CLOSE_PBAR is sent instead. The handler has no
		        // case for it, so the dialog is closed only by onPostExecute.
		        if(!msgsent){
				Message msg = handler.obtainMessage(CLOSE_PBAR);
    			handler.sendMessage(msg);	
		        }
	        
			return 0L;
	     }
	
	     @Override
	     protected void onPreExecute() {
                   // Runs on the UI thread before doInBackground; onPostExecute and onCancelled
                   // dismiss this dialog.
                   MyDialog = ProgressDialog.show(context,"File Report", "Generating report. Please wait ... ", true);
	     }	
	     
	     protected void onPostExecute(Long result) {
	        if(MyDialog != null){
	        try{	
	        	MyDialog.dismiss();
	        }catch(Exception e){};
	        }
	     }
	     @Override
	     protected void onCancelled(Long result) {
	    	super.onCancelled(result);
		        if(MyDialog != null){
		        try{	
		        	MyDialog.dismiss();
		        }catch(Exception e){};
		        }
		 }
	 }
	
	/**
	 * Lists only the files directly inside dirID and appends one DirObj per file to thFileList;
	 * subfolders are not visited. Errors are caught here, so the caller just receives fewer or no
	 * entries.
	 */
	public void getFileReport(final ArrayList<DirObj> thFileList, long dirID, String dirName){
	    try{
	    // Resolves the folder id if no lookup has run yet; the dirID argument is still the one
	    // used for the query below.
	    if (mRootDirId == -1) {
			createFolder();
			if(mRootDirId == -1){
				showToast("ERROR: Failed to get App_StorageOptimizerPro folder information");
				return;
			}
 		}

 		// "nozip" is passed as the only option. A null parser or folder adds no entries.
 		final AccountTreeResponseParser respTree = mBoxSync.getAccountTree(authKey, dirID, new String[] {"nozip"});
 		if(respTree != null){
 			final BoxFolder boxFolder = respTree.getFolder();//boxFolder
 			if(boxFolder != null){
 	            Iterator<? extends BoxFile> filesIterator = boxFolder.getFilesInFolder().iterator();

 	            while(filesIterator.hasNext()){
 			    BoxFile boxFile = filesIterator.next();
 			
 			    // Display path built from the folder name. For example, "App_StorageOptimizerPro"
 			    // and "a.txt" give "App_StorageOptimizerPro/a.txt".
 			    String disname = dirName+File.separator+boxFile.getFileName();
 			    String name = boxFile.getFileName();
 			    String id = String.valueOf(boxFile.getId());
 			    long size = boxFile.getSize();
 			    
 			    DirObj dobj = new DirObj(disname, name, null, id, size);
                thFileList.add(dobj);

 			}
 			}
 		}
	    } catch (IOException e) {
			showToast("Error: " + e.getMessage());
			e.printStackTrace();
		}
                    catch (Exception e) {
                    e.printStackTrace();
                }
	}
	
	/**
	 * Finds the App_StorageOptimizerPro folder in the Box account root,
	 * creating it if it does not exist.
     */
    private void createFolder() throws IOException {

	    	// Looks for the folder among the direct subfolders of the account root (id 0), fetched
	    	// without files. If it is absent, the folder is created there.
	    	errorDir = false;
	    	 scanDir = false;
	        // List the top-level folders of the account
	     	final AccountTreeResponseParser respTree = mBoxSync.getAccountTree(authKey, 0, new String[] {"nozip","onelevel","nofiles"});
	     	if(respTree != null){
		    	final BoxFolder boxFolder = respTree.getFolder();//boxFolder
		    	if(boxFolder != null) {
			        Iterator<? extends BoxFolder> foldersIterator = boxFolder.getFoldersInFolder().iterator();
	
				    while(foldersIterator.hasNext()){
				    	final BoxFolder subfolder = foldersIterator.next();
				    	// Exact, case-sensitive name match; the first folder with that name
				    	// supplies mRootDirId.
				    	if(subfolder.getFolderName().equals("App_StorageOptimizerPro")){
				    		mRootDirId = subfolder.getId();
				    		break;
							
				    	}
				    }
		    	}
		    }
    	// Still -1 here means no match was found in the root listing, so the folder is created.
    	if (mRootDirId <= 0) {
	    	scanDir = false;
	    	errorDir = false;
	        // Folder not found, create it in the account root
	     	FolderResponseParser response = mBoxSync.createFolder(authKey, 0, "App_StorageOptimizerPro", false);
	     	try {
	     		// A null response or folder makes this line throw, which the catch turns into a
	     		// toast while leaving mRootDirId as it was.
	     		mRootDirId = response.getFolder().getId();
				if(mRootDirId <= 0){
			    	showToast("Failed to create App_StorageOptimizerPro folder");
				}
			} catch (Exception e) {
				showToast("Failed to create App_StorageOptimizerPro folder - "+e.getMessage());
			}
			errorDir = false;
			
    	}
    }

	/**
	 * Walks a local path depth-first and returns its total size in bytes, adding one DirObj per
	 * regular file to thFileList. For example, a folder holding a 100-byte file and a subfolder
	 * with a 50-byte file returns 150 and adds two entries. A path that is neither file nor
	 * directory, or a directory whose listFiles returns null, adds 0.
	 */
	long getDirSize(final File dir, final ArrayList<DirObj> thFileList){
		long size = 0L;
		if(dir.isFile()){
	    	size = dir.length();
	    	DirObj dobj = new DirObj(dir.getAbsolutePath(), size); 
	    	thFileList.add(dobj);
		}else if(dir.isDirectory()){
			File[] subFiles = dir.listFiles();
		if(subFiles != null){
			long filesize = 0L;
			for (File file : subFiles) {
			    if (file.isFile()) {
			    	filesize = file.length();
			    	size += filesize;
			    	DirObj dobj = new DirObj(file.getAbsolutePath(), filesize); 
			    	thFileList.add(dobj);
			    }else{
			    	size += getDirSize(file, thFileList);
			    }
			}
		}
    	}
		return size;
	}
	
	
	//File deletion
	public void deleteObj(final String filelst){
		// Takes a newline-separated list of paths and deletes each in turn; CLOSE_ACTIVITY is sent
		// only after the last one, which finishes the activity with RESULT_OK.
		String[] fileList = filelst.split("\n");
		if(fileList != null){
			for(String filestr : fileList){
				deleteObj2(filestr);
			}
		}
		handler.sendEmptyMessage(CLOSE_ACTIVITY);
	}
	
	/**
	 * Picks "file" or "folder" for the progress text before deleting; the dialog is shown from the
	 * UI thread, while the deletion runs on the calling thread.
	 */
	public void deleteObj2(final String obj2delete){
		boolean isFile = false;
		final File tmpFile = new File(obj2delete);
		if(tmpFile.isFile()){
			isFile = true;
		}
		final boolean isFileFinal = isFile;
		final String obj2deleteFinal = obj2delete;
	    //Show a progress dialog while deleting
	    runOnUiThread(new Runnable() {
		    public void run() {
		    	// The dialog of the path before is closed as this one takes its place.
		    	if(MyDialog != null) MyDialog.dismiss();
		    	if(isFileFinal){
		    		MyDialog = ProgressDialog.show(context, " ", " Deleting file "+obj2deleteFinal+". Please wait ... ", true);
		    	}else {
		    		MyDialog = ProgressDialog.show(context, " ", " Deleting folder "+obj2deleteFinal+". Please wait ... ", true);
		    	}
		    }
	    });

		deleteObj_int(obj2delete);
	}

	/**
	 * Deletes a file, or a directory depth-first, and reports each result as a TOAST_MSG. A path
	 * that does not exist is skipped without a message.
	 */
	public void deleteObj_int(String obj2delete){
		final File fileobj = new File(obj2delete);
		if(fileobj.exists()){
			if(fileobj.isFile()){
				if(fileobj.delete()){
					// As in RefreshFileList, what is reset after obtainMessage, so only a toast is
					// shown and the activity stays open.
					Message msg = handler.obtainMessage(CLOSE_ACTIVITY, fileobj.getName()+" deleted.");
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
				}else{
					Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete file "+fileobj.getName());
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
				}
			}else if(fileobj.isDirectory()){
				File[] filelist = fileobj.listFiles();
				if(filelist != null){
					for(File file : filelist){
						if(file != null){
							if(file.isFile()){
								// The first child file that cannot be deleted stops the loop,
								// though the directory delete below is still attempted and then
								// fails because the directory is not empty.
								if(!file.delete()){
							    Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete file "+file.getName());
							    msg.what = TOAST_MSG;
							    handler.sendMessage(msg);
								break;
								}else{
									Message msg = handler.obtainMessage(CLOSE_ACTIVITY, file.getName()+" deleted.");
									msg.what = TOAST_MSG;
									handler.sendMessage(msg);
								}
							}else{
								deleteObj_int(file.getAbsolutePath());
							}
						}
						// Stops early if the directory has disappeared while its children were
						// being deleted.
						if(!fileobj.exists()){
							return;
						}
					}
				}
				
				if(fileobj.exists()){
					// On failure, CLOSE_ACTIVITY follows the toast and finishes the activity even
					// when paths remain in the list passed to deleteObj.
					if(fileobj.delete()){
						Message msg = handler.obtainMessage(CLOSE_ACTIVITY, obj2delete+" deleted.");
						msg.what = TOAST_MSG;
						handler.sendMessage(msg);
					}else{
						Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete "+obj2delete);
						msg.what = TOAST_MSG;
						handler.sendMessage(msg);
						handler.sendEmptyMessage(CLOSE_ACTIVITY);
					}
				}
			}
		}
	}

	
	/**
	 * Row adapter for DirObj items: each row shows the name with an icon, plus a size or a folder
	 * marker.
	 */
	private class myArrayAdapter<T> extends ArrayAdapter<T> {

		int resource;

		public myArrayAdapter(Context _context, int _resource, List<T> items) {
		    super(_context, _resource, items);
		    resource = _resource;
		    
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View newView;
		    
		
		    // Inflates a row only when the ListView has no recycled view to reuse.
		    if (convertView == null) {
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
						LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
				newView = vi.inflate(resource, null);
		    } else {
				newView = convertView;
		    }
		
		    TextView dirnameView = (TextView) newView.findViewById(R.id.dirname);
		    TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize);
		    CheckBox box = (CheckBox) newView.findViewById(R.id.itemCheckBox);
		
			// Clears the icons first, because a recycled row can still carry the icon of the item
			// it showed before.
			dirnameView.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null );
			dirsizeView.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null );
		
				DirObj dirobj = (DirObj) getItem(position);
			dirnameView.setText(dirobj.name);
		
		
		    // A DirObj's own icon takes precedence; otherwise getIcon4file picks one from the
		    // name.
		    if(!dirobj.isDir){
				Drawable icon = null;
				if(dirobj.icon != null){
					icon = dirobj.icon;
		        }else{
		        	icon = getIcon4file(dirobj.name);
				}
		        if(icon != null ){
					dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
				}

				// The size is passed on unchanged; fixFileSize treats it as a byte count.
				double sizeinKB = dirobj.size;
				
				String size_str = fixFileSize(sizeinKB);
					
				dirsizeView.setText(size_str);
			}else{
				if(folder_img != null){
					dirsizeView.setText("");
					dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img, null, null, null);
				}else{
					dirsizeView.setText("<DIR>");
				}
		    }
		    return newView;
		}

		/**
		 * Tells the ListView that item ids stay stable across data changes.
		 */
		public boolean hasStableIds(){
			return true;
		}

		/**
		 * Divides by the largest power of 1024 the value reaches. For example, 1536 gives 1.5 and
		 * "1.5KB", 3221225472 gives "3.0GB", and 500 gives "500.0B", because String.valueOf always
		 * prints a decimal part.
		 */
		String fixFileSize(double sizeinKB){
        String sizestr = null;
		if(sizeinKB >= 1 * 1024 * 1024  * 1024){
			sizeinKB = sizeinKB/(1024 * 1024  * 1024);
			sizeinKB = roundTwoDecimals(sizeinKB);
	        sizestr = String.valueOf(sizeinKB)+"GB";
		}else if(sizeinKB >= 1 * 1024 * 1024 ){
			sizeinKB = sizeinKB/(1024 * 1024 );
			sizeinKB = roundTwoDecimals(sizeinKB);
	        sizestr = String.valueOf(sizeinKB)+"MB";
		}else if(sizeinKB >= 1024){
			sizeinKB = sizeinKB/1024;
			sizeinKB = roundTwoDecimals(sizeinKB);
	        sizestr = String.valueOf(sizeinKB)+"KB";
		}else{
			sizeinKB = roundTwoDecimals(sizeinKB);
	        sizestr = String.valueOf(sizeinKB)+"B";
		}    
			
			return sizestr;
		}

		/**
		 * Formats with at most two decimals and parses the text back; for example, 1.23456 becomes
		 * "1.23" and then 1.23. The separator is forced to '.' so that Double.valueOf can parse
		 * the text in locales that use a comma. If parsing fails, d is returned unrounded.
		 */
		double roundTwoDecimals(double d) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');

			DecimalFormat twoDForm = new DecimalFormat("#.##", symbols);
			try{
		    d = Double.valueOf(twoDForm.format(d));
			}catch(Exception e){}
			return d;
		}
	}
	/**
	 * Dismisses any dialog still showing, so it does not outlive the activity's window; any
	 * exception from dismiss is dropped.
	 */
	@Override
	protected void onDestroy() {
		    super.onDestroy();
	        if(MyDialog != null){
	        try{	
	        	MyDialog.dismiss();
	        }catch(Exception e){};
	    }		
	}
}
