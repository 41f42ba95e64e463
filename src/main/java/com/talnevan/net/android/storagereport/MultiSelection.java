/*
 * Lets the user check several entries in a directory and saves their full paths for a later paste.
 * A background thread lists the directory's direct children through getExplorerDirSize and posts
 * each one as a DirObj to the handler, which appends it to objList on the UI thread. srcDir holds
 * the directory currently shown and is the prefix for the saved paths. On close, the checked
 * positions become newline-separated paths written to the COPYPASTE preferences with COPYALLOBJ
 * set to true, and the result is RESULT_OK only when at least one item was checked.
 */
package com.talnevan.net.android.storagereport;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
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
import java.util.List;

public class MultiSelection extends ListActivity implements View.OnClickListener{

	myArrayAdapter<DirObj> aa;
	ArrayList<DirObj> objList;
	ListView listView = null;
	TextView dirTxtView;
	Button close;
	TextView spaceView;
	ProgressBar pbar, pbarh;
	static final int CLOSE_PBAR = 10;
	ListView dirListView;
	/**
	 * The directory currently listed. It is first set from the ObjName extra and changes when
	 * onActivityResult moves to a parent or child directory.
	 */
	String srcDir;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.multichoicelist);
		Bundle extras = getIntent().getExtras(); 
        srcDir = extras.getString("ObjName");
        
		dirTxtView = (TextView)findViewById(R.id.multichoice_txt);
		close = (Button)findViewById(R.id.close);
		pbar = (ProgressBar)findViewById(R.id.progressbar_multichoice);	
		close.setOnClickListener(this);

		File fileobj = new File(srcDir);
		if(!fileobj.exists()) {
			Toast.makeText(getApplicationContext(), "Error: Directory " + srcDir + " no longer exist!!", Toast.LENGTH_LONG).show(); 
			setResult(RESULT_CANCELED);
			finish();
		}
		if(!fileobj.isDirectory()) {
			Toast.makeText(getApplicationContext(), "Error: " + srcDir + " is not a directory!!", Toast.LENGTH_LONG).show(); 
			setResult(RESULT_CANCELED);
			finish();
		}
		// Initialize the ArrayList that will contain the data for the ListView
		objList = new ArrayList<DirObj>();

		// Set our custom array adapter as the ListView's adapter.
		aa = new myArrayAdapter<DirObj>(this, R.layout.checkable_objitem, objList);
		setListAdapter(aa);
		
		listView = getListView();
		// Multiple-choice mode makes the ListView track which positions are checked, which onClick
		// reads; turning off item focus keeps row taps from being taken by focusable child views.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		 // Create and start the thread that explores the dir
		Thread feedThread = new Thread(new Runnable(){
			public void run() {
				exploreFiles(srcDir);
			}
		});
		feedThread.start();
	} 
	
	
	
 	 
	// Called when a started activity returns; explores the chosen directory.
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // Defaults to the current srcDir, so any result other than RESULT_OK with EXPLORE set to
	   // "true" simply re-lists the same directory.
	   String inputDir2Explore = srcDir;
	   super.onActivityResult(requestCode, resultCode, data);

	   if (resultCode==RESULT_OK && requestCode==1) {
		   // With RESULT_OK and request code 1, the returned intent must carry the EXPLORE extra.
		   String explorestr = data.getStringExtra("EXPLORE");
		   if(explorestr.equalsIgnoreCase("true")) {
		   
		   inputDir2Explore = data.getStringExtra("DIR2EXPLORE");
		   if(inputDir2Explore != null) {
			// ".." lists the parent and makes it srcDir, so checked paths after this are built
			// from the parent.
			if(inputDir2Explore.equalsIgnoreCase("..")) {
				File tmpFile = new File(srcDir);
				inputDir2Explore = tmpFile.getParent();
				srcDir = inputDir2Explore;
			}
			else {
				srcDir = inputDir2Explore;
			}
			 // If the target is missing or is not a directory, a toast is shown and the method
			 // returns without reloading the list.
			 File tmpdir = new File(inputDir2Explore);
				if(!tmpdir.exists()) {
				Toast.makeText(getApplicationContext(), "Error: Directory " + inputDir2Explore + " no longer exist!!", Toast.LENGTH_LONG).show(); 
				return;
			}
			if(!tmpdir.isDirectory()) {
				Toast.makeText(getApplicationContext(), "Error: " + inputDir2Explore + " is not a directory!!", Toast.LENGTH_LONG).show(); 
				return;
			}
		   }
	   }
	   }
	   final String dir2explore = inputDir2Explore;
	   // Any directory other than the external storage root gets a ".." row first, so the user can
	   // move up; at the root, no parent row is shown.
	   objList.clear();
		if(!dir2explore.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			DirObj dobj = new DirObj("..", 0, true);
			objList.add(dobj);
			aa.notifyDataSetChanged();  
		}
		
	   // Create and start the thread that explores the dir
	   Thread feedThread = new Thread(new Runnable(){
		public void run() {
			exploreFiles(dir2explore);
		}
	   });
	   feedThread.start(); 
	 }	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	public void onClick(View v) {
		if (v == close) {
			 // The sparse array can hold positions that were unchecked again, which is why each
			 // valueAt is tested and not just the keys.
			 SparseBooleanArray checkedItems = listView.getCheckedItemPositions(); 
			 if(checkedItems == null) {
			        Toast.makeText(this, "No files selected for copy!", Toast.LENGTH_LONG).show();  
			        finish();
			        return;
			 }
		     int checkedItemsCount = checkedItems.size();
		     StringBuffer sb = new StringBuffer(512);
		     boolean filesSelected = false;
		     for (int i = 0; i < checkedItemsCount; ++i) {
		        int position = checkedItems.keyAt(i);

		        boolean isChecked = checkedItems.valueAt(i);
		        if(isChecked) {
		        DirObj dirobj = objList.get(position);
		        // Directory names already end in a separator. For example, srcDir "/sdcard/Music"
		        // and item "Rock/" produce "/sdcard/Music/Rock/".
		        sb.append(srcDir + File.separator + dirobj.name);
		        sb.append("\n");
		        filesSelected = true;
		        }
		     }
		 
		     if(filesSelected) {
		     	// commit writes synchronously, so the stored paths are in place before finish
		     	// returns control to the caller.
		     	SharedPreferences settings = getSharedPreferences("COPYPASTE", MODE_PRIVATE);
		        SharedPreferences.Editor edit = settings.edit();
		        edit.putBoolean("COPYALLOBJ", true);
		        edit.putString("COPYALLOBJSTR", sb.toString());
		        edit.commit();
		        setResult(RESULT_OK);
		     }
		     else {
		    		setResult(RESULT_CANCELED);
		     }
		     finish();
		}
	}
	
	/**
	 * The parameter hides the srcDir field; the thread passes the directory it was started for.
	 */
	public void exploreFiles(String srcDir) {
		ArrayList<DirObj> thObjList = new ArrayList<DirObj>();
		
		try {
    		try {
				File srcDirFile = new File (srcDir);
				// The whole listing is built before any message is posted, so rows appear only
				// after the directory has been read completely.
				getExplorerDirSize(srcDirFile, thObjList);
				boolean msgsent = false;
				for (DirObj tmpobj : thObjList) {
		        Message msg = handler.obtainMessage(1, tmpobj);
		        handler.sendMessage(msg);
		        msgsent = true;
				}
				// An empty or unreadable directory still sends CLOSE_PBAR, so the progress bar is
				// hidden.
				if (!msgsent) {
	                Message msg1 = handler.obtainMessage(CLOSE_PBAR);
	                handler.sendMessage(msg1);
				}
    		} catch (Exception e) {
                e.printStackTrace();
            }				
		} 
		finally {
		}
	}
	

	
	// Need handler for callbacks to the UI thread
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dirTxtView.setVisibility(View.GONE);
			pbar.setVisibility(View.GONE);
			if (msg.what == CLOSE_PBAR) {
				
			}
			else {
				objList.add((DirObj)msg.obj);
			}
			aa.notifyDataSetChanged();
		}
	};
	
	/**
	 * Adds one DirObj for each direct child of dir, without recursion. Files keep their plain
	 * names, while directories get a trailing separator and the directory flag. The size comes
	 * from File.length in both cases. If dir is not a directory or listFiles returns null, nothing
	 * is added.
	 */
	void getExplorerDirSize(File dir, ArrayList<DirObj> thObjList) {
		long size = 0;
		if (dir.isDirectory()) {
			File[] subFiles = dir.listFiles();
			if (subFiles != null) {
				for (File file : subFiles) {
					DirObj dobj;
					if (file.isFile()) {
						size = file.length();
						dobj = new DirObj(file.getName(), size, false);
						thObjList.add(dobj);
					} else {
						size = file.length();
						dobj = new DirObj(file.getName() + File.separator, size, true);
						thObjList.add(dobj);
					}
				}
			}
		} 

	}
	
	private class myArrayAdapter<E> extends ArrayAdapter<E> {
		int resource;
		
		/**
		 * Reports stable ids, which the list view takes into account when it keeps track of
		 * checked rows.
		 */
		@Override
	    public boolean hasStableIds() {
	    	return true;
	    }

		public myArrayAdapter(Context _context, int _resource, List<E> items) {
			super(_context, _resource, items);
			resource = _resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView;

			if (convertView == null) {
				// inflate a new view
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(inflater);

				newView = vi.inflate(resource, null);
			} else {
				// reuse the existing view
				newView = convertView;
			}

			TextView dirnameView = (TextView)newView.findViewById(R.id.dirname);
			CheckBox box = (CheckBox)newView.findViewById(R.id.itemCheckBox);
			TextView dirsizeView = (TextView)newView.findViewById(R.id.dirsize);
			DirObj dirobj= (DirObj) getItem(position);
			dirnameView.setText(dirobj.name);
			// Files show their size in KB; directories show "<DIR>", and the ".." row shows
			// "<PARENT DIR>".
			if(!dirobj.isDir) {
				double sizeinKB = dirobj.size/(1024);
				String size_str = Double.toString(sizeinKB) + " KB";
				dirsizeView.setText(size_str);		
			}
			else {
				if(dirobj.name.equalsIgnoreCase("..")) {
					dirsizeView.setText("<PARENT DIR>");
				}
				else {
					dirsizeView.setText("<DIR>");
				}	
			}
			// Uses the global font settings, so changes made on the preference screen show up the
			// next time rows are drawn.
			dirnameView.setTextSize(MyConstants.fontSize);
			dirnameView.setTextColor(MyConstants.fontColor);
			dirnameView.setTypeface(MyConstants.fontFamily);
			dirsizeView.setTextSize(MyConstants.fontSize);
			dirsizeView.setTextColor(MyConstants.fontColor);
			dirsizeView.setTypeface(MyConstants.fontFamily);
			return newView;
		}
	}
}
