/*
 * Walks external storage for media files, shows them newest first as a multiple-choice list, and
 * hands the picked paths back through shared preferences. onCreate reads the "ISMUSIC" extra, sets
 * up an ArrayAdapter over objList, and starts a thread running getFileReport. That method collects
 * DirObj entries with getDirSize, sorts them, and posts each one to handler. The handler runs on
 * the UI thread, appends to objList and redraws. onClick joins the checked paths, or all of them,
 * with newlines, stores them under SONGLIST in the JUKEBOX preferences, sets the result, and
 * finishes.
 */
package com.talnevan.net.android.storagereport;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SongSelection extends ListActivity implements View.OnClickListener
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
			// Rows show the full absolute path, styled with the shared font settings from
			// MyConstants, and the size view is hidden.
			TextView dirnameView = (TextView) newView.findViewById(R.id.dirname);
			CheckBox box = (CheckBox) newView.findViewById(R.id.itemCheckBox);
			TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize);
			DirObj dirobj = (DirObj) getItem(position);
			File file = new File(dirobj.name);
			dirnameView.setText(file.getAbsolutePath());
			dirsizeView.setVisibility(View.GONE);
			dirnameView.setTextSize(MyConstants.fontSize);
			dirnameView.setTextColor(MyConstants.fontColor);
			dirnameView.setTypeface(MyConstants.fontFamily);
			return newView;
		}

		public boolean hasStableIds() {
			return true;
		}
	}
	

	String srcDir;
	ListView dirListView;
	TextView dirTxtView;
	TextView spaceView;
	Button close;
	Button all_close;
	ProgressBar pbar;
	ProgressBar pbarh;
	ListView listView;
	myArrayAdapter<DirObj> aa;
	ArrayList<DirObj> objList;
	/**
	 * Item messages use what 1, so any what other than CLOSE_PBAR is taken as a DirObj.
	 */
	static final int CLOSE_PBAR=10;
	/**
	 * When true, the scan starts at the Music folder under external storage if that folder exists.
	 */
	boolean isMusic = false;
	
	
    /**
     * Created on the main thread during construction, so handleMessage and all changes to objList
     * run on the UI thread.
     */
    Handler handler = new Handler() {
			@Override
  			public void handleMessage(Message msg)
  			{
  				dirTxtView.setVisibility(View.GONE);
  				pbar.setVisibility(View.GONE);
  				
  				if(msg.what != CLOSE_PBAR)
  					objList.add((DirObj) msg.obj);
  				
  				aa.notifyDataSetChanged();
  			}
			};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.songselection);
        // getExtras is null when the activity is started with no extras, so callers have to supply
        // a bundle; a missing ISMUSIC key defaults to false.
        isMusic = getIntent().getExtras().getBoolean("ISMUSIC", false);
        
        dirTxtView = (TextView) findViewById(R.id.multichoice_txt);;
        close = (Button) findViewById(R.id.close);
        all_close = (Button) findViewById(R.id.songselectall_close);
        pbar       = (ProgressBar) findViewById(R.id.progressbar_multichoice);
         
        close.setOnClickListener(this);
        all_close.setOnClickListener(this);
       
        objList = new ArrayList<DirObj>();
        aa = new myArrayAdapter<DirObj>(this,
                R.layout.checkable_objitem,
                objList);
        setListAdapter(aa);
        
        listView = getListView();
        
        // Multiple choice mode lets the ListView keep checked positions, which onClick reads back.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        // The storage walk can be long, so it runs off the UI thread and reports only through
        // handler.
        Thread feedThread =  new Thread(new Runnable() {
			
			public void run() {
				getFileReport();
			}
		});
		feedThread.start();
    	
    }
    
    protected void onStart()
    {
    	super.onStart();
    }
	
    /** Callback function when any of the buttons are clicked 
	 *  
	 */
	public void onClick(View v) {

		int checkedItemsCount, i, position; 

		if (v == close) {
		     // The array maps list positions to checked state and can hold false entries after
		     // unchecking, so valueAt is tested per entry. Example: {1:true, 4:false} appends only
		     // objList item 1 and a newline.
		     SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
		     if(checkedItems == null) {
		    		Toast.makeText(this, "Song list not selected!", Toast.LENGTH_LONG).show();
		    		finish();
		     } else {
		    	 checkedItemsCount = checkedItems.size();
		    	 
		    	 StringBuffer sb = new StringBuffer(512);
		    	 boolean filesSelected = false;
		    	 
				     for(i=0; i<checkedItemsCount; i++) {
				    	
				    	 position = checkedItems.keyAt(i);
				    	 boolean isChecked = checkedItems.valueAt(i);
				    	 if(isChecked)
				    	 {
				    						
							// objList order matches the list order, so the checked position
							// indexes it directly.
							DirObj dirobj = objList.get(position);
							sb.append(dirobj.name);
							sb.append("\n");
	        				filesSelected = true;
				    	 }	
				     } // For
		     
				     if(filesSelected)
					{		
						// commit writes synchronously, so SONGLIST holds the newline-joined paths
						// before RESULT_OK reaches the caller.
						SharedPreferences settings = getSharedPreferences("JUKEBOX", MODE_PRIVATE);
					 	SharedPreferences.Editor edit = settings.edit();
					 	edit.putString("SONGLIST", sb.toString());
						edit.commit();		
						setResult(RESULT_OK);
					} else {
						// With nothing checked, SONGLIST is left as it was.
						setResult(RESULT_CANCELED);
					}
	        		
					finish();
			   }// else
        } else if(v == all_close) {

	    	 StringBuffer sb = new StringBuffer(512);
	    	 boolean filesSelected = false;
	    	 
    		 // Every listed file is taken; an empty list gives RESULT_CANCELED.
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
			} else {
				setResult(RESULT_CANCELED);
			}

			finish();
          
        }
	}
	
	
	/*
	 * collect media files under external storage and post them sorted by modification date.
	*/
	public void getFileReport()
	{
		// Entries are gathered into a local list first, so sorting is done before anything reaches
		// objList.
		ArrayList<DirObj> thFileList = new ArrayList<DirObj>();
		
		try {
			
		    File sdpath = Environment.getExternalStorageDirectory();
		    if(isMusic)
		    {
		    	String musicdir = sdpath.getAbsolutePath()+File.separator+"Music";
			    File musicFile = new File(musicdir);
			    // The scan falls back to the storage root when Music is missing or is not a
			    // directory.
			    if(musicFile.isDirectory())
			    	getDirSize(musicFile, thFileList);
			    else
			    	getDirSize(sdpath, thFileList);
		    } else {
		    	getDirSize(sdpath, thFileList);
		    }
		    
		    // sort data based on modification date, newest first.
		    
		    Collections.sort(thFileList, new Comparator() {
		    	// This sorts by lastModified, newest first: a file with lastModified 2000 comes
		    	// before one with 1000, because compare(the 1000 file, the 2000 file) returns 1.
		    	// Comparing the values rather than subtracting them avoids a long-to-int overflow.
		    	public int compare(Object a, Object b) {
					DirObj o1 = (DirObj)a;
					DirObj o2 = (DirObj)b;

					if(o2.lastModified > o1.lastModified)
						return 1;
					else if(o2.lastModified < o1.lastModified)
						return -1;
					else
						return 0;
				}
			});
		  
    
		  
			boolean msgsent = false;
			// Each entry is posted separately, and the first one hides the progress views.
			for(DirObj tmpobj: thFileList){
				 Message msg = handler.obtainMessage(1, tmpobj);
			   	 handler.sendMessage(msg);
			   	 msgsent = true;
			  	 
			} // For
			
			// An empty result still needs one message so that the progress views are hidden.
			if(msgsent == false)
			{
				Message msg = handler.obtainMessage(CLOSE_PBAR);
		  	 	handler.sendMessage(msg);
			}
		}  catch (Exception e) {
			// An exception is only logged, and entries posted before it stay in the list.
			e.printStackTrace();
		}
	}	
	
	
	
	/**
	 * Returns the total byte size of accepted files at or below dir and appends a DirObj for each
	 * one to thFileList. Example: a folder holding a.mp3 of 100 bytes, notes.txt, and a subfolder
	 * with b.ogg of 50 bytes returns 150 and adds two entries.
	 */
	long getDirSize(File dir, ArrayList<DirObj> thFileList) 
	{
		   long size = 0;
		   try {
			   if(dir.isFile())
			   {
				   	if(acceptFile(dir.getName()) == true)
				   	{
					   size = dir.length();
					   long lastModified = dir.lastModified();
					   DirObj dobj = new DirObj(dir.getAbsolutePath(), size, lastModified);
				   		thFileList.add(dobj);
				   	}
			   } else if (dir.isDirectory()) {
				   File[] subFiles = dir.listFiles();
				   // listFiles returns null for an unreadable directory, which then adds nothing
				   // and counts 0.
				   if(subFiles != null) {
				       for(File file : subFiles) {
				    	   
				           if(file.isFile()) {	
				           	
				           	if(acceptFile(file.getName()) == true)
				           	{
				           		
				           		long filesize = file.length();
				           		long lastModified = file.lastModified();
				           		size += filesize;
				           		DirObj dobj = new DirObj(file.getAbsolutePath(), filesize, lastModified);
				           		
				           		thFileList.add(dobj);
				           	}
							
				           } else {
				           		// Any entry that is not a plain file is recursed into; an entry
				           		// that is neither a file nor a directory gives 0.
				           		size += getDirSize(file, thFileList);
				           }
				       }
				   }
			   }
		   }
		   catch(java.lang.OutOfMemoryError e){
			 // skip the rest of this directory
		   }catch(java.lang.StackOverflowError e){
			 // skip the rest of this directory
		   }

		   // If an OutOfMemoryError or StackOverflowError was caught, this is the size counted
		   // before it, and the entries already added stay in thFileList.
		   return size;
	}
	
	/**
	 * Unlike SongBookmarks.acceptFile, this tests only the name suffix, case-sensitively and
	 * without a dot, and does not check that the file exists.
	 */
	public boolean acceptFile(String filestr) {
		
		return  filestr.endsWith("3gp") == true || filestr.endsWith("mp4") == true || 
				filestr.endsWith("m4a") == true || filestr.endsWith("mp3") == true ||
				filestr.endsWith("mid") == true || filestr.endsWith("xmf") == true ||
	            filestr.endsWith("mxmf") == true || filestr.endsWith("rtttl") == true ||
	            filestr.endsWith("rtx") == true || filestr.endsWith("ota") == true ||
	            filestr.endsWith("imy") == true || filestr.endsWith("ogg") == true ||
	            filestr.endsWith("wav") == true || filestr.endsWith("m4a") == true;
	            
	}	
}
