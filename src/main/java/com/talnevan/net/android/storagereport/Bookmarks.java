/*
 * Shows the bookmarked objects of one folder in a list and the external storage capacity, and
 * routes a chosen bookmark to the matching viewer screen. onCreate binds the views, attaches an
 * adapter that starts with no cursor, and starts a background thread that queries the bookmarks
 * table. That thread never touches views; it posts messages to handler, which hides the loading
 * views and either shows an error toast or swaps the fresh cursor into the adapter. A tapped row
 * opens ObjectAction for a result, and onActivityResult starts FileExplorer or a viewer, or
 * re-runs the query when the bookmark set changed.
 */
package com.talnevan.net.android.storagereport;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Bookmarks  extends BaseListActivity implements View.OnClickListener  {

	/**
	 * Message codes for handler: CLOSE_PBAR delivers the fetched cursor, TOAST_MSG carries error
	 * text in obj.
	 */
	final static int CLOSE_PBAR        =11;
	final static int TOAST_MSG         =21;
	
   	ListView      dirListView;
    TextView      dirTxtView;
	TextView      spaceView;
	ProgressBar   pbar;
	ProgressBar   pbarh;
	
	Button        close;
	

	/**
	 * Adapter, database, cursor and query are shared between the UI thread and the fetch threads;
	 * mycursor is written by a fetch thread and read in handleMessage only after the message
	 * arrives.
	 */
	SimpleCursorAdapter myadapter=null;
	SQLiteDatabase      mydb=null;
	Cursor              mycursor=null;
	String              folder=null;
	String              selectQryStr=null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    
    	 super.onCreate(savedInstanceState);

     	setContentView(R.layout.bookmarkslist);  

        // The launching intent must carry extras with "Folder"; without any extras getExtras() is
        // null and the screen fails to start.
        folder = getIntent().getExtras().getString("Folder");

        dirTxtView = (TextView) findViewById(R.id.bookmarks_txt);
        close      = (Button) findViewById(R.id.close);
  		pbar       = (ProgressBar)findViewById(R.id.progressbar_bookmarks);
  		spaceView  = (TextView)findViewById(R.id.bookmarks_space_stats);
  		pbarh      = (ProgressBar)findViewById(R.id.bookmarks_progressbar_Horizontal);
  		
     	super.showAd();    
      close.setOnClickListener(this);
      

     	// Rows are filtered by folder and kept in insertion order via _id; the _id column is
     	// needed by SimpleCursorAdapter.
     	selectQryStr = "select _id, objname from bookmarksv1 where folder=? order by _id";
        // The cursor is still null here, so the list starts empty until handler calls
        // changeCursor.
        myadapter = new SimpleCursorAdapter(this, R.layout.bookmarksrow, mycursor,
 		          new String[]{"objname"}, new int[]{R.id.bookmarksobjname});

      setListAdapter(myadapter);
      
     	// The query runs off the UI thread; results come back only through handler.
     	Thread fetchThread = new Thread(new Runnable() {
                 @Override
                public void run() {
					fetchBookmarks();
				}
	    });
	    fetchThread.start();
    } 

	 /*
     * Opens the action screen for the selected bookmark.
     */      
    @Override
    public void onListItemClick( ListView lview, View v, int position, long id) {
    
    	  String dirname;
       
          // The adapter item is the Cursor moved to the tapped row, so objname is read from that
          // row.
          Cursor c  = (Cursor) myadapter.getItem(position);
       		dirname   = c.getString(c.getColumnIndex("objname"));

          Intent intent = new Intent(Bookmarks.this, ObjectAction.class);
          intent.putExtra("ObjName", dirname);
          intent.putExtra("POSITION", position);
          intent.putExtra("fromBookmarks", true);
          intent.putExtra("bookmarkFolder", folder);

          // Request code 1 is the only one onActivityResult acts on.
          startActivityForResult(intent, 1);
    }     
	

	 @Override
	protected void onDestroy() {
	    
	    super.onDestroy();

	    // Closes the connection opened lazily by a fetch; the close error is swallowed since the
	    // screen is going away.
	    if(mydb != null && mydb.isOpen()) {
	        try {
            	mydb.close();
	        } catch (Exception e) {}
	    }	    
	    
	}

 
	/*
	 * Closes the screen when the close button is clicked
	 */ 
	@Override
	public void onClick(View v) {

		if(v == close) {       
			this.finish();
  		}
	}
    	
	/*
	 * Reads the bookmarks of the folder
	 */ 
  public void fetchBookmarks() {
     	// Opens the database on first use or after it was closed, runs the folder query, and
     	// leaves the cursor in mycursor for handler. On failure it posts a toast message and
     	// returns, but the finally block still posts CLOSE_PBAR, so handler receives two messages
     	// and the second finds mycursor unchanged.
     	Message msg=null;

    	try {
      
        	if(mydb==null || mydb.isOpen()==false) {
           		mydb = new DatabaseHelper(this).getWritableDatabase();
        	}
        
			mycursor = mydb.rawQuery(selectQryStr, new String[]{String.valueOf(folder)});
   
    	} catch (Exception e) {
      
        	e.printStackTrace();

        	msg = handler.obtainMessage(1, "Failed to fetch bookmarks. Error: " + e.getMessage()); 
        	msg.what = TOAST_MSG;       // to distinguish that this is a toast msg & not cursor msg
        	handler.sendMessage(msg);
        	return;
     	} finally {
			msg = handler.obtainMessage(CLOSE_PBAR);
			handler.sendMessage(msg);
    	}
  }
    
    /**
     * Same query as fetchBookmarks, run after ObjectAction reports a changed bookmark; the new
     * cursor replaces the old one in handleMessage.
     */
    public void reFetchBookmarks() {
     	Message msg=null;

    	try {
      
        	if(mydb==null || mydb.isOpen()==false) {
           		mydb = new DatabaseHelper(this).getWritableDatabase();
        	}
        
			mycursor = mydb.rawQuery(selectQryStr, new String[]{String.valueOf(folder)});
   
    	} catch (Exception e) {
      
        	e.printStackTrace();

        	msg = handler.obtainMessage(1, "Failed to fetch bookmarks. Error: " + e.getMessage()); 
        	msg.what = TOAST_MSG;       // to distinguish that this is a toast msg & not cursor msg
        	handler.sendMessage(msg);
        	return;
     	} finally {
			msg = handler.obtainMessage(CLOSE_PBAR);
			handler.sendMessage(msg);
    	}
  }
  
  /**
   * Created with no Looper argument, so it is bound to the thread that constructs the activity,
   * and handleMessage runs there rather than on the fetch threads.
   */
  Handler handler = new Handler() { 
	 
  		@Override
    	public void handleMessage(Message msg) { 

     		// The loading text and spinner are hidden for every message, error or
     		// not.
     		dirTxtView.setVisibility(View.GONE);
			pbar.setVisibility(View.GONE);

      
        	// A TOAST_MSG carries error text in obj; every other code is treated as "cursor
        	// ready".
        	if(msg.what == TOAST_MSG) {
           		Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();

        	} else {
           		if (mycursor != null) {
               		// changeCursor also closes the previous cursor, so each refetch releases the
               		// old result set.
               		myadapter.changeCursor(mycursor);
           		}
        	}
     	}
   };  
   
   @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
	    super.onActivityResult(requestCode, resultCode, data);

	    String  explorestr, inputDir2Explore;
		String  file2view;
		
		Boolean webViewer=false, imageViewer=false, mediaViewer = false;
		Boolean bookmarkChanged=false;
		    
	    // Only an OK result from the request made in onListItemClick is handled; a cancelled
	    // ObjectAction does nothing.
	    if (resultCode == RESULT_OK) {
		
	        if (requestCode == 1) {
		
			    // "EXPLORE" must be present in every OK result, because equalsIgnoreCase is called
			    // on it directly.
			    explorestr = data.getStringExtra("EXPLORE"); 
   				 
    			webViewer   = data.getBooleanExtra("WEB_VIEWER", false);
    			imageViewer = data.getBooleanExtra("IMAGE_VIEWER", false);
		    	mediaViewer = data.getBooleanExtra("MEDIA_VIEWER", false);
		    	bookmarkChanged = data.getBooleanExtra("bookmarkChanged", false);
		    	
		    	// The checks run in a fixed order, exploring first, then image, media and web
		    	// viewers, then a bookmark change, and only the first match acts; a refetch
		    	// therefore happens only when no viewer flag is set.
		    	if (explorestr.equalsIgnoreCase("true")) {          				

			    		inputDir2Explore = data.getStringExtra("DIR2EXPLORE");
					
						if(inputDir2Explore != null) {

							File tmpdir = new File(inputDir2Explore);

							// The bookmarked path may have been deleted or replaced by a file
							// since it was saved, so it is checked before FileExplorer opens.
							if(tmpdir.exists() == false) {
	 
								Toast.makeText(getApplicationContext(), "Error: Directory " + inputDir2Explore + " no longer exist!!", Toast.LENGTH_LONG).show();
						  		return;
									  
							} else if(tmpdir.isDirectory() == false) {

								Toast.makeText(getApplicationContext(), "Error: " + inputDir2Explore + " is not a directory!!", Toast.LENGTH_LONG).show();
						  		return;
							}
							
				  	   		Intent intent = new Intent(Bookmarks.this, FileExplorer.class);
							intent.putExtra("ObjName", inputDir2Explore);
									
							startActivity(intent);

							
						} 
				} else if(imageViewer == true) {

	    				file2view = data.getStringExtra("ViewerObj");
		
 	        			Intent intent = new Intent(Bookmarks.this, ViewImage.class);
	   	        		intent.putExtra("ObjName", file2view);
	   	        		startActivity(intent);
	   		  	
	    		} else if(mediaViewer == true) {

	    				file2view = data.getStringExtra("ViewerObj");
		
 	        			Intent intent = new Intent(Bookmarks.this, PlayMedia.class);
	   	        		intent.putExtra("ObjName", file2view);
	   	        		startActivity(intent);
	   		  	
	    		} else if(webViewer == true) {

	    				file2view = data.getStringExtra("ViewerObj");
		
 	        			Intent intent = new Intent(Bookmarks.this, StorageWebKit.class);
	   	        		intent.putExtra("ObjName", file2view);
	   	        		startActivity(intent);
	   		  	
	    		} else if(bookmarkChanged == true) {

			     	// Refetch runs on a new thread for the same reason as in onCreate: handler
			     	// posts the result back to the UI thread.
			     	Thread fetchThread = new Thread(new Runnable() {
			                 @Override
			                public void run() {
								reFetchBookmarks();
							}
				    });
				    fetchThread.start();
	    		}	    	
	    	}
	    }		    
	}
   
  	/*   
 	 * Is the SD card mounted in read/write mode 
 	 */
	@Override
	protected void onStart() {
	  // Runs each time the screen becomes visible, so the storage figures refresh after returning
	  // from another screen.
	  super.onStart();

	  boolean mExternalStorageAvailable = false;
      boolean mExternalStorageWriteable = false;

      String state = Environment.getExternalStorageState();

  	  String totalSize_str="", freeSpace_str="", space_str="";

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
	 		// to know is we can neither read nor write
      
    		mExternalStorageAvailable = mExternalStorageWriteable = false;
      }   

	  // Space figures and the usage bar are only filled in when storage is mounted read/write;
	  // otherwise a warning toast is shown and the views keep their previous content.
	  if(mExternalStorageAvailable == false) {
        	Toast.makeText(getApplicationContext(), "WARNING: External storage media not mounted!!", Toast.LENGTH_LONG).show();

      } else if(mExternalStorageWriteable == false) {
          Toast.makeText(getApplicationContext(), "WARNING: External storage media is not mounted in writable mode!!", Toast.LENGTH_LONG).show();
 
      } else {
              
         		double totalSize, freeSpace;
              
	     		StatFs stat = new StatFs(sdpath.getAbsolutePath());
	   			  
	     		long blockSize = stat.getBlockSize();
	     		long totBlocks = stat.getBlockCount();
	     		long freeBlocks = stat.getAvailableBlocks();
	   		   
    	 		// Block counts are widened to double before multiplying so large cards do not
    	 		// overflow.
    	 		totalSize = (double)totBlocks * blockSize;    // in bytes
    	 		freeSpace = (double)freeBlocks * blockSize;   // in bytes
    		 
    	 		// Converts bytes to GB (1024^3) and floors to two decimals; e.g. 1,000,000 blocks
    	 		// of 4096 bytes give 4,096,000,000 bytes, about 3.8147, shown as 3.81GB.
    	 		totalSize/=(1024*1024*1024);
    	 		freeSpace/=(1024*1024*1024);
    		 
    	 		totalSize = Math.floor(totalSize * 100) / 100;     
	 		 	freeSpace = Math.floor(freeSpace * 100) / 100;     
 		 
    		 	double usedSize=totalSize-freeSpace;
    		 	// Uses the rounded values: total 3.81 and free 0.95 give used 2.86, and
    		 	// 2.86/3.81*100 is about 75.06, truncated to 75.
    		 	int used_percent = (int)((usedSize/totalSize) * 100);
    		 	pbarh.setProgress(used_percent);
      
    		 	totalSize_str = Double.toString(totalSize) + "GB";
      		 	freeSpace_str = Double.toString(freeSpace) + "GB";

	   		 	space_str = "SD CARD Storage: Total =" + totalSize_str + " Free =" + freeSpace_str; 
          
    			spaceView.setText(space_str);
		}
	}
}
