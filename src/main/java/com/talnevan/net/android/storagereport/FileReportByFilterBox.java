/*
 * Lists media or image files found under external storage, newest first, and lets the user check
 * some of them and upload them to Box, either one by one or packed into a single zip archive.
 * onCreate reads the FileType extra, sets up a multiple-choice list, reattaches a retained
 * BoxUpload, logs in from a stored token or through BoxAuthentication, then starts a thread
 * running getFileReport. That thread walks the storage with getDirSize, sorts the hits, decodes
 * thumbnails for images and posts each DirObj to handler, which appends it to fileList on the UI
 * thread and refreshes the adapter. The upload buttons turn checked positions into files through
 * selectFiles and start BoxUpload directly, or run zipTask first and upload the archive it makes.
 * The Box token lives in the "boxprefs" preferences under AUTH_TOKEN and is mirrored in authKey.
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
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileReportByFilterBox extends BaseListActivity implements View.OnClickListener {
	/**
	 * Row icons filled in by loadIcons during onCreate; getIcon4file picks among them by file name
	 * suffix.
	 */
	Drawable android_img,folder_img,database_img,zip_img,xml_img,text_img,image_img;
	Drawable html_img,audio_img,pdf_img,swf_img,tar_img,encrypt_img,xls_img;

	/**
	 * Backing list of the adapter, only changed by handler on the UI thread; its indexes match the
	 * ListView positions that selectFiles reads back.
	 */
	ArrayList<DirObj> fileList; 
	myArrayAdapter <DirObj> adapter;
	Context context;

	private final String PHOTO_DIR = "/"; // Box destination folder for uploads

	ListView listView;
	public String FileType;
	public String FORRINGTONE;

	/**
	 * Read by the comparator in getFileReport: MOST_RECENT sorts newest first, any other value
	 * sorts oldest first.
	 */
	public int sortedBy = MOST_RECENT;

	/**
	 * CLOSE_PBAR and TOAST_MSG are Message.what codes for handler; any other code, such as the 1
	 * used for rows, means obj is a DirObj to append. LEAST_RECENT and MOST_RECENT are values for
	 * sortedBy.
	 */
	static final int CLOSE_PBAR = 20;
	static final int LEAST_RECENT = 2;
	static final int MOST_RECENT = 1;
	static final int TOAST_MSG = 30;

	Button login_btn;
	Button upload_btn;
	Button uploadzip_btn;

	private static final String TAG = "SD Card Storage Optimizer";

	private boolean mLoggedIn;
	private static final int AUTH_REQUEST_CODE = 100;

	/**
	 * The upload in progress, kept here so onRetainNonConfigurationInstance can hand it to the
	 * next instance of this activity.
	 */
	private BoxUpload task = null;
	ProgressDialog MyDialog = null;
	Activity mActivity = null;

	/**
	 * Box auth token; null means not logged in, and both upload buttons refuse to start while it
	 * is null.
	 */
	private String authKey = null;
	
	public boolean fromReverseSortButton=false;

	/**
	 * Suffix checks are case-sensitive and the first matching branch wins, so "photo.gif" gets
	 * image_img, "backup.tar" gets tar_img, while "song.MP3" matches no audio suffix and falls
	 * through to text_img.
	 */
	Drawable getIcon4file(String fileExtention) {
		Drawable image;
		if (fileExtention.endsWith("jpg")|| fileExtention.endsWith("JPG") || fileExtention.endsWith("GIF")|| fileExtention.endsWith("gif") || fileExtention.endsWith("PNG")|| fileExtention.endsWith("png") || fileExtention.endsWith("BMP")|| fileExtention.endsWith("bmp")) {
			image = image_img;
		}
		else if (fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") || fileExtention.endsWith("m4a") ||
				fileExtention.endsWith("mp3") || fileExtention.endsWith("mid") ||
				fileExtention.endsWith("xmf") || fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl") ||
				fileExtention.endsWith("rtx") || fileExtention.endsWith("ota") || fileExtention.endsWith("imy") ||
				fileExtention.endsWith("ogg") || fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")
				) {
			image = audio_img;
		}
		else if (fileExtention.endsWith("zip") ){
			image = zip_img;
		}
		else if (fileExtention.endsWith("htm") || fileExtention.endsWith("html") ){
			image = html_img;
		}
		else if (fileExtention.endsWith("xml")) {
			image = xml_img;
		}
		else if (fileExtention.endsWith("pdf")) {
			image = pdf_img;
		}
		else if (fileExtention.endsWith("swf")) {
			image = swf_img;
		}
		else if ( (fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE"))) {
			image = database_img;
		}
		else if ( (fileExtention.endsWith(".tar"))) {
			image = tar_img;
		}
		else if ((fileExtention.endsWith(".enc"))) {
			image = encrypt_img;
		}
		else if (fileExtention.endsWith("xls") || fileExtention.endsWith("xll") || 
				fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw") ) {
			image = xls_img;
		}
		// extend this for diff file types and provide this with new icon.
		else 
			image = text_img;			

		return image;
	}


	/**
	 * Called in onCreate before the scanning thread starts, so the drawables are set before
	 * handler adds the first row that getView draws.
	 */
	public void loadIcons() {
		android_img = getResources().getDrawable(R.drawable.android32x32); 
		folder_img = getResources().getDrawable(R.drawable.folder32x32); 

		text_img = getResources().getDrawable(R.drawable.file32x32);
		audio_img = getResources().getDrawable(R.drawable.audio32x32);
		image_img= getResources().getDrawable(R.drawable.image32x32);
		html_img = getResources().getDrawable(R.drawable.html32x32);
		pdf_img= getResources().getDrawable(R.drawable.pdf32x32);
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


		setContentView(R.layout.multidropbox);
		context = this;
		mActivity = this;
		// The launching Intent must carry extras with FileType, because acceptFile dereferences it
		// for every file scanned.
		Bundle extras = getIntent().getExtras();
		FileType = extras.getString("FileType"); 
		FORRINGTONE = extras.getString("FORRINGTONE");

		login_btn = (Button) findViewById(R.id.login);
		upload_btn = (Button) findViewById(R.id.upload);

		listView = (ListView) findViewById(android.R.id.list);

		login_btn.setOnClickListener(this);
		upload_btn.setOnClickListener(this);
		
		uploadzip_btn = (Button) findViewById(R.id.uploadzip);
		uploadzip_btn.setOnClickListener(this);

		showAd();
		fileList = new ArrayList<DirObj>();

		// The adapter wraps fileList itself, so an add in handler followed by notifyDataSetChanged
		// is enough to show a new row.
		adapter = new myArrayAdapter<DirObj> (this,R.layout.multidel_item, fileList);
		setListAdapter( adapter ); 
		listView = getListView();
		// Multiple-choice mode is what makes getCheckedItemPositions in selectFiles report the
		// user's selection.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);


		// Reattach an upload task retained across a configuration change.
		task = (BoxUpload) getLastNonConfigurationInstance();
		if (task != null) {
			task.attach(this);
		}


		// A stored token skips the login screen; otherwise BoxAuthentication runs and its result
		// comes back to onActivityResult under AUTH_REQUEST_CODE.
		authKey = getKeys();
		if(authKey == null) {
			Intent intent = new Intent(this, BoxAuthentication.class);
			intent.putExtra("API_KEY", "YOUR_BOX_API_KEY");
			startActivityForResult(intent, AUTH_REQUEST_CODE);			
		} else {
			setLoggedIn(true);
		}

		loadIcons();
		// The storage walk and thumbnail decoding run off the UI thread; results reach the views
		// only through handler messages.
		Thread feedThread = new Thread(new Runnable(){
			public void run(){
				getFileReport();
			}
		});
		feedThread.start();
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}

	
	/**
	 * Hands the running upload to the next instance after a configuration change; onCreate gets it
	 * back from getLastNonConfigurationInstance and calls attach.
	 */
	@Override
		public Object onRetainNonConfigurationInstance() {
			if (task != null) {
				task.detach();
			}
			return task;
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 carries the token in the AUTH_TOKEN extra and is persisted; 2 is a failed
		// login; any other code, such as a cancelled screen, leaves the login state as it was.
		if (requestCode == AUTH_REQUEST_CODE) {
			if (resultCode == 1) { 
				SharedPreferences app_preferences = getSharedPreferences("boxprefs", MODE_PRIVATE); 
				SharedPreferences.Editor editor = app_preferences.edit(); 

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
		// clearKeys wipes every entry in boxprefs, not only the token.
		clearKeys();
		// The folder ids belong to the account signed out of; the next login looks them up again.
		BoxUpload.mRootDirId = -1;
		FileReportBoxDownload.mRootDirId = -1;
		setLoggedIn(false);
		authKey = null;
	}

	/**
	 * Only upload_btn is shown or hidden here; uploadzip_btn stays visible, which is why its click
	 * path checks authKey itself.
	 */
	private void setLoggedIn(boolean loggedIn) {
		mLoggedIn = loggedIn;

		if(mLoggedIn) {
			login_btn.setText("LogOut");
			upload_btn.setVisibility(View.VISIBLE);
		} else {
			login_btn.setText("LogIn");
			upload_btn.setVisibility(View.GONE);
		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Returns null when no token was ever stored or after clearKeys, which onCreate takes as the
	 * cue to open the login screen.
	 */
	private String getKeys() {
		SharedPreferences app_preferences = getSharedPreferences("boxprefs", MODE_PRIVATE);
		String authToken = app_preferences.getString("AUTH_TOKEN", null);

		if (authToken == null) {
			authToken = null;
		}

		return authToken;
	}

	private void storeKeys(String authToken) {
		SharedPreferences app_preferences = getSharedPreferences("boxprefs", MODE_PRIVATE);
		SharedPreferences.Editor edit = app_preferences.edit();
		edit.putString("AUTH_TOKEN", authToken);
		edit.commit();
	}

	private void clearKeys() {
		SharedPreferences app_preferences = getSharedPreferences("boxprefs", MODE_PRIVATE);
		SharedPreferences.Editor edit = app_preferences.edit();
		edit.clear();
		edit.commit();
	}	

	/**
	 * Dispatches by view identity to the login, upload and zip-upload buttons.
	 */
	public void onClick(View v) {
		if (v == login_btn) {
			if(mLoggedIn) {
				logOut();
			} else {
				Intent intent = new Intent(this, BoxAuthentication.class);
				intent.putExtra("API_KEY", "YOUR_BOX_API_KEY");
				startActivityForResult(intent, AUTH_REQUEST_CODE);
			}

		} else if (v == upload_btn) {
			if (authKey == null) {
				Toast.makeText(this, "Error: Must authenticate with Box first", Toast.LENGTH_LONG).show();
			}
			else {
				// Declared final so the dialog listener can still read the selection after this
				// click handler has returned.
				final ArrayList<File> files2upload = new ArrayList<File> ();
				selectFiles (files2upload);
				// With nothing checked no dialog appears and nothing happens.
				if (files2upload.isEmpty() == false) {
					new AlertDialog.Builder(this).setMessage("Are you sure you want to upload files to Box ?").setCancelable(true)
					.setPositiveButton(getString(R.string.layout_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// start uploading the selected files to Box.
							File[] files = files2upload.toArray(new File[files2upload.size()]);
							// The last argument is false for plain uploads here and true for the
							// archive uploaded from zipTask.
							BoxUpload upload = new BoxUpload (context, authKey, PHOTO_DIR, files, false);
							// Kept in task so the upload survives a rotation through
							// onRetainNonConfigurationInstance.
							task = upload;
							upload.AsyncTaskActivity(mActivity);
							upload.execute();							
						}
					})
					.setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();				
				}
			}
		} else if (v == uploadzip_btn) {
			if (authKey == null) {
				Toast.makeText(this, "Error: Must authenticate with Box first", Toast.LENGTH_LONG).show();
			}
			else {
				final ArrayList<File> files2upload = new ArrayList<File> ();
				selectFiles (files2upload);
				if (files2upload.isEmpty() == false) {
					AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
					localAlert.setTitle("Zip file name:");
					localAlert.setMessage("Compressed(zip) archive file name:");
					final EditText encryptView = new EditText(this);
					localAlert.setView(encryptView);
					localAlert.setCancelable(true)
					.setPositiveButton("Zip", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String zipFile = encryptView.getText().toString();
							// An empty name shows a toast and finish closes the whole activity,
							// not just the dialog.
							if (zipFile == null || zipFile.equals("") ) {     					
								Toast.makeText(getApplicationContext(), "Zip file name is not provided. Upload cancelled!!", Toast.LENGTH_LONG).show();
								finish();
							}
							else {
								// For the name "photos" the archive path is the external storage
								// root plus "/photos.zip"; zipTask compresses the files there and
								// then uploads that one file.
								String zipFileStr = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + zipFile + ".zip";
								new zipTask(zipFileStr, files2upload).execute();
							}
						}
					})
					.setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					AlertDialog localDialog = localAlert.create();
					localDialog.show();
				}
			}
		} 
	}

	public void getFileReport() {
		// Results collect in this private list and reach fileList only through handler, so the UI
		// thread list is never touched from this thread.
		ArrayList <DirObj> thFileList = new ArrayList<DirObj>();
		// Reset so the 100-thumbnail cap in decodeFile applies afresh to each scan.
		decodeCount = 0;
		try {
			try {
				boolean msgsent = false;
				File sdpath = Environment.getExternalStorageDirectory();		
				getDirSize(sdpath, thFileList);
				// Sort by last-modified time, newest first for MOST_RECENT, oldest first otherwise
				try {
					// With MOST_RECENT, a file modified at 100 compared to one at 200 returns 1,
					// so the older file sorts after the newer; the else branch swaps the
					// arguments, giving oldest first.
					Collections.sort(thFileList, new Comparator() {
						public int compare(Object a, Object b){
							int cmpvalue=1;
							if (sortedBy==MOST_RECENT)
							{
								DirObj first =(DirObj) a; 
								DirObj second =(DirObj) b; 
								if (second.lastModified > first.lastModified){
									cmpvalue = 1;
								}
								else if (second.lastModified < first.lastModified){
									cmpvalue = -1;
								}
								else
									cmpvalue = 0;
							}
							else
							{
								DirObj first =(DirObj) b; 
								DirObj second =(DirObj) a; 
								if (second.lastModified > first.lastModified){
									cmpvalue = 1;
								}
								else if (second.lastModified < first.lastModified){
									cmpvalue = -1;
								}
								else
									cmpvalue = 0;
							}
							return cmpvalue;
						}
					});
				} catch (Exception e) {
					Message msg = handler.obtainMessage(1, "Warning: Failed to sort File List. Error: " + e.getMessage());
					// TOAST_MSG overrides the 1 passed to obtainMessage, so the
					// handler shows the text rather than treating it as a DirObj.
					msg.what=TOAST_MSG;
					handler.sendMessage(msg);
				}  

				// Thumbnails are decoded here, off the UI thread, and each row is posted on its
				// own so the list fills in as the scan proceeds.
				for (DirObj tmpobj: thFileList) {
					if (isImageFile(tmpobj.name)) {
						Bitmap bm = decodeFile(tmpobj.name);
						if (bm != null) {
							tmpobj.icon = new BitmapDrawable(bm);			        						
						}
					}	        					
					Message msg = handler.obtainMessage(1, tmpobj);
					handler.sendMessage(msg);
					msgsent = true;
				}			
				// When no file matched, CLOSE_PBAR still makes handler call notifyDataSetChanged
				// without adding a row.
				if (msgsent==false) {
					Message msg = handler.obtainMessage(CLOSE_PBAR);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
			throw e;
			
		}
	}


	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch fileList and the adapter.
	 */
	Handler handler=new Handler()
    {
	   public void handleMessage(Message msg)
	   {
		   // For TOAST_MSG obj is the message text; for every other code except CLOSE_PBAR obj
		   // must be a DirObj.
		   if (msg.what==TOAST_MSG) {
			   Toast.makeText(getApplicationContext(), msg.obj.toString(),Toast.LENGTH_LONG).show();
		   }
		   else {
			   if (msg.what != CLOSE_PBAR) {
				   fileList.add((DirObj)msg.obj);
			   }
			   adapter.notifyDataSetChanged();
		   }
	   }       
    };

	/**
	 * Recursively adds a DirObj for each accepted file under dir and returns their total size in
	 * bytes; a path that is neither file nor directory gives 0, and an unreadable directory, where
	 * listFiles returns null, is skipped.
	 */
	long getDirSize(File dir,ArrayList <DirObj> thFileList) {
		long size = 0;
		try{
		if (dir.isFile()) {
			if (acceptFile (dir.getName())) {
				size = dir.length();
				long lastModified=dir.lastModified();
				DirObj dobj=new DirObj(dir.getAbsolutePath(), size, lastModified);
				thFileList.add(dobj);
			}
		} else if (dir.isDirectory()) {
	        File[] subFiles = dir.listFiles();
	        if (subFiles != null) {
			for (File file : subFiles) {
				if (file.isFile()) {
					if (acceptFile (file.getName())) {
						long filesize = file.length();
						long lastModified=file.lastModified();
						size += filesize;
						DirObj dobj=new DirObj(file.getAbsolutePath(), filesize, lastModified);
						thFileList.add(dobj);
					}
				} else {
					// Any entry that is not a plain file is passed back in, where the isFile and
					// isDirectory checks decide what to do with it.
					long subdirSize = getDirSize(file,thFileList);
					size += subdirSize;
				}
				
			
			}
	        }
		}
		} catch(OutOfMemoryError mem) {
			Message msg = handler.obtainMessage(1, "Out of memory error. Error: " + mem.getMessage());
			msg.what=TOAST_MSG;
			handler.sendMessage(msg);
		} catch(java.lang.StackOverflowError stackof) {
			Message msg = handler.obtainMessage(1, "Stack Overflow error. Error: " + stackof.getMessage());
			msg.what=TOAST_MSG;
			handler.sendMessage(msg);
		}
		return size;
	}

	/**
	 * FileType is matched without case against MEDIA or IMAGES, but the suffixes are matched with
	 * case, so "clip.MP4" is rejected under MEDIA; any other FileType accepts nothing and the list
	 * stays empty.
	 */
	public boolean acceptFile(String filestr) {
		boolean accepted = false;
		
		if (FileType.equalsIgnoreCase("MEDIA")) {
			if (filestr.endsWith("3gp") || filestr.endsWith("mp4") || filestr.endsWith("m4a") ||
					filestr.endsWith("mp3") || filestr.endsWith("mid") ||
					filestr.endsWith("xmf") || filestr.endsWith("mxmf") || filestr.endsWith("rtttl") ||
					filestr.endsWith("rtx") || filestr.endsWith("ota") || filestr.endsWith("imy") ||
					filestr.endsWith("ogg") || filestr.endsWith("wav") || filestr.endsWith("m4a")
					) {
				accepted = true;
			}
		} else if (FileType.equalsIgnoreCase("IMAGES")) {
			if (filestr.endsWith("jpg") || filestr.endsWith("JPG") || filestr.endsWith("GIF")|| filestr.endsWith("gif") || filestr.endsWith("PNG") || filestr.endsWith("png") || filestr.endsWith("bmp") || filestr.endsWith("BMP")) {
				accepted = true;
			}
		}
		return accepted;
	}

	/**
	 * Counts decode attempts in the current scan; reset in getFileReport.
	 */
	public int decodeCount=0;

	/**
	 * Makes a small thumbnail in two passes: the first reads only the image bounds, the second
	 * decodes with a power-of-two inSampleSize; after 100 attempts it returns null and the row
	 * falls back to its suffix icon.
	 */
	private Bitmap decodeFile(String fstr) {
		Bitmap bitmap = null;
		int IMAGE_MAX_SIZE = 48;

		// Limit the number of decoded thumbnails to avoid running out of memory.
		try {
			decodeCount++;
			if (decodeCount > 100) {	
	        	return bitmap;	
			}
			//Decode image size
			File file = new File(fstr);
			if (file == null || file.exists() == false || file.isFile() == false)
				return bitmap;
			
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(file);
			BitmapFactory.decodeStream(in,null,o);
			in.close();

			//Find the correct scale value. It should be the power of 2.
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			int scale=1;
			while(true){
				if(width_tmp <= IMAGE_MAX_SIZE  && height_tmp <= IMAGE_MAX_SIZE  ){
					break;
				}
				if (width_tmp > IMAGE_MAX_SIZE ||  height_tmp >IMAGE_MAX_SIZE ) {
					double maxdim = Math.max(width_tmp, height_tmp);
					double ratio = (double)IMAGE_MAX_SIZE /maxdim;
					scale = (int) Math.pow(2, (int) Math.round(Math.log(ratio) / Math.log(0.5)));
					break;
				}
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			in = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		} catch (IOException e) {}
		return bitmap;
	}

	/**
	 * Unlike getIcon4file and acceptFile, GIF names are left out here, so GIF rows get the generic
	 * image icon instead of a thumbnail.
	 */
	boolean isImageFile(String fileExtention) {
		boolean isFile=false;
		if (fileExtention.endsWith("jpg")|| fileExtention.endsWith("JPG")|| fileExtention.endsWith("PNG") || fileExtention.endsWith("png") || fileExtention.endsWith("BMP")|| fileExtention.endsWith("bmp")) {
			isFile =true;
		}
		return isFile;
	}


	// ArrayAdapter implementation
	
	private class myArrayAdapter<T> extends ArrayAdapter<T> {
        int resource;
        public myArrayAdapter(Context context, int _resource, List<T> items) {
                super(context, _resource, items);
                resource = _resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View newView;

                if (convertView == null) {
                        // inflate a new row view
                       String inflater = Context.LAYOUT_INFLATER_SERVICE;
                       LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
                        newView = vi.inflate(resource, null);
                }
                else
                     newView = convertView;
                  // set the data according to view

                TextView dirnameView = (TextView)newView.findViewById(R.id.dirname);
                TextView dirsizeView = (TextView)newView.findViewById(R.id.dirsize);
                CheckBox box = (CheckBox)newView.findViewById(R.id.itemCheckBox);


                dirnameView.setCompoundDrawablesWithIntrinsicBounds(null,null ,null ,null);
                dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null,null ,null ,null);

                DirObj dirobj = (DirObj) getItem(position);
                dirnameView.setText(dirobj.name);
                if (dirobj.isDir == false) {              	
                    Drawable icon;
                	if (dirobj.icon != null) {
                    	icon = dirobj.icon;
                    }
                	else {
                		icon = getIcon4file(dirobj.name);
                	}
                	if (icon !=  null) {
              	     dirnameView.setCompoundDrawablesWithIntrinsicBounds(null,null , icon ,null);
              	 }
                	// The value is a byte count from File.length; fixFileSize chooses the unit.
                	double sizeinKB = (double) dirobj.size;

                    String size_str = fixFileSize(sizeinKB );
                    dirsizeView.setText(size_str);
                }
                else
                {
                        if (folder_img != null) {
                                dirsizeView.setText("");
                                dirsizeView.setCompoundDrawablesWithIntrinsicBounds
                                        (folder_img, null, null, null);
                        } else
                                dirsizeView.setText("<DIR>");
                }
                return newView;
        }

        @Override
        public boolean hasStableIds(){
                return true;
        }
}
	

	
	/**
	 * Picks the largest binary unit not above the value: 1536 gives "1.5KB", 3500000 gives
	 * "3.34MB", 512 gives "512.0B".
	 */
	String fixFileSize( double sizeinKB ) {
		String sizestr = "";
		if ( sizeinKB >= 1024*1024*1024) {
			// in GBs
			sizestr = String.valueOf(roundTwoDecimals(sizeinKB/(1024*1024*1024)))+"GB";
		}
		else if ( sizeinKB >= 1024*1024) {
			// in MBs
			sizestr = String.valueOf(roundTwoDecimals(sizeinKB/(1024*1024)))+"MB";
		}
		else if ( sizeinKB >= 1024) {
			// else in KBs 
			sizestr =String.valueOf(roundTwoDecimals(sizeinKB/1024))+"KB";
		}
		else {
			sizestr =String.valueOf(roundTwoDecimals(sizeinKB))+"B";
		}

		return sizestr;

	}

	// Rounds to at most two decimal places.
	double roundTwoDecimals(double d) {
		// The separator is forced to '.' so Double.valueOf can parse the formatted text in any
		// locale; if parsing still fails the unrounded value is returned.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		DecimalFormat twoDForm = new DecimalFormat("#.##",symbols);
		try {
			// "#.##" drops trailing zeros, so 1.234 becomes 1.23 and 2.0 is formatted as "2"
			// before being read back as a double.
			d = Double.valueOf(twoDForm.format(d));
		} catch(Exception e) {
		}
		return d;
	}
	
	/**
	 * Fills files2upload with the paths of checked rows; positions index fileList, and entries
	 * whose value is false, such as rows checked and then unchecked, are skipped. When no
	 * selection state exists the activity finishes with RESULT_CANCELED and the list stays empty.
	 */
	private void selectFiles (ArrayList<File> files2upload) {
		SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
		if (checkedItems == null) {
			Toast.makeText(this, "Files not selected for upload!", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
		else {
			int checkedItemsCount = checkedItems.size();
			StringBuffer sb = new StringBuffer(512);
			for( int i = 0; i < checkedItemsCount; i++ ) {
				int position = checkedItems.keyAt(i);
				boolean isChecked = checkedItems.valueAt(i);
				if (isChecked) {
					DirObj dirobj = fileList.get(position);
					files2upload.add(new File(dirobj.name));
					sb.append(dirobj.name);
					sb.append("\n");
				}
			}
		}
	}
	
	/**
	 * Builds the zip archive in the background under a progress dialog, then uploads it to Box on
	 * the UI thread.
	 */
	private class zipTask extends AsyncTask<Void, Integer, Long> {
		String mZipFile=null;
		ArrayList<File> mfiles2upload=null;

		public zipTask(String zipFile, ArrayList<File> files2upload) {
			mZipFile = zipFile;
			mfiles2upload = files2upload;
		}

		protected Long doInBackground(Void... urls) {
			long ret = 0;
			// Any nonzero status from DirObj.zipIt becomes 1, and onPostExecute starts the upload
			// only for 0.
			if (DirObj.zipIt(mActivity, mZipFile, mfiles2upload)!=0) {			   				
			   ret = 1;
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(context, " ", "Compressing files. Please wait ... ", true);
		}

		@Override
		protected void onPostExecute(Long result) {
			if (MyDialog != null) {
				// Dismiss is wrapped because the dialog may no longer be attached to a window when
				// compression ends.
				try { MyDialog.dismiss(); } catch (Exception e) {}
			}

			if (result == 0) {
				File [] files = {new File (mZipFile)};
				// The archive is sent as the only file, with the last argument true, and stored in
				// task so it can be retained across a rotation.
				BoxUpload upload = new BoxUpload (context, authKey, PHOTO_DIR, files, true);
				task = upload;
				upload.AsyncTaskActivity(mActivity);
				upload.execute();									
			}
			else {
				Toast.makeText(getApplicationContext(), "Failed to compress files. Upload cancelled!!", Toast.LENGTH_LONG).show();
			}
		}
	}	
	


}
