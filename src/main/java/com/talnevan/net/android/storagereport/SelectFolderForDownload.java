/*
 * Lists the folders under external storage so the user can pick one. onCreate sets up the list and
 * starts a worker thread running getDirReport. That method walks the tree with getDirSize, sorts
 * the folders by path length and posts each one to handler. Only handler, which runs on the thread
 * that built the activity, changes dirList and the adapter. Tapping a row returns that folder's
 * path in the "SelectedFolder" extra with RESULT_OK and closes the activity.
 */
package com.talnevan.net.android.storagereport;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

	public class SelectFolderForDownload extends BaseListActivity implements   View.OnClickListener
	{
		ArrayList<DirObj> dirList;
		myArrayAdapter<DirObj> aa;
		TextView dirTxtView;
		ListView dirListView;
		ProgressBar pbar;
		ProgressBar pbarh;
		TextView spaceView;
		Drawable folder_img;
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.dirlist);
	        dirTxtView  = (TextView)findViewById(R.id.dir_txt);
			pbar = (ProgressBar) findViewById(R.id.progressbar_dir);
			spaceView = (TextView) findViewById(R.id.dirlist_space_stats);
			pbarh = (ProgressBar) findViewById(R.id.dirlist_progressbar_Horizontal);
			// The size stats and the horizontal bar stay hidden; rows show folder names only.
			spaceView.setVisibility(View.GONE);
			pbarh.setVisibility(View.GONE);

	  			showAd();


	        dirList = new ArrayList<DirObj>();
		    aa = new myArrayAdapter<DirObj>(this, R.layout.diritem, dirList);
	        setListAdapter(aa);
	        
	        folder_img = getResources().getDrawable(R.drawable.folder32x32);
		    // The walk can touch many files, so it runs off the UI thread and hands its results
		    // back only through handler messages.
		    Thread feedThread = new Thread(new Runnable() {
				public void run() {
		                 getDirReport();
		        }
		      });
		    feedThread.start();         
	    }
	    
	    public void onListItemClick(ListView lview,
	                                    View v, int position, long id) {
			DirObj dirobj = aa.getItem(position);
			// name holds the absolute path set in getDirSize.
			java.lang.String dirname = dirobj.name;
	    	Intent intent = getIntent();
	    	intent.putExtra("SelectedFolder",dirname);
			setResult(RESULT_OK, intent);
			finish();
	    }

	    protected void onStart() {
	        super.onStart();
	   }


		
	    public void onClick(View v) {
	    }

	public void getDirReport() {
			// Collects into a local list so the worker never touches dirList, which the UI thread
			// owns.
			ArrayList<DirObj> thDirList = new ArrayList<DirObj>();
			try {
					File sdpath = Environment.getExternalStorageDirectory();
					getDirSize(sdpath, thDirList);
					// shortest paths first
					Collections.sort(thDirList, new Comparator() {
						public int compare(Object o1, Object o2) {
							return ((DirObj) o1).name.length()
									- ((DirObj) o2).name.length();
						}
					});

					for (DirObj tmpobj : thDirList) {
						Message msg = handler.obtainMessage(1, tmpobj);
						handler.sendMessage(msg);
					}
			} catch(Exception e) {
				e.printStackTrace();
				
			}
		}
	  
	  
	  
	  /**
	   * Returns the total bytes of all files below dir. As it goes, it adds one DirObj per
	   * directory, after that directory's children have been summed. Plain files count toward the
	   * size but are not listed. A folder whose listFiles returns null is still listed, with size
	   * 0. An OutOfMemoryError or StackOverflowError stops that branch and returns the size summed
	   * so far.
	   */
	  long getDirSize(File dir,ArrayList<DirObj> thDirList) {
		  long size = 0;
		try {
			if (dir.isFile()) {
				size = dir.length();
			} else if (dir.isDirectory()) {
				File[] dirFiles = dir.listFiles();
				if (dirFiles != null) {
					long tmpsize;
					for (File file : dirFiles) {
						if (file.isFile()) {
							size += file.length();
						} else {
							tmpsize = getDirSize(file,thDirList);
							size += tmpsize;
						}
					}
				}
				DirObj dobj = new DirObj(dir.getAbsolutePath(), size);
				
					thDirList.add(dobj);				
			}
		} catch(java.lang.OutOfMemoryError e) {
			
		} catch(StackOverflowError e1) {
			
		}
		return size;
	}
	
	  private class myArrayAdapter<T> extends ArrayAdapter<T>
	    {
	    	int resource;
	    	
	    	public myArrayAdapter(Context context, int _resource,ArrayList<T> items) 
	    	{
	    		super(context, _resource, items);
	    		resource = _resource;
	    	}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout newView;
				// A new row is a LinearLayout that wraps the inflated item layout; recycled rows
				// are cast back to LinearLayout, so convertView must be one this method made.
				if (convertView == null) {
					newView = new LinearLayout(getContext());
					java.lang.String inflater = Context.LAYOUT_INFLATER_SERVICE;
					LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
					vi.inflate(resource, newView, true);
				} else {
					newView = (LinearLayout) convertView;
				}
				TextView dirnameView = (TextView)newView.findViewById(R.id.dirname);
				TextView dirsizeView = (TextView)newView.findViewById(R.id.dirsize);

				DirObj dirobj = (DirObj) getItem(position);
				
				dirnameView.setText(dirobj.name);
				dirnameView.setGravity(Gravity.LEFT);
				
				dirsizeView.setVisibility(View.GONE);
				return newView;
			}
	    }
	    
	  
		/**
		 * Built with the activity, so messages are handled on that thread; the first one also
		 * hides the loading text and spinner.
		 */
		Handler handler = new Handler()
		{
			  @Override
			  public void handleMessage(Message msg)
			  {
				  dirTxtView.setVisibility(View.GONE);
				  pbar.setVisibility(View.GONE);
				  dirList.add((DirObj)msg.obj);
			      aa.notifyDataSetChanged();
			  }
		};
}
