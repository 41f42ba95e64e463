/*
 * Lists the bookmark folders stored in the bookmarksfolderv1 table and opens the songs of a tapped
 * folder in SongBookmarks, passing the folder name as the "Folder" extra. onCreate binds an empty
 * SimpleCursorAdapter and starts a thread that runs fetchBookmarks. That method opens the database
 * and runs the query, leaves the result in the shared mycursor field, and posts a message to
 * handler. The handler runs on the UI thread and gives the cursor to the adapter. onStart
 * separately fills the storage text and bar from the external storage volume, and onDestroy closes
 * the cursor and then the database.
 */
package com.talnevan.net.android.storagereport;

import android.app.ListActivity;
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

public class SongBookmarkFolders extends ListActivity implements View.OnClickListener
{
    /**
     * The adapter starts with no cursor; it is bound later in handler, once the background query
     * has produced mycursor.
     */
    SimpleCursorAdapter myadapter = null;
    SQLiteDatabase mydb = null;
    /**
     * Written by the fetch thread, handed to the adapter by handler, and closed in onDestroy.
     */
    Cursor mycursor = null;
    String folder = null;
    String selectQryStr = null;
    ListView dirListView;
	TextView dirTxtView;
	TextView spaceView; 
	Button close;
	ProgressBar pbar;
	ProgressBar pbarh;
	/**
	 * These are the what codes for handler messages; an error message is built with what 1 and
	 * then switched to TOAST_MSG, so only TOAST_MSG shows text and any other code installs the
	 * cursor.
	 */
	static final int CLOSE_PBAR=10;
	static final int TOAST_MSG = 20;
	
    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch views; every message first hides the loading text and spinner.
     */
    Handler handler = new Handler() {
    			@Override
      			public void handleMessage(Message msg)
      			{
      				dirTxtView.setVisibility(View.GONE);
      				pbar.setVisibility(View.GONE);
      				if(msg.what == TOAST_MSG) {
      					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
      				} else {
      					// mycursor stays null when the query threw, and then the list is left
      					// empty; changeCursor also closes any cursor the adapter held before.
      					if(mycursor != null)
      						myadapter.changeCursor(mycursor);
      				}
      			}
				};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarkfolderlist);
        dirTxtView = (TextView) findViewById(R.id.bookmarkfolders_txt);;
        close      = (Button) findViewById(R.id.close);
        pbar       = (ProgressBar) findViewById(R.id.progressbar_bookmarkfolders); 
        spaceView  =(TextView) findViewById(R.id.bookmarkfolders_space_stats);
        pbarh      = (ProgressBar)findViewById(R.id.bookmarkfolders_progressbar_Horizontal);
         
        close.setOnClickListener(this);
        // The _id column is required by the cursor adapter, and ordering by it keeps the folder
        // order stable between queries.
        selectQryStr = "select _id, folder from bookmarksfolderv1 order by _id";
        myadapter = new SimpleCursorAdapter(this, 
				R.layout.bookmarksrow, 
				null,
				new String[] {"folder"},
				new int[] {R.id.bookmarksobjname});
        setListAdapter(myadapter);
  
        // The query runs off the UI thread, and its result comes back only through handler.
        Thread fetchThread =  new Thread(new Runnable() {
			
			public void run() {
				fetchBookmarks();
			}
		});
		fetchThread.start();
    	
    }
   
    /** Called when an item in the list is clicked.
	 *  
	 */
    @Override
	public void onListItemClick(ListView lview, View view, int position, long id) {
		// For a cursor adapter getItem moves the shared cursor to position and returns it, so the
		// folder column read next belongs to the tapped row.
		Cursor cursor = (Cursor)myadapter.getItem(position);
		String folder = cursor.getString(cursor.getColumnIndex("folder"));

		Intent intent = new Intent(this, SongBookmarks.class);
		// SongBookmarks reads this "Folder" extra in onCreate and uses it as the where-clause
		// argument of its query.
		intent.putExtra("Folder", folder);
		startActivity(intent);
	}	
	
	/** Called before the activity is destroyed.
	 *  
	 */
    protected void onDestroy()
    {
    	super.onDestroy();
    	// The cursor is closed before the database that produced it.
    	if(mycursor != null)
    		mycursor.close();
    	if(mydb != null && mydb.isOpen()){
    		try {
    			mydb.close();
    		} catch (Exception e) {
    			
    		}
    	}
    }
    
 
    protected void onStart()
    {
    	boolean mExternalStorageWriteable = false;
    	boolean mExternalStorageAvailable = false;
    	super.onStart();
    	String state = Environment.getExternalStorageState();
    	File sdpath = Environment.getExternalStorageDirectory();
    	
    	// Mounted means readable and writable, mounted read-only means readable only, and every
    	// other state leaves both false; the toasts below report the first failing case.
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
    	
    	if(mExternalStorageAvailable == false)
    	{
    		Toast.makeText(getApplicationContext(), "WARNING: External storage media not mounted!!", Toast.LENGTH_LONG).show();
    	} else if(mExternalStorageWriteable == false)
    	{
    		Toast.makeText(getApplicationContext(), "WARNING: External storage media is not mounted in writable mode!!", Toast.LENGTH_LONG).show();
    	} else {
    		// Sizes are worked out only when the media is writable. Example: 15,000,000,000 total
    		// bytes divided by 1024^3 gives 13.9698, and flooring after scaling by 100 keeps two
    		// decimals, giving 13.96 GB; 5,000,000,000 free bytes gives 4.65 GB.
    		StatFs stat = new StatFs(sdpath.getAbsolutePath());
            // The cast to double comes before the multiply, so block count times block size cannot
            // overflow int.
            double total  = (double) stat.getBlockCount() * stat.getBlockSize();
            double free = (double) stat.getAvailableBlocks() * stat.getBlockSize();
            total /= (1024.0*1024.0*1024.0);
            free /= (1024.0*1024.0*1024.0);
            total = Math.floor(total * 100)/100;
            free = Math.floor(free * 100) / 100;
            double used = total - free;
            
            // With the numbers above, used is about 9.31, and 9.31/13.96*100 = 66.69 truncates to
            // 66 on the horizontal bar; a zero total gives NaN, which the int cast turns into 0.
            int used_percent = (int) ((used/total) * 100);
            pbarh.setProgress(used_percent);
            
            String totalSize = Double.toString(total) + "GB";
            String freeSpace = Double.toString(free) + "GB";
            String space_str = "SD CARD Storage: Total =" + totalSize +
            					" Free ="+ freeSpace;
            spaceView.setText(space_str);
    	}
    	
    }
	
    /** Called when any of the buttons are clicked.
	 *  
	 */
	public void onClick(View v) {
		// Only the close button is registered with this listener, so other views have no effect
		// here.
		if (v == close) {
			finish();
        }
	}
	
	/** fetch bookmarks folders list with a async thread.
	 *  
	 */
    public void fetchBookmarks()
    {
    	Message msg ;
    	try {
    		// An open database is reused; otherwise a new one is opened through DatabaseHelper.
    		if(mydb == null || !mydb.isOpen()) {
    			mydb = (new DatabaseHelper(this)).getWritableDatabase();
    		}	
    		mycursor = mydb.rawQuery(selectQryStr, null);

    	} catch (Exception e) {
    		e.printStackTrace();
   			 // The text carries the exception message, and what is overwritten to TOAST_MSG so the
   			 // handler shows it instead of binding a cursor.
   			 msg = handler.obtainMessage(1, "Failed to fetch bookmark folder list. Error: "+e.getMessage());
   			 msg.what = TOAST_MSG;
			 handler.sendMessage(msg);
			 return;
    	} finally {
    		// The finally block runs even after the return in catch, so a failure posts both the
    		// toast message and CLOSE_PBAR.
    		msg = handler.obtainMessage(CLOSE_PBAR);
    		handler.sendMessage(msg);
    	}
    	
    }
    
    /** Refresh bookmarks folders list with a async thread. 
	 *  
	 */
    public void reFetchBookmarks()
    {
    	Message msg ;
    	try {
    		// This re-runs the existing cursor's query in place; a null mycursor throws and takes
    		// the same toast path as fetchBookmarks.
    		mycursor.requery();

    	} catch (Exception e) {
    		e.printStackTrace();
   			 msg = handler.obtainMessage(1, "Failed to fetch bookmark folder list. Error: "+e.getMessage());
   			 msg.what = TOAST_MSG;
			 handler.sendMessage(msg);
			 return;
    	} finally {
    		msg = handler.obtainMessage(CLOSE_PBAR);
    		handler.sendMessage(msg);
    	}
    	
    }
}
