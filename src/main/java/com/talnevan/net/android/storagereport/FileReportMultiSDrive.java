/*
 * Lists the files under external storage, largest first, in a multi-select list, and uploads the
 * checked files to SkyDrive through the Live SDK, either one by one or packed into one zip.
 * onCreate starts sign-in and a background RefreshFileList, which walks the storage tree with
 * getDirSize, sorts the entries and posts each one as a FILE_ELEM message to handler, which
 * appends it to fileList on the UI thread. The upload buttons stay hidden until onAuthComplete
 * reports a connected session and sets client. MyDialog is shared by the background tasks, the
 * delete helpers and handler, each of which replaces or dismisses it. A running SkyDriveUpload is
 * carried across configuration changes as the retained non-configuration instance.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FileReportMultiSDrive extends BaseListActivity implements
		View.OnClickListener, LiveAuthListener {
	private static final String TAG = "SD Card Storage Optimizer Pro";
	Context context;

	/**
	 * Message codes read by handler; the result-setting ones decide whether the caller gets
	 * RESULT_OK or RESULT_CANCELED.
	 */
	static final int CLOSE_ACTIVITY = 1;
	static final int CLOSE_ACTIVITY4DELETE = 3;
	static final int FILE_ELEM = 4;
	static final int TOAST_MSG = 30;
	static final int CLOSE_PBAR = 20;
	
	Button login_btn;
	Button upload_btn;
	Button uploadzip_btn;
	ArrayList<DirObj> fileList;
	myArrayAdapter<DirObj> aa;
	ListView listView;
	
	Activity mActivity = null;
	
	/**
	 * Upload in progress, kept so it can be detached and handed to the next instance when the
	 * activity is recreated.
	 */
	private SkyDriveUpload task = null;
	private LiveConnectClient client = null;
	/**
	 * Destination folder passed to every SkyDriveUpload started here, both for single files and
	 * for the zip.
	 */
	private final String PHOTO_DIR = "/";
	Drawable android_img, folder_img, audio_img, html_img, text_img, image_img, swf_img, zip_img, tar_img, xml_img, database_img, encrypt_img, xls_img, pdf_img;

	/**
	 * Single progress dialog shared by all steps; whoever shows a new one assigns it here, so
	 * later dismiss calls act on the newest.
	 */
	ProgressDialog MyDialog = null;
	double maxFileSizeinKB = 0;

	/**
	 * Built while the activity is constructed on the main thread, so messages sent from background
	 * tasks run here and may touch views and fileList.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Messages built with what CLOSE_ACTIVITY and then switched to TOAST_MSG end up here;
			// obj carries the text.
			case TOAST_MSG:
				Toast.makeText(getApplicationContext(),
						 msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case CLOSE_ACTIVITY:
				if (MyDialog != null){
			    	try {
			    		MyDialog.dismiss();
			        } catch(Exception e) {}
			    }
				setResult(RESULT_OK);
				finish();
				break;
			case CLOSE_ACTIVITY4DELETE:
				if (MyDialog != null){
			    	try {
			    		MyDialog.dismiss();
			        } catch(Exception e) {}
			    }
				setResult(RESULT_CANCELED);
				finish();
				break;
			// Sent when the report posted no entries; nothing to do, the report task's
			// onPostExecute dismisses the dialog.
			case CLOSE_PBAR:
				break;
			// Only place fileList grows, so the adapter's list is changed only on the UI thread.
			case FILE_ELEM:
					fileList.add((DirObj)msg.obj);
					aa.notifyDataSetChanged();
				break;
			}
	    }
	};
	
	/**
	 * Picks an icon from the end of the full name, testing the groups in this order; most checks
	 * are lowercase only, so "Song.MP3" falls through to text_img while "song.mp3" gets audio_img.
	 */
	Drawable getIcon4file(String fileExtention) {
		Drawable image;
		if(fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") ||  fileExtention.endsWith("GIF") || fileExtention.endsWith("gif") || fileExtention.endsWith("PNG") || fileExtention.endsWith("png") || fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")){
			image = image_img;
		} else if(fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") || fileExtention.endsWith("m4a") || fileExtention.endsWith("mp3") || fileExtention.endsWith("mid") || fileExtention.endsWith("xmf") || fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl") || fileExtention.endsWith("rtx") || fileExtention.endsWith("ota") || fileExtention.endsWith("imy") || fileExtention.endsWith("ogg") || fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")){
			image = audio_img;
		} else if(fileExtention.endsWith("zip")){
			image = zip_img;
		} else if(fileExtention.endsWith("rar")){
			image = zip_img;
		} else if(fileExtention.endsWith("htm") || fileExtention.endsWith("html")){
			image =  html_img;
		} else if(fileExtention.endsWith("xml")){
			image =  xml_img;
		} else if(fileExtention.endsWith("pdf")){
			image = pdf_img;
		} else if(fileExtention.endsWith("swf")){
			image = swf_img;
		} else if(fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE")){
			image = database_img;
		} else if(fileExtention.endsWith(".tar")){
			image = tar_img;
		} else if(fileExtention.endsWith(".enc")){
			image = encrypt_img;
		} else if((fileExtention.endsWith("xls")) || (fileExtention.endsWith("xll")) || (fileExtention.endsWith("xlm")) || (fileExtention.endsWith("xlw"))){
			image =  xls_img;
		} else {
			image = text_img;
		}

		return image;
	}
	
	/**
	 * Must run before list rows are drawn, or getIcon4file returns null and rows show no icon.
	 */
	public void loadIcons() {
		android_img =  getResources().getDrawable(R.drawable.android32x32);
		folder_img =   getResources().getDrawable(R.drawable.folder32x32);
		text_img =     getResources().getDrawable(R.drawable.file32x32);
		audio_img =    getResources().getDrawable(R.drawable.audio32x32);
		image_img =    getResources().getDrawable(R.drawable.image32x32);
		html_img =     getResources().getDrawable(R.drawable.html32x32);
		pdf_img =      getResources().getDrawable(R.drawable.pdf32x32);
		swf_img =      getResources().getDrawable(R.drawable.swf32x32l);
		zip_img =      getResources().getDrawable(R.drawable.zip32x32);
		tar_img =      getResources().getDrawable(R.drawable.tar32x32);
		xml_img =      getResources().getDrawable(R.drawable.xml32x32);
		database_img = getResources().getDrawable(R.drawable.database32x32);
		encrypt_img =  getResources().getDrawable(R.drawable.encrypt32x32);
		xls_img =      getResources().getDrawable(R.drawable.xls32x32);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multidropbox);
		this.context = this;
		mActivity = this;
		
		// The auth client is kept in a shared static and made only once, so later instances reuse
		// it.
		if(MyConstants.sky_auth == null){
			MyConstants.sky_auth = new LiveAuthClient(this, "YOUR_CLIENT_ID");
		}
		
		listView = (ListView)findViewById(android.R.id.list);
		login_btn = (Button) findViewById(R.id.login);
		upload_btn = (Button) findViewById(R.id.upload);
		login_btn.setOnClickListener(this);
		upload_btn.setOnClickListener(this);
		
		uploadzip_btn = (Button) findViewById(R.id.uploadzip);
		uploadzip_btn.setOnClickListener(this);
		
		login_btn.setText("Change Account");
		login_btn.setVisibility(View.GONE);
		upload_btn.setVisibility(View.INVISIBLE);
		uploadzip_btn.setVisibility(View.INVISIBLE);
		
		showAd();
		
		fileList = new ArrayList<DirObj>();
		aa = new myArrayAdapter<DirObj>(this, R.layout.multidel_item, fileList);
		this.setListAdapter(aa);
		
		// Re-fetched from the activity after the adapter is set; multiple choice mode is what
		// selectFiles reads back.
		listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		
		// After a rotation the previous instance's upload arrives here and is re-attached to this
		// activity.
		task = (SkyDriveUpload) getLastNonConfigurationInstance();
		if (task != null){
			task.attach(this);
		}
		// Loaded before the report task starts, so icons exist when the first rows arrive.
		loadIcons();
		
		Iterable<String> scopes = Arrays.asList(new String[] { "wl.signin", "wl.basic", "wl.skydrive", "wl.skydrive_update" });
		// Sign-in runs asynchronously; its result arrives in onAuthComplete or onAuthError.
		MyConstants.sky_auth.login(this, scopes, this);
		
		RefreshFileList refreshFileList = new RefreshFileList();
		refreshFileList.execute();
	}
	
	@Override
	public void onAuthComplete(LiveStatus status,LiveConnectSession session,Object userState) {
		// Only a connected session yields a client; otherwise the upload buttons are hidden so no
		// upload starts without one.
		if (status == LiveStatus.CONNECTED) {
			showToast("Signed in.");
			client = new LiveConnectClient(session);
			
			upload_btn.setVisibility(View.VISIBLE);
			uploadzip_btn.setVisibility(View.VISIBLE);
		} else {
			showToast("Not signed in.");
			client = null;
			
			upload_btn.setVisibility(View.INVISIBLE);
			uploadzip_btn.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAuthError(LiveAuthException exception, Object userState) {
		showToast("Error signing in: " + exception.getMessage());
		// The buttons are left as they were; only client is cleared.
		client = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Posts to the UI thread so it can be called from Live SDK callbacks or background code.
	 */
	public void showToast(final String toast){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast_obj = Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG);   
				toast_obj.show();
			}
	    });
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detached before being returned so the old activity can be released; the new instance
		// calls attach in onCreate.
		if (task != null) {
			task.detach();
		}
		return(task);
	}

	@Override
	public void onClick(View v) {
		if (v == login_btn) {
		} else if (v == upload_btn) {
			// Collects the checked rows as File objects; the dialog is shown only if at least one
			// file is checked.
			final ArrayList<File> files2upload = new ArrayList<File>();
			selectFiles(files2upload);
			if(!files2upload.isEmpty()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure you want to upload files to SkyDrive ?")
						.setCancelable(true)
						.setPositiveButton(
								getString(R.string.layout_yes),
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										
										// The list is final and captured, so the files chosen at
										// click time are what get uploaded after confirmation.
										File[] files = files2upload.toArray(new File[files2upload.size()]);
										SkyDriveUpload upload = new SkyDriveUpload(context, client, PHOTO_DIR, files, false);
										upload.AsyncTaskActivity(mActivity); 
										task = upload;
										task.execute();
									}
								})
						.setNegativeButton(
								getString(R.string.layout_cancel),
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
			}
		} else if (v == uploadzip_btn) {
			final ArrayList<File> files2upload = new ArrayList<File>();
			selectFiles(files2upload);
			if(!files2upload.isEmpty()){
				AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
	            localAlert.setTitle("Zip file name:");
	            localAlert.setMessage("Compressed(zip) archive file name:");
	            final EditText encryptView = new EditText(this);
	            localAlert.setView(encryptView);
	            localAlert.setCancelable(true).setPositiveButton("Zip", new android.content.DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	String zipFile = encryptView.getText().toString();
	                	if(zipFile != null && !zipFile.equals("")){
	                		// The archive is written to the storage root, e.g. name "backup" gives
	                		// "<external storage>/backup.zip".
	                		String zipFileStr = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + zipFile + ".zip";
	                		zipTask zipTask_obj = new zipTask(zipFileStr, files2upload);
	        				zipTask_obj.execute();
	                	} else {
	    					Toast.makeText(getApplicationContext(), "Zip file name is not provided. Upload cancelled!!", Toast.LENGTH_LONG).show();
	    					// An empty name closes the whole activity, not just the dialog.
	    					FileReportMultiSDrive.this.finish();
	                	}
	                }
	            }).setNegativeButton(
	            		getString(R.string.layout_cancel),
	    				new android.content.DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int id) {
	    					}
	    				}).create();
	            localAlert.show();
			}
		}
	}
	
	/**
	 * Runs on the RefreshFileList worker thread; it never touches views itself and hands every
	 * result to handler.
	 */
	public void getFileReport(){
		ArrayList<DirObj> thFileList = new ArrayList<DirObj>();
		
		try {
			File sdpath = Environment.getExternalStorageDirectory();
			Message msg2;
			getDirSize(sdpath, thFileList);
			try {
				// Sorts by size descending: the comparator returns 1 when b is larger, so for
				// sizes 10 and 50 the 50 entry comes first.
				Collections.sort(thFileList,
						new Comparator() {
							public int compare(
									Object a,
									 Object b) {
								DirObj srcObj = (DirObj)a;
								DirObj descObj = (DirObj)b;
								
								if (descObj.size > srcObj.size)
									return 1;
								else if (descObj.size < srcObj.size)
									return -1;
								else
									return 0;
							}

						});
			} catch (Exception e) {
				// A failed sort only warns; the unsorted list is still posted below.
				msg2 = handler.obtainMessage(
						CLOSE_ACTIVITY,
						"Warning: Failed to sort File List. Error: "
								+ e.getMessage());
				msg2.what = TOAST_MSG;
				handler.sendMessage(msg2);
			}

			Iterator itr = thFileList.iterator();
			DirObj tmpobj = null;
			Message msg = null;
			boolean msgsent = false;
			while (itr.hasNext()) {
				tmpobj = (DirObj) itr.next();
				// Entries whose name starts with a dot are not posted.
				if(!tmpobj.name.startsWith(".")){
					msg = handler.obtainMessage(
							CLOSE_ACTIVITY, tmpobj);
					msg.what = FILE_ELEM;
					handler.sendMessage(msg);
					msgsent = true;
				}
			}

			if (!msgsent) {
				msg = handler.obtainMessage(CLOSE_PBAR);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the total bytes under dir and appends one DirObj per file reached, keyed by absolute
	 * path; a directory that cannot be listed adds nothing.
	 */
	long getDirSize(File dir, ArrayList<DirObj> thFileList) {
		long size = 0;
		try {
			if (dir.isFile()) {
				size = dir.length();
				DirObj dobj = new DirObj(dir.getAbsolutePath(), size);
				thFileList.add(dobj);
			} else if (dir.isDirectory()) {
				File[] subFiles = dir.listFiles();

				if(subFiles != null) {
					for (File file : subFiles) {
						if (file.isFile()) {
							long filesize = file.length();
							size += filesize;
							DirObj dobj = new DirObj(file
									.getAbsolutePath(), filesize);
							thFileList.add(dobj);
						} else {
							// Anything that is not a plain file is handed back to this method,
							// which adds nothing unless it is a directory.
							size += getDirSize(file, thFileList);
						}
					}
				}
			}
		} catch (OutOfMemoryError e) {
			Message msg = handler.obtainMessage(
					CLOSE_ACTIVITY, "Out of memory error. Error: "
							+ e.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		} catch (StackOverflowError e) {
			Message msg = handler.obtainMessage(
					CLOSE_ACTIVITY, "Stack Overflow error. Error: "
							+ e.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		}

		return size;
	}
	
	/**
	 * Takes newline-separated paths, deletes each in turn, then closes the activity with
	 * RESULT_OK.
	 */
	public void deleteObj(String filelst) {
		String[] fileList = filelst.split("\n");
		if(fileList != null){
			for(String filestr : fileList) {
				deleteObj2(filestr);				
			}
		}
		
		handler.sendEmptyMessage(CLOSE_ACTIVITY);
	}
	
	public void deleteObj2(final String obj2delete) {
		File tmpFile = new File(obj2delete);
		final boolean isFile = tmpFile.isFile();
		// The dialog is posted to the UI thread while deletion continues at once on the calling
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog of the path before is closed as this one takes its place.
				if(MyDialog != null) MyDialog.dismiss();
				if(isFile){
					MyDialog = ProgressDialog.show(context, " ",
							" Deleting file " + obj2delete + ". Please wait ... ", true);
				} else {
					MyDialog = ProgressDialog.show(context, " ",
							" Deleting folder " + obj2delete + ". Please wait ... ", true);
				}
			}
	    });
		deleteObj_int(obj2delete);
	}

	/**
	 * Deletes a file, or a folder depth first, sending one toast per file removed or failed.
	 */
	public void deleteObj_int(String obj2delete) {

		File fileobj = new File(obj2delete);
		if (fileobj.exists()) {
			if (fileobj.isFile()) {
				if(fileobj.delete()){
					Message msg = handler.obtainMessage(
							CLOSE_ACTIVITY, fileobj.getName()
									+ " deleted.");
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(
							CLOSE_ACTIVITY, "Failed to delete file "
									+ fileobj.getName());
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
				}
				return;
			} else if (fileobj.isDirectory()) {
				File[] filelist = fileobj.listFiles();
				if(filelist != null){
					for (File file : filelist) {
						if(file != null){
							if (file.isFile()) {
								if(file.delete()){
									Message msg = handler.obtainMessage(
											CLOSE_ACTIVITY, file.getName()
													+ " deleted.");
									msg.what = TOAST_MSG;
									handler.sendMessage(msg);
								} else {
									Message msg = handler.obtainMessage(
											CLOSE_ACTIVITY, "Failed to delete file "
													+ file.getName());
									msg.what = TOAST_MSG;
									handler.sendMessage(msg);
									// One failed file stops the scan of this folder, and the
									// folder delete below then fails because it is not empty.
									break;
								}
							} else {
								deleteObj_int(file.getAbsolutePath());
							}
						}
						
						// Stops early if the folder itself vanished while its children were
						// processed.
						if (!fileobj.exists())
							return;
					}
				}
	
				if (fileobj.exists()) {
					if(fileobj.delete()){
						Message msg = handler.obtainMessage(
								CLOSE_ACTIVITY, obj2delete
										+ " deleted.");
						msg.what = TOAST_MSG;
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage(
								CLOSE_ACTIVITY, "Failed to delete "
										+ obj2delete);
						msg.what = TOAST_MSG;
						handler.sendMessage(msg);
						
						// A folder that could not be removed closes the activity with RESULT_OK.
						handler.sendEmptyMessage(CLOSE_ACTIVITY);
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (MyDialog != null) {
			try {
				MyDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
	
	private void selectFiles(ArrayList<File> files2upload){
		// Only rows whose value is true are taken, since unchecked rows may also be in the array.
		SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
		// No selection data closes the activity with RESULT_CANCELED.
		if(checkedItems == null){
			Toast.makeText(this, "Files not selected for upload!", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		} else {
			int checkedItemsCount = checkedItems.size();
    		StringBuffer sb = new StringBuffer(512);
    		for (int i=0; i<checkedItemsCount; i++) {
    			int position = checkedItems.keyAt(i);
                boolean isChecked = checkedItems.valueAt(i);
                
            	if(isChecked){
            		// Positions index fileList directly, which holds as long as the adapter shows
            		// fileList unfiltered.
            		final DirObj dirobj = fileList.get(position);
            		files2upload.add(new File(dirobj.name));
            		sb.append(dirobj.name);
            		sb.append("\n");
            	}
    		}
		}
	}
	
	/**
	 * Shows the report dialog, builds the report off the UI thread, and dismisses the dialog when
	 * done; the Long result is always 0.
	 */
	private class RefreshFileList extends AsyncTask<Void, Integer, Long> {
		@Override
		protected Long doInBackground(Void... urls) {
			long ret = 0;
			
			getFileReport();
			
			return ret;
		}

		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(context,
					"File Report", "Generating report. Please wait ... ", true);
		}

		@Override
		protected void onPostExecute(Long result) {
			if (MyDialog != null){
		    	try {
		    		MyDialog.dismiss();
		        } catch(Exception e) {}
		    }
		}
	}
	
	private class zipTask extends AsyncTask<Void, Integer, Long> {
    	String mZipFile = null;
    	ArrayList<File> mfiles2upload = null;
    	
    	public zipTask(String zipFile, ArrayList<File> files2upload) {
			this.mZipFile = zipFile;
			this.mfiles2upload = files2upload;
		}
    	
		@Override
		protected Long doInBackground(Void... urls) {
			long ret = 0;
			
			// Any nonzero result from zipIt becomes 1, which onPostExecute treats as failure.
			int zipRet = DirObj.zipIt(mActivity, mZipFile, mfiles2upload);
			if(zipRet != 0){
				ret = 1;
			}
			
			return ret;
		}

		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(context,
					" ", "Compressing files. Please wait ... ", true);
		}

		@Override
		protected void onPostExecute(Long result) {
			if (MyDialog != null){
		    	try {
		    		MyDialog.dismiss();
		        } catch(Exception e) {}
		    }
			
			// On success the zip alone is uploaded, with the flag set to true, unlike the plain
			// upload path.
			if(result == 0){
				File[] files = { new File(mZipFile) };
				SkyDriveUpload upload = new SkyDriveUpload(context, client, PHOTO_DIR, files, true);
				upload.AsyncTaskActivity(mActivity); 
				task = upload;
				task.execute();
			} else {
				Toast.makeText(getApplicationContext(), "Failed to compress files. Upload cancelled!!", Toast.LENGTH_LONG).show();
			}
		}
	}
    
    private class myArrayAdapter<T> extends ArrayAdapter<T> {
		int resource;
		
		public myArrayAdapter(Context context, int _resource, List<T> items) {
			super(context, _resource, items);
			resource = _resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView;
			if (convertView == null) { // not recycled, inflate a new row
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				newView = inflater.inflate(resource, null);
			} else {
				newView = convertView;
			}
			final TextView dirnameView = (TextView)newView.findViewById(R.id.dirname);
			final TextView dirsizeView = (TextView)newView.findViewById(R.id.dirsize);
			CheckBox box = (CheckBox)newView.findViewById(R.id.itemCheckBox);
			
			// Rows are recycled, so icons from the previous item are cleared first, or a file row
			// could keep a folder icon.
			dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

			DirObj dirobj = (DirObj) getItem(position);
			dirnameView.setText(dirobj.name);
			
			if (dirobj.isDir) {
				if (folder_img != null) {
					dirsizeView.setText("");
					dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img, null, null, null);
				} else {
					dirsizeView.setText("<DIR>");
				}
			} else {
				Drawable icon;
				// An icon set on the entry wins over the name-based one.
				if(dirobj.icon != null){
					icon = dirobj.icon;
				} else {
					icon = getIcon4file(dirobj.name);
				}
				if(icon != null){
					dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
				} 
				    
				double sizeinKB = dirobj.size;
				String size_str = fixFileSize(sizeinKB);

				dirsizeView.setText(size_str);
			}
			return newView;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		/**
		 * Value is a byte count despite the name; each step divides by 1024, e.g. 1536 gives 1.5
		 * then "1.5KB", and 500 gives "500.0B".
		 */
		String fixFileSize(double sizeinKB){
			String sizestr;
			if(sizeinKB >= (1024 * 1024 * 1024)){
				sizeinKB = sizeinKB / (1024 * 1024 * 1024);
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "GB";
			} else if (sizeinKB >= (1024 * 1024)){
				sizeinKB = sizeinKB / (1024 * 1024);
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "MB";
			} else if (sizeinKB >= 1024){
				sizeinKB = sizeinKB / (1024);
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "KB";
			} else {
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "B";
			}
			return sizestr;
		}
		
		/**
		 * Formats with '.' forced as separator so Double.valueOf can parse the text in any locale,
		 * e.g. 1.4567 becomes "1.46" then 1.46; if parsing fails the value is returned unrounded.
		 */
		double roundTwoDecimals(double d) {
	    	DecimalFormatSymbols symbols=new DecimalFormatSymbols(); 
	    	symbols.setDecimalSeparator('.'); 
	    	DecimalFormat twoDForm = new DecimalFormat("#.##", symbols);
	    	try {
				d = Double.valueOf(twoDForm.format(d));
	    	} catch(Exception e){}
	    	return d;
		}
	}
}
