/*
 * Lists every file under external storage whose name matches the chosen FileType ("MEDIA" or
 * "IMAGES"), newest or oldest first. A background thread walks the storage tree into a private
 * list, sorts it, decodes small thumbnails for some image files, and posts each entry to a
 * main-thread Handler, which appends it to the list the adapter shows. Only the thread stored in
 * feedThread may post rows, so a rescan started by the reverse button silences the scan it
 * replaces. A tapped row either returns its path to the caller (ringtone mode) or opens
 * ObjectAction, whose delete, rename or view result is applied in onActivityResult.
 */
package com.talnevan.net.android.storagereport;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class FileReportByFilter extends BaseFragmentActivity implements View.OnClickListener {
	
	/**
	 * Backing list of the adapter, changed only on the main thread: by the handler, by the reverse
	 * button and by delete or rename results; each change is followed by notifyDataSetChanged.
	 */
	ArrayList<DirObj> fileList;
	/**
	 * Wraps fileList itself, so adding to or removing from fileList changes the visible rows.
	 */
	myArrayAdapter<DirObj> aa;
	TextView dirTxtView,	spaceView;
	Button reverse, close, dropbox, box, gdrive, sdrive;
    ProgressBar pbar, pbarh;
    private MenuInflater inflater;
    public java.lang.String FORRINGTONE, FileType;
	/**
	 * Flipped by the reverse button; getFileReport copies it once at the start of each scan.
	 */
	public int sortedBy = MOST_RECENT;
	public boolean fromReverseSortButton = false;
	// The scan thread last started; a scan that a later one replaced posts no more rows.
	volatile Thread feedThread;
	
	static final int MOST_RECENT = 1;
	static final int LEAST_RECENT = 2;
	
	static final int CLOSE_PBAR = 20;
	static final int TOAST_MSG = 30;
	/**
	 * Thumbnail decodes in the current report; reset by getFileReport and counted up in
	 * decodeFile.
	 */
	public int decodeCount = 0;
	
 	private ActionMode mode;

    Drawable image_img, audio_img, text_img, html_img, zip_img, xml_img, pdf_img, database_img, xls_img;
    Drawable folder_img, tar_img, swf_img, encrypt_img, android_img;

    private ListView mListView;
	/**
	 * Looks the list view up once and caches it; valid only after setContentView has run in
	 * onCreate.
	 */
	protected ListView getListView() {
		if (mListView == null) {
			mListView = (ListView) findViewById(android.R.id.list);
		}
		return mListView;
	}

	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	/**
	 * Returns the plain adapter even if the list view wrapped it with header or footer views.
	 */
	protected ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		} else {
			return adapter;
		}
	}

	// Override this method in derived class as needed
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		getListView().getOnItemClickListener().onItemClick(lv, v, position, id);
	}
	
	/**
	 * Picks a row icon from the end of the path, checked in order, so the first group that matches
	 * wins; for example "song.mp3" gets audio_img, while a name matching no group gets text_img.
	 * Most tests have no dot, so any name ending in those letters matches, but ".tar" and ".enc"
	 * need the dot. Returns null for every group if loadIcons has not run yet.
	 */
	Drawable getIcon4file(java.lang.String fileExtention) {
		Drawable image;
		if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG")
				|| fileExtention.endsWith("GIF")
				|| fileExtention.endsWith("gif")
				|| fileExtention.endsWith("PNG")
				|| fileExtention.endsWith("png")
				|| fileExtention.endsWith("BMP")
				|| fileExtention.endsWith("bmp"))
			image = image_img;
		else
		if( fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") || fileExtention.endsWith("m4a") || 
				fileExtention.endsWith("mp3") || fileExtention.endsWith("mid") || fileExtention.endsWith("xmf") ||
				fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl")|| fileExtention.endsWith("rtx") ||
				fileExtention.endsWith("ota")|| fileExtention.endsWith("imy") ||
				fileExtention.endsWith("ogg")|| fileExtention.endsWith("wav") ||fileExtention.endsWith("m4a") )
			image = audio_img;
		else
			if( fileExtention.endsWith("zip"))
				image = zip_img;
		else  
			if( fileExtention.endsWith("htm") || fileExtention.endsWith("html"))
				image = html_img;
			else
		if( fileExtention.endsWith("xml"))
			image = xml_img;
		else
		if( fileExtention.endsWith("pdf"))
			image = pdf_img;
		else
			if( fileExtention.endsWith("swf"))
				image = swf_img;
			else
				if( fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE"))
					image = database_img;
				else
					if( fileExtention.endsWith(".tar"))
						image = tar_img;
					else
						if( fileExtention.endsWith(".enc"))
							image = encrypt_img;
						else
							if( fileExtention.endsWith("xls") ||
									fileExtention.endsWith("xll") || fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw") )
								image = xls_img;
			else
				image = text_img;
		// GIF files reach this method with no thumbnail, because isImageFile skips them, so they
		// show image_img.
		return image;		
	}	

	/**
	 * Must run before any row is drawn: getIcon4file reads these fields, and onCreate calls this
	 * before the scan thread starts.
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
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filelistlastmodified);

        // FileType decides what acceptFile lets through; FORRINGTONE "YES" switches the screen
        // into picker mode.
        Bundle extras = getIntent().getExtras();  
        FileType = extras.getString("FileType");
        FORRINGTONE = extras.getString("FORRINGTONE");
        
        dirTxtView = (TextView)findViewById(R.id.fileLastModified_txt);
        close = (Button)findViewById(R.id.close);
        reverse = (Button)findViewById(R.id.reverse);
        dropbox = (Button)findViewById(R.id.dropbox);
        dropbox.setOnClickListener(this);
        gdrive = (Button)findViewById(R.id.gdrive);
        gdrive.setOnClickListener(this);
        sdrive = (Button)findViewById(R.id.sdrive);
        sdrive.setOnClickListener(this);
        box = (Button)findViewById(R.id.boxnet);
        box.setOnClickListener(this);
        
        // Below API level 8 the Google Drive and SkyDrive buttons are hidden.
        if(android.os.Build.VERSION.SDK_INT < 8){
        	gdrive.setVisibility(View.GONE);
            sdrive.setVisibility(View.GONE);
        }
         pbar = (ProgressBar)findViewById(R.id.progressbar_fileLastModified);
         spaceView = (TextView)findViewById(R.id.filelistLastModified_space_stats);
         pbarh = (ProgressBar)findViewById(R.id.filelistLastModified_progressbar_Horizontal);
         showAd();
        close.setOnClickListener(this);
        // In ringtone mode the reverse and cloud buttons are hidden, and reverse gets no click
        // listener, so only the close button and row taps remain.
        if( (FORRINGTONE != null) && (FORRINGTONE.equals("YES"))){
            reverse.setVisibility(View.GONE);
            gdrive.setVisibility(View.GONE);
            sdrive.setVisibility(View.GONE);
            dropbox.setVisibility(View.GONE);
            box.setVisibility(View.GONE);
        	Toast.makeText(getApplicationContext(), "Select media file for Ringtone!", Toast.LENGTH_LONG ).show();
        }
        else reverse.setOnClickListener(this);     	       
        
        // The adapter and the icons are set up before the scan thread starts, because the handler
        // writes to fileList and aa as soon as rows arrive.
        fileList = new ArrayList<DirObj>();
		aa = new myArrayAdapter<DirObj>(this, R.layout.objlastmodified, fileList);
		setListAdapter(aa);
		loadIcons();
		
		// Row taps go to myonListItemClick with the row's index in fileList.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				myonListItemClick(position, id);
			}
		});
	        
        // The first scan runs off the main thread; its identity is kept so a later rescan can
        // retire it.
        feedThread = new Thread(new Runnable() {
			@Override
			public void run() {
				getFileReport();
			}
		});       
        feedThread.start();
        
    }

	/**
	 * The row index is sent to ObjectAction and comes back as POSITION, so onActivityResult knows
	 * which fileList entry to delete or rename.
	 */
	public void myonListItemClick(int position, long id) {
		DirObj dirobj = aa.getItem(position);
		java.lang.String dirname = dirobj.name;
    	if( (FORRINGTONE != null) && (FORRINGTONE.equals("YES"))){
    		// Ringtone mode returns the full path in "MEDIAFILE" on the intent that started this
    		// screen, then closes it.
    		Intent intent = getIntent();
    		intent.putExtra("MEDIAFILE", dirname);
            setResult(RESULT_OK, intent);    		
            finish();
    	}
    	else {
    		Intent intent = new Intent(this, ObjectAction.class);
            intent.putExtra("ObjName", dirname);
    		intent.putExtra("POSITION", position);
    		// Request code 1 matches the only case onActivityResult handles.
    		startActivityForResult(intent, 1);
    	}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
            	Boolean imageViewer = data.getBooleanExtra("IMAGE_VIEWER",false);
            	Boolean webViewer = data.getBooleanExtra("WEB_VIEWER",false);
              	Boolean mediaViewer = data.getBooleanExtra("MEDIA_VIEWER",false);
              	int position = data.getIntExtra("POSITION",-1);
              	java.lang.String delstr = data.getStringExtra("DELETE");
            	// The range check keeps a stale position, for example after a rescan shrank the
            	// list, from throwing.
            	if( position >= 0 && delstr != null && delstr.equalsIgnoreCase("true") && fileList.size() > position ){
            		fileList.remove(position);
            		aa.notifyDataSetChanged();
            	}
            	else {
            		if(fileList.size() <= position || position < 0) return;
            		java.lang.String renstr = data.getStringExtra("RENAME");
            		// Only the row's name changes; its size and date stay as scanned.
            		if(renstr != null && renstr.equalsIgnoreCase("true") ) {
                		java.lang.String renfile = data.getStringExtra("RENAME_FILE");
                		DirObj dirobj = fileList.get(position);
                		if(dirobj != null){
                			dirobj.name = renfile;
                			aa.notifyDataSetChanged();
                		}
                	}
            		else if( imageViewer){
            			// Image and media requests both hand the file to any app that accepts
            			// ACTION_VIEW for its MIME type; with no such app the exception is caught
            			// and a toast is shown.
            			java.lang.String file2view = data.getStringExtra("ViewerObj");
                		Intent  intent = new Intent(android.content.Intent.ACTION_VIEW);
        				File file = new File(file2view);
        				intent.setDataAndType(Uri.fromFile(file), DirObj.getMimeType(file.getName()));
        				try {
        					startActivity(intent);             				         
        				} catch (Exception e) {
        					Toast.makeText(this, "Cannot find app to view "+ file2view, Toast.LENGTH_LONG).show();            			
        				}    					
            		}
            		else if( mediaViewer){
            			java.lang.String file2view = data.getStringExtra("ViewerObj");
                		Intent  intent = new Intent(android.content.Intent.ACTION_VIEW);
        				File file = new File(file2view);
        				intent.setDataAndType(Uri.fromFile(file), DirObj.getMimeType(file.getName()));
        				try {
        					startActivity(intent);             				         
        				} catch (Exception e) {
        					Toast.makeText(this, "Cannot find app to view "+ file2view, Toast.LENGTH_LONG).show();            			
        				}    					
            		}
            		else if( webViewer){
            			// Web content opens in the app's own StorageWebKit screen instead of an
            			// outside app.
            			java.lang.String file2view = data.getStringExtra("ViewerObj");
                		Intent intent = new Intent(this, StorageWebKit.class);
                        intent.putExtra("ObjName", file2view);
                        startActivity(intent);
                	}
            	}
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
      	// Runs on every start, so the storage figures refresh each time the screen returns to the
      	// front.
      	String state = Environment.getExternalStorageState();
          boolean mExternalStorageAvailable = false, mExternalStorageWriteable = false;
          File sdpath = Environment.getExternalStorageDirectory();
          
          if (Environment.MEDIA_MOUNTED.equals(state)) {
              // We can read and write the media
              mExternalStorageAvailable = mExternalStorageWriteable = true;
          } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
              // We can only read the media
              mExternalStorageAvailable = true;
              mExternalStorageWriteable = false;
          } else {
              // Something else is wrong. It may be one of many other states, but all we need
              //  to know is we can neither read nor write
              mExternalStorageAvailable = mExternalStorageWriteable = false;
          }
          
          if( !mExternalStorageAvailable ){					
              Toast.makeText(getApplicationContext(), "WARNING: External storage media not mounted!!", Toast.LENGTH_LONG ).show();		
          }
          else if( !mExternalStorageWriteable ){					
              Toast.makeText(getApplicationContext(), "WARNING: External storage media is not mounted in writable mode!!", Toast.LENGTH_LONG ).show();		
          }
          else {
        	  // Bytes are blocks times block size, taken as double so the product cannot overflow
        	  // int.
        	  StatFs stat = new StatFs(sdpath.getAbsolutePath());
        	  double totalSize = (double)stat.getBlockCount() * stat.getBlockSize();
        	  double freeSpace = (double)stat.getAvailableBlocks() * stat.getBlockSize();
        	            
        	  // Example: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, 3.8147 GB after
        	  // dividing by 1024³, and 3.81 after flooring to two places; 500,000 free blocks give
        	  // 1.90.
        	  totalSize /= (1024.0 * 1024.0 * 1024.0);
        	  freeSpace /= (1024.0 * 1024.0 * 1024.0);
        	  totalSize = (Math.floor(100.0 * totalSize))/100;
        	  freeSpace = (Math.floor(100.0 * freeSpace)) / 100;
        	  double usedSize = totalSize - freeSpace;
        	  // With the numbers above, used is 3.81 − 1.90 = 1.91 GB and (1.91 / 3.81) × 100 =
        	  // 50.1, cast down to 50 for the bar. If total floors to 0, this is 0/0, which is NaN
        	  // and casts to 0.
        	  int used_percent = (int)( (usedSize / totalSize) * 100.0);
        	  pbarh.setProgress(used_percent);
        	  java.lang.String totalSize_str = Double.toString(totalSize) + "GB";
        	  java.lang.String freeSpace_str = Double.toString(freeSpace) + "GB";
        	  java.lang.String space_str = "SD CARD Storage: Total ="+totalSize_str+" Free ="+freeSpace_str;
        	  spaceView.setText(space_str);
          }      
    }
    
	@Override
	public void onClick(View v) {
		if (v == close) {
			finish();
		}
		else if( v == dropbox){
			// The dropbox button only calls AppRater.getPaidApp and starts no report.
			AppRater.getPaidApp(this);
		}
		else if( v == box){
            Intent intent = new Intent(this, FileReportByFilterBox.class);
            intent.putExtra("FileType", FileType);
            startActivity(intent);
		}
		else if( v == gdrive){
            Intent intent = new Intent(this, FileReportByFilterGDrive.class);
            intent.putExtra("FileType", FileType);
            startActivity(intent);
		}
		else if( v == sdrive){
            Intent intent = new Intent(this, FileReportByFilterSDrive.class);
            intent.putExtra("FileType", FileType);
            startActivity(intent);
		}
        
		else if( v == reverse){
			// Only two orders exist, so the toggle switches between them.
			if( sortedBy == MOST_RECENT )
				sortedBy = LEAST_RECENT;
			else sortedBy = MOST_RECENT;
			fromReverseSortButton = true;
        	// The list is cleared before rescanning, and rows an earlier scan has queued are dropped,
        	// so the old and new orders never mix. The rescan reads the whole storage tree again.
        	// A scan still between its check and its send finishes the send before this.
        	synchronized (handler) { feedThread = null; }
        	fileList.clear();
        	// Rows are posted with what 1, so this drops every queued row of the old scan; toast
        	// messages have their what changed to TOAST_MSG and stay queued.
        	handler.removeMessages(1);
        	aa.notifyDataSetChanged();
        	// The new thread is stored before it starts, so its own identity check in
        	// getFileReport passes.
        	feedThread = new Thread(new Runnable() {
    			@Override
    			public void run() {
    				getFileReport();
    			}
    		});       
            feedThread.start();
		}
	}
	
    /**
     * Runs on a worker thread and never touches fileList; it fills a private list and sends each
     * entry to the handler. The walk's byte total is not used here.
     */
    public void getFileReport(){
    	ArrayList<DirObj> thFileList = new ArrayList<DirObj>();
    	decodeCount = 0;
    	// Example: with order MOST_RECENT, entries with times 100, 300 and 200 sort to 300, 200,
    	// 100; with LEAST_RECENT, to 100, 200, 300.
    	final int order = sortedBy;
		try {
			File sdpath = Environment.getExternalStorageDirectory();
			getDirSize(sdpath, thFileList);
			
			try {
				// The comparator reads the order taken at the start of this run, so a tap on the
				// reverse button while it sorts does not change the order mid-sort.
				Collections.sort(thFileList,new Comparator() {
		                // Compares explicitly instead of subtracting, so large time gaps cannot
		                // overflow into the wrong sign.
		                public int compare(final Object o1, final Object o2) {
		                	if( order == MOST_RECENT ){
		                		if( ((DirObj)o2).lastModified > ((DirObj)o1).lastModified )
		                			return 1;
		                		else if( ((DirObj)o2).lastModified < ((DirObj)o1).lastModified )
		                			return -1;
		                		else return 0;
		                	}
		                	else {
		                		if( ((DirObj)o2).lastModified > ((DirObj)o1).lastModified )
		                			return -1;
		                		else if( ((DirObj)o2).lastModified < ((DirObj)o1).lastModified )
		                			return 1;
		                		else return 0;
		                	}
		                }

		            });
			}
			catch(Exception ex){
				// If sorting fails the warning is toasted and the rows are still sent, in scan
				// order.
				Message msg = handler.obtainMessage(1,"Warning: Failed to sort File List. Error: "+ex.getMessage());
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}
			
			boolean msgsent = false;
			Iterator<DirObj> it = thFileList.iterator();
			while (it.hasNext()) {
				DirObj tmpobj = it.next();
				// Only JPG, PNG and BMP files get a decoded thumbnail, limited to the first 100
				// per report by decodeFile.
				if( isImageFile(tmpobj.name) ){
					Bitmap bm = decodeFile(tmpobj.name);
					if( bm != null)tmpobj.icon = new BitmapDrawable(bm);
				}
				Message msg = handler.obtainMessage(1, tmpobj);
				// The check and the send share the lock the reverse button takes while clearing
				// feedThread, so a retired scan can't post after the queue is cleared.
				synchronized (handler) {
					if( Thread.currentThread() != feedThread ) return;
					handler.sendMessage(msg);
				}
				msgsent = true;
			}
			// With no matching files no row message is sent, so this one hides the spinner and the
			// loading text.
			if( !msgsent ){
				Message msg = handler.obtainMessage(CLOSE_PBAR);
				handler.sendMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	
    }
    
	/**
	 * Same extensions as the image filter, except GIF.
	 */
	boolean isImageFile(java.lang.String fileExtention) {
		return(fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG")
			|| fileExtention.endsWith("PNG")
			|| fileExtention.endsWith("png")
			|| fileExtention.endsWith("BMP")
			|| fileExtention.endsWith("bmp"));
	}
	
    /**
     * Walks the tree depth first, adding each accepted file to thFileList and returning the byte
     * total of accepted files only. A plain file argument is checked alone. Folders that can't be
     * listed return null from listFiles and are skipped.
     */
    long getDirSize(File dir, ArrayList<DirObj> thFileList){
    	long size = 0, filesize, lastModified;
    	try {
			if( dir.isFile() ) {
				if( acceptFile(dir.getName()) ){
					size = dir.length();
					lastModified = dir.lastModified();
					DirObj dobj = new DirObj(dir.getAbsolutePath(), size, lastModified);
					thFileList.add(dobj);
				}
			}
			else if (dir.isDirectory()){				
				File []subFiles = dir.listFiles();
				if(subFiles != null) {
					for( File file : subFiles) {
						if( file.isFile() ) {
							if( acceptFile(file.getName()) ){
								filesize = file.length();
								lastModified = file.lastModified();
								size += filesize;
								DirObj dobj = new DirObj(file.getAbsolutePath(), filesize, lastModified);
								thFileList.add(dobj);
							}
						}
						else {
							// Anything that is not a plain file recurses; the call returns 0 for
							// entries that are neither file nor directory.
							size += getDirSize(file, thFileList);// recursive 
						}
					}
				}
			}
    	}
		catch (OutOfMemoryError err) {
			// Out-of-memory and stack-overflow errors are caught in the frame where they surface;
			// that level returns its partial total and the parent continues with its next entries.
			Message msg = handler.obtainMessage(1,"Out of memory error. Error: "+err.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		}
		catch (StackOverflowError ex) {
			Message msg = handler.obtainMessage(1,"Stack Overflow error. Error: "+ex.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		}
    	
        return size;
    }

    /**
     * Created during construction on the main thread, so it is bound to that thread's looper and
     * runs every UI update of the scan.
     */
    Handler handler = new Handler() { 
    	@Override 
    	public void handleMessage(Message msg) { 

    	    // Toasts carry their text in obj.
    	    if(msg.what == TOAST_MSG){
    	    	Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG ).show();
    	    }
    	    else {
    	    	// The first row, or CLOSE_PBAR, hides the loading text and spinner; later messages
    	    	// hide them again with no effect.
    	    	dirTxtView.setVisibility(View.GONE);
    	        pbar.setVisibility(View.GONE);
    	        // Messages that are not CLOSE_PBAR carry one DirObj, appended in the order the
    	        // scan sent them.
    	        if( msg.what != CLOSE_PBAR)fileList.add((DirObj)msg.obj);
    	    	aa.notifyDataSetChanged();    	    	
    	    }
        } 
    };
     
	/**
	 * FileType is compared ignoring case, but file names are not: "a.MP3" is rejected because the
	 * media list holds only lowercase endings. Any FileType other than MEDIA or IMAGES accepts
	 * nothing.
	 */
	public boolean acceptFile(java.lang.String filestr) {
		boolean accepted = false;
		
			if (FileType.equalsIgnoreCase("MEDIA")) {
				if (filestr.endsWith("3gp") || filestr.endsWith("mp4") || filestr.endsWith("m4a") || 
						filestr.endsWith("mp3") || filestr.endsWith("mid") || filestr.endsWith("xmf") ||
						filestr.endsWith("mxmf") || filestr.endsWith("rtttl")|| filestr.endsWith("rtx") ||
						filestr.endsWith("ota")|| filestr.endsWith("imy") ||
						filestr.endsWith("ogg")|| filestr.endsWith("wav") || filestr.endsWith("m4a") )
				accepted = true;			
			}
			else if (FileType.equalsIgnoreCase("IMAGES")) {
				if (filestr.endsWith("jpg") || filestr.endsWith("JPG")
						|| filestr.endsWith("GIF")
						|| filestr.endsWith("gif")
						|| filestr.endsWith("PNG")
						|| filestr.endsWith("png")
						|| filestr.endsWith("bmp")
						|| filestr.endsWith("BMP")
						)		
				accepted = true;
			}
		return accepted;
	}
	
	/**
	 * Inflates each row once and reuses recycled rows, refilling name, icon, size and date from
	 * the DirObj at that position.
	 */
	private class myArrayAdapter<T> extends ArrayAdapter<T> {
		int resource;

		public myArrayAdapter(Context context, int resourceId,
				ArrayList<T> items) {
			super(context, resourceId, items);
			resource = resourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout newView;
			Date date = new Date();

			if (convertView == null) {
				newView = new LinearLayout(getContext());
				java.lang.String serviceName = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(serviceName);
				// The row layout is attached inside a new LinearLayout, which is the view handed
				// back and later recycled.
				vi.inflate(resource, newView, true);
			} else {
				newView = (LinearLayout) convertView;
			}

			TextView objnameView = (TextView) newView.findViewById(R.id.objname);
			TextView objsizeView = (TextView) newView.findViewById(R.id.objsize);
			TextView objLastModifiefView = (TextView) newView.findViewById(R.id.objlastmodified);

			DirObj dirobj = (DirObj) this.getItem(position);
			objnameView.setText("File Name: "+dirobj.name);
			
			// A decoded thumbnail takes precedence over the extension-based icon.
			Drawable icon;
			if(dirobj.icon != null)
				icon = dirobj.icon;
			else icon = getIcon4file(dirobj.name);
			if(icon != null)objnameView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			double sizeinKB = dirobj.size / 1024;
			java.lang.String size_str = Double.toString(sizeinKB)+" KB";
	       	// Size and date are hidden only in ringtone mode (FORRINGTONE "YES").
	       	if( (FORRINGTONE != null) && (FORRINGTONE.equals("YES"))){
	           	objsizeView.setVisibility(View.GONE);
	           	objLastModifiefView.setVisibility(View.GONE);
	       	}
	   		else {
	   			objsizeView.setText("File Size: "+size_str );
				// The row's Date object is reused for its last-modified time and printed with
				// Date's default format.
				date.setTime(dirobj.lastModified);
				objLastModifiefView.setText("Last Modified: " + date.toString());
				objsizeView.setTextSize(MyConstants.fontSize);
				objsizeView.setTextColor(MyConstants.fontColor);
				objsizeView.setTypeface(MyConstants.fontFamily);
				objLastModifiefView.setTextSize(MyConstants.fontSize);
				objLastModifiefView.setTextColor(MyConstants.fontColor);
				objLastModifiefView.setTypeface(MyConstants.fontFamily);
	   		}
			// Font settings from MyConstants are applied on every bind, so recycled rows pick up
			// the current values.
			objnameView.setTextSize(MyConstants.fontSize);
			objnameView.setTextColor(MyConstants.fontColor);
			objnameView.setTypeface(MyConstants.fontFamily);
			
			return newView;
		}

	}

    
	/**
	 * Decodes twice: first only the bounds, then the pixels with a power-of-two sample size that
	 * brings the longest side near 48 pixels. Returns null once the cap is reached, when the path
	 * is not a readable file, or on an IOException.
	 */
	private Bitmap decodeFile(java.lang.String filePath) {
		Bitmap decoded = null, bitmap = null;
		int IMAGE_MAX_SIZE = 48;
		try {
			// Decode at most 100 thumbnails per report
			if(++decodeCount > 100)
				return bitmap;
			File file = new File(filePath);
			if (file != null && file.exists() && file.isFile()){
				BitmapFactory.Options o = new BitmapFactory.Options();
				// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
				// allocated.
				o.inJustDecodeBounds = true;
				FileInputStream fis = new FileInputStream(file);
				BitmapFactory.decodeStream(fis, null, o);
				fis.close();
				
				// Find the correct scale value. It should be the power of 2.
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				// Example: a 1000×800 image gives 48/1000 = 0.048, log(0.048)/log(0.5) ≈ 4.38,
				// which rounds to 4, so the scale is 16 and the decode is about 62×50. Images
				// whose sides are at most 48 keep scale 1.
				if (height_tmp > IMAGE_MAX_SIZE || width_tmp > IMAGE_MAX_SIZE) {
					scale = (int) Math.pow(2,
							(int) Math.round(Math.log(IMAGE_MAX_SIZE
									/ (double) Math.max(height_tmp, width_tmp))
									/ Math.log(0.5)));
				}
	
				// Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				// The stream is opened again because the bounds pass has already read the first
				// one.
				fis = new FileInputStream(file);
				decoded = BitmapFactory.decodeStream(fis, null,o2);
				fis.close();
				bitmap = decoded;
			}
		} catch (IOException fnfex) {
		}
	
		return bitmap;
	
	}
  
}
