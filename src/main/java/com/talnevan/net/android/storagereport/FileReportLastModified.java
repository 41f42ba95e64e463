/*
 * Lists every regular file on external storage with its size and last-modified time, sorted
 * newest-first or oldest-first, and shows the storage's total and free space. onCreate builds the
 * list, adapter and icons, then starts a background thread running getFileReport. That thread
 * walks the tree through getDirSize into a private list, sorts it by sortedBy and posts each entry
 * to handler, which appends it to fileList on the main thread. The Reverse button flips sortedBy
 * and starts a fresh scan, and feedThread marks which scan may still post rows. Tapping a row
 * opens ObjectAction, whose result deletes, renames or opens the file.
 */
package com.talnevan.net.android.storagereport;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileReportLastModified
extends BaseFragmentActivity
implements View.OnClickListener
{

	Button close;
	Button reverse;
	Button dropbox;
	Button gdrive;
	Button sdrive;
	Button box;
	ListView dirListView;
	ProgressBar pbar;
	ProgressBar pbarh;
	TextView spaceView;
	TextView dirTxtView;
	myArrayAdapter<DirObj> fileAdapter;
	ArrayList<DirObj> fileList;
	/**
	 * MOST_RECENT and LEAST_RECENT are the two values of sortedBy, which the sort comparator reads
	 * on the scan thread.
	 */
	static final int MOST_RECENT=1;
	static final int LEAST_RECENT=2;
	/**
	 * Message code posted when a scan found no files: it hides the spinner without adding a row,
	 * unlike row messages, which use code 1.
	 */
	static final int CLOSE_PBAR=20;
	public int sortedBy=MOST_RECENT;
	public boolean fromReverseSortButton=false;
	// The scan thread last started; a scan that a later one replaced posts no more rows.
	volatile Thread feedThread;
	/**
	 * Filled once by loadIcons; getIcon4file hands out one of these per row.
	 */
	Drawable android_img, folder_img, text_img, audio_img, image_img, html_img, pdf_img, swf_img, zip_img;
	Drawable tar_img, xml_img, database_img, encrypt_img, xls_img; 
	private ListView mListView;
	
	private ActionMode mode;
	private MenuInflater inflater;
	
	/**
	 * Created in a field initializer while the activity is constructed, so messages are handled on
	 * the main thread. That makes it the only writer of fileList while a scan runs. Every message
	 * hides the loading text and spinner; any message other than CLOSE_PBAR carries one DirObj.
	 * Rows come in already sorted, so appending keeps the list in order.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			dirTxtView.setVisibility(TextView.GONE);
			pbar.setVisibility(ProgressBar.GONE);

			if(msg.what != CLOSE_PBAR)
				fileList.add((DirObj)msg.obj);
			fileAdapter.notifyDataSetChanged();
		}
	};

	protected ListView getListView() {
        // Looked up lazily and cached, so the layout must hold a ListView with the id
        // android.R.id.list.
        if (mListView == null) {
            mListView = (ListView) findViewById(android.R.id.list);
        }
        return mListView;
    }
	protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

	protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        // Unwraps the adapter when the list has headers or footers, so callers get back the
        // adapter they passed to setListAdapter.
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }
	 protected void onListItemClick(ListView l, View v, int position, long id) {
	        // Forwards to the listener installed in onCreate.
	        getListView().getOnItemClickListener().onItemClick(l, v, position, id);
	    }
	
	 /**
	  * Matches on the tail of the whole string it is given, which is a full path in getView, not a
	  * parsed extension. Image suffixes are checked in both cases, most others only in lowercase,
	  * and ".tar" and ".enc" need the dot. For example "/sdcard/Photo.PNG" gives image_img, while
	  * "notes.TXT" falls through to text_img. Since every unmatched name gets text_img, the result
	  * is null only before loadIcons has run.
	  */
	 Drawable getIcon4file(String fileExtention){
		 
		 Drawable image=null;
		 
		 /*
		  * Check for the extention and assign icon accordingly
		  */
		 if(fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") || fileExtention.endsWith("GIF") || fileExtention.endsWith("gif") || fileExtention.endsWith("PNG") || fileExtention.endsWith("png") || fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")) {
			 image = image_img;
		 }else if(fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") || fileExtention.endsWith("m4a") || fileExtention.endsWith("mp3") || fileExtention.endsWith("mid") || fileExtention.endsWith("xmf") || fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl") || fileExtention.endsWith("rtx") || fileExtention.endsWith("ota") || fileExtention.endsWith("imy") || fileExtention.endsWith("ogg") || fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")) {
			 image = audio_img;
		 }else if(fileExtention.endsWith("zip")) {
			 image = zip_img;
		 }else if(fileExtention.endsWith("htm") || fileExtention.endsWith("html")) {
			 image = html_img;
		 }else if(fileExtention.endsWith("xml")) {
			 image = xml_img;
		 }else if(fileExtention.endsWith("pdf")) {
			 image = pdf_img;
		 }else if(fileExtention.endsWith("swf")) {
			 image = swf_img;
		 }else if(fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE")) {
			 image = database_img;
		 }else if(fileExtention.endsWith(".tar")) {
			 image = tar_img;
		 }else if(fileExtention.endsWith(".enc")) {
			 image = encrypt_img;
		 }else if(fileExtention.endsWith("xls") || fileExtention.endsWith("xll") || fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw")) {
			 image = xls_img;
		 }else {
			 image = text_img;
		 }
		 
		return image;
	 }
	 
	 /*
	  * Load icons that will be used in this activity
	  */
	 public void loadIcons(){
		 // Called in onCreate before the scan thread starts, so the icons are in place before the
		 // first row is drawn.
		 Resources r = this.getResources();
		 android_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.android32x32);
		 folder_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.folder32x32);
		 text_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.file32x32);
		 audio_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.audio32x32);
		 image_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.image32x32);
		 html_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.html32x32);
		 pdf_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.pdf32x32);
		 swf_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.swf32x32l);
		 zip_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.zip32x32);
		 tar_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.tar32x32);
		 xml_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.xml32x32);
		 database_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.database32x32);
		 encrypt_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.encrypt32x32);
		 xls_img = r.getDrawable(com.talnevan.net.android.storagereport.R.drawable.xls32x32);
	 }
	 
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);
		
		inflater = getMenuInflater();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.reports_filemodtime));
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFF663300));
		actionBar.show();
		
		setContentView(R.layout.filelistlastmodified);

		dirTxtView =(TextView) findViewById(R.id.fileLastModified_txt);
		/*
		 * Buttons: Close, Reverse; the cloud buttons are hidden
		 */
		close = (Button) findViewById(R.id.close);
		reverse = (Button) findViewById(R.id.reverse);
		dropbox = (Button) findViewById(R.id.dropbox);
		dropbox.setVisibility(View.GONE);
		gdrive = (Button) findViewById(R.id.gdrive);
		gdrive.setVisibility(View.GONE);
		sdrive = (Button) findViewById(R.id.sdrive);
		sdrive.setVisibility(View.GONE);
		box = (Button) findViewById(R.id.boxnet);
		box.setVisibility(View.GONE);

		pbar = (ProgressBar) findViewById(R.id.progressbar_fileLastModified);
		spaceView = (TextView)findViewById(R.id.filelistLastModified_space_stats);
		pbarh = (ProgressBar) findViewById(R.id.filelistLastModified_progressbar_Horizontal);

		
		showAd();
		
		close.setOnClickListener(this);
		reverse.setOnClickListener(this);
		
		
		// fileList backs the adapter and is changed only on the main thread; the scan builds its
		// own list and hands entries over one message at a time.
		fileList = new ArrayList<DirObj>();
		fileAdapter = new myArrayAdapter<DirObj>(this,R.layout.objlastmodified,fileList);
		setListAdapter(fileAdapter);
		loadIcons();
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				myonListItemClick(position,id);
			}
		});
		// feedThread is assigned before start, so the new thread already sees itself as current
		// when it checks in getFileReport.
		feedThread = new Thread (new Runnable() {
			public void run() {
				getFileReport();
			}
		});
		feedThread.start();
	
	}
	
	
	public void myonListItemClick(int position, long id){
		// The row's name is a full path from getDirSize. Request code 1 and the row position
		// travel to ObjectAction, and onActivityResult relies on both coming back.
		DirObj dirobj =  fileAdapter.getItem(position);
		String dirname = dirobj.name;
		Intent intent = new Intent(this, ObjectAction.class);
		intent.putExtra("ObjName", dirname);
		intent.putExtra("POSITION", position);
		startActivityForResult(intent,1);
		
		

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from ObjectAction are handled; any other result is ignored.
		if(resultCode == RESULT_OK && requestCode == 1){
			Boolean imageViewer = data.getBooleanExtra("IMAGE_VIEWER", false);
			Boolean webViewer = data.getBooleanExtra("WEB_VIEWER", false);
			Boolean mediaViewer = data.getBooleanExtra("MEDIA_VIEWER",false);
			int position  = data.getIntExtra("POSITION", -1);
			String delFile = data.getStringExtra("DELETE");
			// The bounds check turns away the default -1 and any position past the end of the
			// list. While a scan runs, rows are only appended, so earlier positions still point at
			// the same rows.
			if(position >= 0 && delFile != null && delFile.equalsIgnoreCase("true") && fileList.size() > position){
				fileList.remove(position);
				fileAdapter.notifyDataSetChanged();
			}else if(fileList.size() > position && position >= 0){
				String renFile = data.getStringExtra("RENAME");
				if(renFile != null && renFile.equalsIgnoreCase("true")){
					String newName = data.getStringExtra("RENAME_FILE");
					DirObj dobj = fileList.get(position);
					if(dobj != null){
						// Only the shown name changes; the row keeps its old size and time, and
						// its place in the sort is not redone.
						dobj.name = newName;
						fileAdapter.notifyDataSetChanged();
					}
				}else if(imageViewer){
					String fileObj2View = data.getStringExtra("ViewerObj");

					Intent intent = new Intent(Intent.ACTION_VIEW);
					File fileToshow = new File(fileObj2View);
					// The MIME type comes from the file name, and a missing handler app makes
					// startActivity throw, which the catch turns into a toast.
					intent.setDataAndType(Uri.fromFile(fileToshow),DirObj.getMimeType(fileToshow.getName()));
					try{
						startActivity(intent);

					}catch(Exception e){
						Toast.makeText(this, "Cannot find app to view "+fileObj2View, Toast.LENGTH_LONG).show();
					}

				}else if(mediaViewer){
					String fileObj2View = data.getStringExtra("ViewerObj");

					Intent intent = new Intent(Intent.ACTION_VIEW);
					File fileToshow = new File(fileObj2View);
					intent.setDataAndType(Uri.fromFile(fileToshow),DirObj.getMimeType(fileToshow.getName()));
					try{
						startActivity(intent);

					}catch(Exception e){
						Toast.makeText(this, "Cannot find app to view "+fileObj2View, Toast.LENGTH_LONG).show();
					}

				}else if(webViewer){
					String fileObj2View = data.getStringExtra("ViewerObj");
					// Web files open in the app's own StorageWebKit activity instead of an outside
					// viewer.
					Intent intent = new Intent(this, StorageWebKit.class);
					intent.putExtra("ObjName", fileObj2View );
					startActivity(intent);
				}
			}
		}
	}

	
	@Override
	protected void onStart()
	{

		super.onStart();
		/*
		 * SD information
		 */
		boolean mExternalStorageWriteable = false;
		boolean mExternalStorageAvailable = false;
		// Runs on every start, so the space figures are refreshed when the user comes back from
		// another screen.
		String state = Environment.getExternalStorageState();
		File sdpath = Environment.getExternalStorageDirectory(); 

		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}	


		if(!mExternalStorageAvailable)
			Toast.makeText(getApplicationContext(),"WARNING: External storage media not mounted!!",Toast.LENGTH_LONG).show();
		else if(!mExternalStorageWriteable)
			Toast.makeText(getApplicationContext(),"WARNING: External storage media is not mounted in writable mode!!",Toast.LENGTH_LONG).show(); 
		else{

			StatFs stat = new StatFs(sdpath.getAbsolutePath());
			// Block count and block size are multiplied as doubles so a large volume cannot
			// overflow the product. For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000
			// bytes, which over 1,073,741,824 gives about 3.8147 GB.
			double total_sdcard_size = (double)stat.getBlockCount() * (double)stat.getBlockSize();
			double free_sdcard_size = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
			double GB = 1024*1024*1024;
			total_sdcard_size /= GB;
			free_sdcard_size /= GB;
			// Multiplying by 100, taking the floor and dividing truncates to two decimals rather
			// than rounding, so 3.8147 shows as 3.81.
			total_sdcard_size = Math.floor(total_sdcard_size * 100 ) / 100;
			free_sdcard_size = Math.floor(free_sdcard_size * 100 ) / 100;
			double used_sdcard_size = total_sdcard_size - free_sdcard_size;
			// Worked on the truncated values: a total of 3.81 and free space of 1.20 give 2.61
			// used, 68.5 percent, cast down to 68. A zero total gives NaN, which the int cast
			// turns into 0.
			int used_percent = (int)((used_sdcard_size/total_sdcard_size) * 100);
			pbarh.setProgress(used_percent);
			String tsdcard_str = Double.toString(total_sdcard_size) + "GB";
			String fsdcard_str = Double.toString(free_sdcard_size) + "GB";
			String sdcard_str = "SD CARD Storage: Total ="+tsdcard_str+" Free ="+fsdcard_str;
			spaceView.setText(sdcard_str);
		}

	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) 
	{
		if(v == close){
			
			finish();
			
		}else if(v == reverse){
			// The comparator reads sortedBy when the new scan sorts, so it has to be flipped
			// before that thread starts.
			if(sortedBy == MOST_RECENT)
				sortedBy = LEAST_RECENT;
			else
				sortedBy = MOST_RECENT;
			fromReverseSortButton = true;
			// The list is emptied before the new scan so its messages do not append to the old
			// rows; rows still queued from an earlier scan are dropped as well.
			// A scan still between its check and its send finishes the send before this.
			synchronized (handler) { feedThread = null; }
			fileList.clear();
			// Only row messages use code 1, so a pending CLOSE_PBAR is left queued, and it adds no
			// row.
			handler.removeMessages(1);
			fileAdapter.notifyDataSetChanged();
			// Like in onCreate, the field is set before start so the new scan passes its own
			// identity check.
			feedThread = new Thread (new Runnable() {
				public void run() {
					getFileReport();
				}
			});
			feedThread.start();

		}

	}

	public void getFileReport()
	{
		try{
			// A private list, so the walk and the sort never touch the list the adapter is
			// showing.
			ArrayList <DirObj>thFileList = new ArrayList<DirObj>();
			try
			{
				/*
				 * Get the path to SDcard
				 */
				File sdpath = Environment.getExternalStorageDirectory();
				/*
				 * Walk the SD card and collect every file
				 */

				getDirSize(sdpath,thFileList);
				/*
				 * Sort by last modified time in the selected order
				 */
				Collections.sort(thFileList,new Comparator(){
					// Values are compared rather than subtracted, so long timestamps cannot
					// overflow an int result. Under MOST_RECENT, a newer o2 returns 1, so for
					// times 100 and 200 the entry at 200 comes first; LEAST_RECENT reverses each
					// sign.
					public int compare(Object o1,Object o2){
						if(sortedBy == MOST_RECENT){
							if(((DirObj)o2).lastModified > ((DirObj)o1).lastModified)
								return 1;
							else if(((DirObj)o2).lastModified < ((DirObj)o1).lastModified)
								return -1;
							else
								return 0;
						}else{
							if(((DirObj)o2).lastModified > ((DirObj)o1).lastModified)
								return -1;
							else if(((DirObj)o2).lastModified < ((DirObj)o1).lastModified)
								return 1;
							else
								return 0;
						}
					}
				});
				boolean msgsent = false;
				for(DirObj tmpobj:thFileList){
					// Code 1 marks a row, which is what onClick's removeMessages(1) clears.
					Message msg = handler.obtainMessage(1, tmpobj);
					synchronized (handler) {
						// Checking and sending under the same lock as onClick means that, once a
						// scan is replaced, it posts nothing more and ends quietly.
						if(Thread.currentThread() != feedThread) return;
						handler.sendMessage(msg);
					}


					msgsent = true;

				}
				// With no files found, nothing has hidden the spinner yet, so CLOSE_PBAR is sent
				// for that.
				if(!msgsent){
					Message msg = handler.obtainMessage(CLOSE_PBAR);
					handler.sendMessage(msg);
				}
			}catch(Exception e){
				// An exception ends the scan here, and nothing further is posted for it.
				e.printStackTrace();
			}


		}
		catch(Throwable e){
			throw e;
		}

	}

	/*
	 * Get the size of each directory
	 */
	long getDirSize(File dir,ArrayList<DirObj> thFileList){
		// Recurses depth-first and adds one DirObj per regular file, with its absolute path,
		// length and modified time. It returns the total length below dir: a folder holding a.txt
		// of 10 bytes and sub/b.txt of 5 bytes returns 15 and adds two entries.
		long size = 0;

		try {
			if (dir.isFile()) {
				size = dir.length();
				long dirModified = dir.lastModified();
				DirObj dobj = new DirObj(dir.getAbsolutePath(),size,dirModified);
				thFileList.add(dobj);

			} else if (dir.isDirectory()) {
				File[] subFiles = dir.listFiles();
				// listFiles gives null for an unreadable folder, which then counts as empty.
				if(subFiles != null){
					for (File file : subFiles) {
						// Files are recorded here directly; anything else goes through the
						// recursive call, where an entry that is neither file nor directory adds
						// 0.
						if (file.isFile()) {
							long filesize = file.length();
							long dirModified = file.lastModified();
							size += filesize;
							DirObj dobj = new DirObj(file.getAbsolutePath(),filesize,dirModified);
							thFileList.add(dobj);
						} else
							size += getDirSize(file,thFileList);
					}
				}
			}
		}catch(OutOfMemoryError e){
			// Keep what was collected so far

		}catch(StackOverflowError e){
			// Directory tree too deep; keep what was collected so far
		}
		return size;
	}




	/**
	 * Binds each DirObj to a row inflated from the layout passed to the constructor, shows its
	 * name, icon, size and date, and applies the shared font settings.
	 */
	private class myArrayAdapter<T> extends ArrayAdapter<T>
	{

		/**
		 * Layout id used to inflate rows that have no recycled view.
		 */
		int resource;

		public myArrayAdapter(Context context, int _resource, ArrayList<T> items) {
			super(context, _resource, items);
			resource = _resource;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout newView;
			// A single Date per call, set to the row's timestamp further down.
			Date t = new Date();

			// Inflate a new view if necessary.
			if (convertView == null) {
				newView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(inflater);

				// With attachToRoot set to true, the row layout is added as a child of newView.
				// Every row this adapter builds is therefore a LinearLayout, which is why the cast
				// of recycled views holds.
				vi.inflate(resource, newView,true);
			}
			else {
				newView = (LinearLayout) convertView;
			}

			/* Fetch a data object for this position */
			TextView objnameView =(TextView) newView.findViewById(R.id.objname);
			TextView objsizeView =(TextView) newView.findViewById(R.id.objsize);
			TextView objLastModifiefView =(TextView) newView.findViewById(R.id.objlastmodified);
			DirObj dirobj = (DirObj)getItem(position);
			/* Set value for the name attribute of the data object */
			objnameView.setText("File Name: "+ dirobj.name);
			// Given the full path, the icon choice is driven by the path's final characters.
			Drawable icon = getIcon4file(dirobj.name);
			if(icon != null){
				objnameView.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
			}
			String size_str;
			// The value passed on is whatever DirObj holds as its size; fixFileSize picks the
			// unit.
			double sizeinKB = dirobj.size;
			size_str = fixFileSize(sizeinKB);
			objsizeView.setText("File Size: "+size_str );
			t.setTime(dirobj.lastModified);
			// Date.toString prints the time in the device's default time zone.
			objLastModifiefView.setText("Last Modified: "+t.toString());
			// Styling is reapplied on every bind, so recycled rows always take the current
			// MyConstants values.
			objnameView.setTextSize(MyConstants.fontSize);
			objnameView.setTextColor(MyConstants.fontColor);
			objnameView.setTypeface(MyConstants.fontFamily);
			objsizeView.setTextSize(MyConstants.fontSize);
			objsizeView.setTextColor(MyConstants.fontColor);
			objsizeView.setTypeface(MyConstants.fontFamily);
			objLastModifiefView.setTextSize(MyConstants.fontSize);
			objLastModifiefView.setTextColor(MyConstants.fontColor);
			objLastModifiefView.setTypeface(MyConstants.fontFamily);
			return newView;
		}

		/**
		 * Picks the largest unit whose 1024-based threshold the value reaches. For example,
		 * 1,572,864 reaches 1,048,576, is divided by it to 1.5 and shows as "1.5MB", while 500
		 * stays as "500.0B".
		 */
		String fixFileSize(double sizeinKB){
			String sizestr="";
			double sizeinMB=0;
			double sizeinGB=0;

			if(sizeinKB >= 1024 * 1024 * 1024){
				sizeinGB = sizeinKB/(1024*1024*1024);
				sizestr = String.valueOf(roundTwoDecimals(sizeinGB))+"GB";
			}else if(sizeinKB >= 1024 * 1024){
				sizeinMB = sizeinKB/(1024*1024);
				sizestr = String.valueOf(roundTwoDecimals(sizeinMB))+"MB";
			}else if(sizeinKB >= 1024){
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB/1024))+"KB";
			}else{
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB))+"B";
			}

			return(sizestr);

		}

		 /**
		  * Formats with "#.##" and parses the text back, giving at most two decimals under
		  * DecimalFormat's default half-even rounding, so 3.14159 becomes 3.14. The separator is
		  * forced to '.' so that Double.valueOf can parse the text in any locale; if parsing still
		  * fails, the unrounded value is kept.
		  */
		 double roundTwoDecimals(double d) {
				
				DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				symbols.setDecimalSeparator('.');
				DecimalFormat twoDForm = new DecimalFormat("#.##",symbols);
		    	try{
		    		d = Double.valueOf(twoDForm.format(d));
		    	}catch(Exception e){
		    		// Keep the unrounded value
		    	}
		        return d;
		    }



	}



}
