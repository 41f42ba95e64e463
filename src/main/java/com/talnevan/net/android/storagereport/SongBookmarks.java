/*
 * Shows the playable files bookmarked in one folder as a multiple-choice list and hands the picked
 * paths back through shared preferences. onCreate takes the folder from the "Folder" extra, sets
 * up an ArrayAdapter over objList, and starts a thread running fetchBookmarks. That method reads
 * the bookmarksv1 rows for the folder, keeps the names that acceptFile passes, and posts each one
 * as a DirObj to handler. The handler runs on the UI thread, appends each item to objList and
 * redraws, so the list fills in as rows arrive. onClick joins the checked names, or all names,
 * with newlines, stores them under SONGLIST in the JUKEBOX preferences, and sets the activity
 * result before finishing.
 */
package com.talnevan.net.android.storagereport;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SongBookmarks extends ListActivity implements View.OnClickListener
{
	// Custom adapter which shows a checkbox list of directories/files
	private class myArrayAdapter<T> extends ArrayAdapter<T> {
		int resource;
		
		public myArrayAdapter(Context context, int _resource, List<T> objects) {
			
			super(context, _resource, objects);
			resource = _resource;
		}
		/*** Returns the view for a specific item on the list */

		public View getView(int position, View convertView, ViewGroup parent) {
			
			View newView;
			if (convertView == null) {
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
				newView = vi.inflate(resource, null);
			} else {
				newView = convertView;
			}
			TextView dirnameView = (TextView) newView.findViewById(R.id.dirname);
			CheckBox box = (CheckBox) newView.findViewById(R.id.itemCheckBox);
			TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize);
			DirObj dirobj = (DirObj) getItem(position);
			File file = new File(dirobj.name);
			// Only the last path segment is shown; the full path stays in DirObj.name, which is
			// what onClick writes out.
			dirnameView.setText(file.getName());
			// The size column is hidden because bookmarked entries are created with size 0.
			dirsizeView.setVisibility(View.GONE);
			return newView;
		}

		public boolean hasStableIds() {
			return true;
		}
	}
    
    SimpleCursorAdapter myadapter = null;
    SQLiteDatabase mydb = null;
    Cursor mycursor = null;
    String folder = null;
    String selectQryStr = null;
    ListView dirListView;
	TextView dirTxtView;
	TextView spaceView; 
	Button close;
	Button all_close;
	ProgressBar pbar;	
	ListView listView;
	/**
	 * aa and objList share one list: handler adds to objList, and notifyDataSetChanged makes aa
	 * redraw.
	 */
	myArrayAdapter<DirObj> aa;
	ArrayList<DirObj> objList;
	/**
	 * Item messages use what 1, which differs from both codes, so handler treats them as DirObj
	 * entries.
	 */
	static final int CLOSE_PBAR=11;
	static final int TOAST_MSG = 21;
	
    /**
     * Created on the main thread during construction, so handleMessage runs there and objList is
     * changed only on the UI thread.
     */
    Handler handler = new Handler() {
    			@Override
      			public void handleMessage(Message msg)
      			{
      				dirTxtView.setVisibility(View.GONE);
      				pbar.setVisibility(View.GONE);
      				if(msg.what == TOAST_MSG)
      							Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
      				else if(msg.what != CLOSE_PBAR)
      							objList.add((DirObj) msg.obj);	
      				aa.notifyDataSetChanged();
      			}
				};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the activity is started without extras, so the caller has to
        // pass "Folder", as SongBookmarkFolders does.
        folder = getIntent().getExtras().getString("Folder");
        
        setContentView(R.layout.songbookmarklist);
        dirTxtView = (TextView) findViewById(R.id.multichoice_txt);;
        close = (Button) findViewById(R.id.close);
        all_close = (Button) findViewById(R.id.selectall_close);
        pbar       = (ProgressBar) findViewById(R.id.progressbar_multichoice);
   
        close.setOnClickListener(this);
        all_close.setOnClickListener(this);
        // The folder is bound as a ? parameter rather than joined into the query text.
        selectQryStr = "select _id, objname from bookmarksv1"+
        				" where folder=?"+" order by _id";
        
        objList = new ArrayList<DirObj>();
        aa = new myArrayAdapter<DirObj>(this,
                R.layout.checkable_objitem,
                objList);
        setListAdapter(aa);
        listView = getListView();
        // Multiple choice mode makes the ListView track checked positions, which onClick reads
        // back.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        
        Thread fetchThread =  new Thread(new Runnable() {
			
			public void run() {
				fetchBookmarks();
			}
		});
		fetchThread.start();
    	
    }   
	
    /** Called before the activity is destroyed.
	 *  
	 */
    protected void onDestroy()
    {
    	super.onDestroy();
    	if(mydb != null && mydb.isOpen()){
    		try {
    			mydb.close();
    		} catch (Exception e) {
    			
    		}
    	}
    }
    
 
    protected void onStart()
    {
    	super.onStart();
    }
	
    /** Called when any of the buttons are clicked.
	 *  
	 */
	public void onClick(View v) {
		
		int checkedItemsCount, i, position; 
		StringBuffer sb = new StringBuffer(512);
		boolean filesSelected = false;
		
		if (v == close) {
			 // The array maps list positions to checked state and may keep entries whose value is
			 // false after unchecking, so valueAt is tested. Example: {0:true, 2:false, 3:true}
			 // appends objList items 0 and 3, each followed by a newline.
			 SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
		     if(checkedItems == null) {
		    		Toast.makeText(this, "Song list not selected!", Toast.LENGTH_LONG).show();
		    		finish();
		     } else {
		    	 checkedItemsCount = checkedItems.size();
				     for(i=0; i<checkedItemsCount; i++) {
				    	
				    	 position = checkedItems.keyAt(i);
				    	 boolean isChecked = checkedItems.valueAt(i);
				    	 if(isChecked)
				    	 {
				    						
							// Positions index objList directly, because the adapter shows objList
							// in its own order.
							DirObj dirobj = objList.get(position);
							sb.append(dirobj.name);
							sb.append("\n");
	        				filesSelected = true;
				    	 }
				     } // For loop
		     
				     // send filelist to parent activity.
				     if(filesSelected)
	        		{		
								// The newline-joined list is stored under SONGLIST, and commit
								// writes it synchronously before the result is set.
								SharedPreferences settings = getSharedPreferences("JUKEBOX", MODE_PRIVATE);
	        					SharedPreferences.Editor edit = settings.edit();
	        					edit.putString("SONGLIST", sb.toString());
	        					edit.commit();		
	        					setResult(RESULT_OK);
	        		} else {
	        			// With nothing checked, SONGLIST is left unchanged and RESULT_CANCELED is
	        			// reported.
	        			setResult(RESULT_CANCELED);
	        		}
						finish();   
		     } // else
        } else if(v == all_close) {

        	    
        			// Every loaded item is taken regardless of checks; an empty list gives
        			// RESULT_CANCELED.
        			for(DirObj tmpobj: objList){
	        				sb.append(tmpobj.name);
	        				sb.append("\n");
	        				filesSelected = true;
	        			
        			} // for
        			
	        		if(filesSelected)
	        		{		
	        				SharedPreferences settings = getSharedPreferences("JUKEBOX", MODE_PRIVATE);
	        				SharedPreferences.Editor edit = settings.edit();
	        				edit.putString("SONGLIST", sb.toString());
	        				edit.commit();
	        				setResult(RESULT_OK);
	        		} else
	        			setResult(RESULT_CANCELED);
	        		finish();
        }
	}
	
	
    /**
     * A path is accepted only if it names an existing file that is not a directory and whose name
     * ends with one of the listed suffixes. Suffixes are matched case-sensitively and without a
     * dot, so "a.mp3" passes and "a.MP3" does not.
     */
    public boolean acceptFile(String filestr) {
		
		File file;
		file = new File(filestr);
		if(file.exists() == false)
			return false;
		if(file.isDirectory() == true)
			return false;

		if(filestr.endsWith("3gp") == true || filestr.endsWith("mp4") == true || 
				filestr.endsWith("m4a") == true || filestr.endsWith("mp3") == true ||
				filestr.endsWith("mid") == true || filestr.endsWith("xmf") == true ||
	            filestr.endsWith("mxmf") == true || filestr.endsWith("rtttl") == true ||
	            filestr.endsWith("rtx") == true || filestr.endsWith("ota") == true ||
	            filestr.endsWith("imy") == true || filestr.endsWith("ogg") == true ||
	            filestr.endsWith("wav") == true || filestr.endsWith("m4a") == true)
			return true;
		return false;
	}
	/** fetch bookmarked objects list of a folder  with a async thread.
	 *  
	 */
    public void fetchBookmarks()
    {
    	Message msg ;
    	try {
    		boolean msgsent = false;
    		if(mydb == null || !mydb.isOpen()) {
    			mydb = (new DatabaseHelper(this)).getWritableDatabase();
    		}
    		// String.valueOf turns a null folder into the text "null" rather than passing null as
    		// a bind argument.
    		mycursor = mydb.rawQuery(selectQryStr, new String[] {String.valueOf(folder)});
    		// On an empty result the cursor is already after the last row, so the loop body never
    		// runs.
    		mycursor.moveToFirst();
    		
    		while(!mycursor.isAfterLast())
    		{
    			mycursor.getInt(0);
    			// Column 1 is objname from the select list; column 0 is the _id.
    			String name = mycursor.getString(1);
    			
    			if(acceptFile(name) == true)
    			{
    				DirObj dobj = new DirObj(name, 0, 0);
    			
    				// Each accepted row is posted on its own, so the list grows while the cursor
    				// is still being read.
    				msg = handler.obtainMessage(1, dobj);
    				handler.sendMessage(msg);
    				msgsent = true;
    			}
    			
    			mycursor.moveToNext();
    		}
    		
    		mycursor.close();
    		// The rows are read, so the database is closed here too: the screen may already be
    		// destroyed, and onDestroy only closes a database opened before it.
    		mydb.close();
    		// CLOSE_PBAR is posted here only when no row was accepted; the finally block posts
    		// another one in every case, and each one only hides the progress views and redraws.
    		if( msgsent == false) {
    			msg = handler.obtainMessage(CLOSE_PBAR);
        		handler.sendMessage(msg);
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
   			 msg = handler.obtainMessage(1, "Failed to fetch bookmarks. Error: "+e.getMessage());
   			 msg.what = TOAST_MSG;
			 handler.sendMessage(msg);
			 return;
    	} finally {
    		// This runs after the return in catch as well, so an error posts both the toast and
    		// CLOSE_PBAR.
    		msg = handler.obtainMessage(CLOSE_PBAR);
    		handler.sendMessage(msg);
    	}
    	
    }
    
    /**Refresh bookmarked objects list of a folder  with a async thread.
	 *  
	 */
    public void reFetchBookmarks()
    {
    	Message msg ;
    	try {
    		// fetchBookmarks closes the database after reading, so it is reopened here when
    		// needed.
    		if(mydb == null || !mydb.isOpen()) {
    			mydb = (new DatabaseHelper(this)).getWritableDatabase();
    		}
    		// The new cursor is left in mycursor; the CLOSE_PBAR posted below only hides the
    		// progress views and redraws objList.
    		mycursor = mydb.rawQuery(selectQryStr, new String[] {String.valueOf(folder)});

    	} catch (Exception e) {
    		e.printStackTrace();
   			 msg = handler.obtainMessage(1, "Failed to fetch bookmarks. Error: "+e.getMessage());
   			 msg.what = TOAST_MSG;
			 handler.sendMessage(msg);
			 return;
    	} finally {
    		msg = handler.obtainMessage(CLOSE_PBAR);
    		handler.sendMessage(msg);
    	}
    	
    }
}
