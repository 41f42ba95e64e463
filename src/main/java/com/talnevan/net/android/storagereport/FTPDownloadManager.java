/*
 * Shows a menu of FTP download actions, each with an icon, above a bar and a text line that show
 * how full external storage is. onCreate builds the three labels from string resources and hands
 * them to the inner adapter. The adapter asks getIcon4file for each row's icon by comparing the
 * row's label with those same resources. onStart refreshes the storage figures each time the
 * screen becomes visible. A tap matches the row's label again and then starts the file-selection
 * screen, starts the download screen, or closes this one.
 */
package com.talnevan.net.android.storagereport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FTPDownloadManager extends BaseListActivity {
	/**
	 * Menu labels in display order. Both the click handler and the adapter read this list, so an
	 * entry's text also serves as its key.
	 */
	ArrayList<String> ListItems;
	myArrayAdapter<String> aa;
	Drawable remotefolder48_img, download_img, exit48_img;
	String targetObj = null;
	ProgressBar pbar;
	File sdpath;
	TextView spaceView;
	public void loadIcons() {
		remotefolder48_img = getResources().getDrawable(R.drawable.remotefolder48x48);
		download_img = getResources().getDrawable(R.drawable.download48x48);
		exit48_img = getResources().getDrawable(R.drawable.exit48x48);
	}
	/**
	 * Picks the icon by text equality against the string resources used in onCreate. Any unmatched
	 * label falls back to the download icon, so the result is null only while loadIcons has not
	 * yet run.
	 */
	Drawable getIcon4file(String listtext)
	{
		Drawable image;
		if(listtext.equals(getString(R.string.ftpdownload_file4download))) {
			image = remotefolder48_img;
		} else if (listtext.equals(getString(R.string.ftp_download))) {
			image = download_img;
		} else if (listtext.equals(getString(R.string.storagereport_close))) {
			image = exit48_img;
		} else {
			image = download_img;
		}
		return image;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		spaceView = (TextView)findViewById(R.id.main_space_stats);
		pbar = (ProgressBar)findViewById(R.id.progressbar_Horizontal);
		showAd();
		ListItems = new ArrayList<String>();
        ListItems.add(getString(R.string.ftpdownload_file4download));
        ListItems.add(getString(R.string.ftp_download));
        ListItems.add(getString(R.string.storagereport_close));
        // Loaded before the adapter is set, because getIcon4file reads these fields when rows are
        // drawn.
        loadIcons();
        aa = new myArrayAdapter<String>(this, R.layout.simplelistelement, ListItems);
  		setListAdapter(aa);
  		sdpath = Environment.getExternalStorageDirectory();
	}
	@Override
	protected void onStart() {
		super.onStart();
	    String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable, mExternalStorageWriteable;
	    sdpath = Environment.getExternalStorageDirectory();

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
	    // Storage figures are computed only for a writable mount. In the other two states a toast
	    // appears, and the bar and text keep whatever they last showed.
	    if(!mExternalStorageAvailable) {
	    	Toast.makeText(getApplicationContext(), "WARNING: External storage media not mounted!!", Toast.LENGTH_LONG).show();
	    } else if (!mExternalStorageWriteable) {
	    	Toast.makeText(getApplicationContext(), "WARNING: External storage media is not mounted in writable mode!!", Toast.LENGTH_LONG).show();
	    } else 
	    {
	    	StatFs stat = new StatFs(sdpath.getAbsolutePath());
	    	double blockCount = stat.getBlockCount();
	    	double blockSize = stat.getBlockSize();
	    	// Casting to double before multiplying keeps a large block count times block size from
	    	// overflowing int arithmetic.
	    	double totalSize = (double) stat.getBlockCount() * stat.getBlockSize(); // in BYTES
	    	double freeSpace = ((double) stat.getAvailableBlocks() * stat.getBlockSize()); // in BYTES
	    	double gb, totalSize_gb, freeSpace_gb;
	    	gb = 1024*1024*1024;
	    	totalSize_gb = totalSize / gb;
	    	freeSpace_gb = freeSpace / gb;
	    	// Both sizes are truncated to two decimals, e.g. 16,000,000,000 bytes gives 14.90 and
	    	// 4,000,000,000 bytes gives 3.72, so used becomes 11.18.
	    	totalSize_gb = Math.floor(100*totalSize_gb)/100;
	    	freeSpace_gb = Math.floor(100*freeSpace_gb)/100;
	    	double usedSize_gb = totalSize_gb - freeSpace_gb;
    	
			// Uses the truncated values: 11.18 / 14.90 * 100 is about 75.03, which casts to 75. If
			// total truncates to 0, then 0/0 is NaN, and the cast yields 0.
			int used_percent = (int)((usedSize_gb/totalSize_gb)*100);
			pbar.setProgress(used_percent);
	    	String totalSize_str = Double.toString(totalSize_gb)+"GB";
	    	String freeSpace_str = Double.toString(freeSpace_gb)+"GB";
	    	String space_str = "SD CARD Storage: Total ="+totalSize_str+" Free ="+freeSpace_str;
	    	spaceView.setText(space_str);
	    }
	}
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
			if(ListItems.get(position).equals(getString(R.string.ftpdownload_file4download)))
			{
				// Writing null for FTPDOWNLOADLIST removes that key, so any earlier selection
				// stored under it is gone before the selection screen opens.
				SharedPreferences settings = getSharedPreferences("FTPCONFIG", MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("FTPDOWNLOADLIST", null);
				edit.commit();
	    		Intent intent = new Intent(this, SelectFileListForDownload.class);
	    		startActivity(intent);
			}  
			else if (ListItems.get(position).equals(getString(R.string.ftp_download)))
	    	{
	    		startActivity(new Intent(this, FTPDownload.class));
	    	}
	    	else if (ListItems.get(position).equals(getString(R.string.storagereport_close)))
	    	{
	    		// Closes this menu and returns to the screen that started it.
	    		finish();
	    	}
	}
	/**
	 * Row adapter that wraps the inflated row layout in a LinearLayout and sets a left-hand icon
	 * chosen from the row text.
	 */
	private class myArrayAdapter<T> extends ArrayAdapter<T>
	{
		int resource;
		public myArrayAdapter(Context context, int _resource, ArrayList<T> items) {
			super(context, _resource, items);
			resource = _resource;
		}
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout newView;
			// A fresh row inflates the layout into the new LinearLayout with attachToRoot true, so
			// the wrapper holds the layout's views.
			if (convertView == null) { 
				newView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;  
				vi = (LayoutInflater)getContext().getSystemService(inflater); 
				vi.inflate(resource, newView, true);	
			} else { 
				// A recycled row is assumed to be a wrapper this adapter built earlier, so the
				// cast holds.
				newView = (LinearLayout) convertView;
			} 
			TextView textView = (TextView)newView.findViewById(R.id.test4listelem);
			// Reads the activity's ListItems, which is the same list passed to the constructor.
			textView.setText(ListItems.get(position).toString());
			Drawable image = getIcon4file(ListItems.get(position).toString());
			if (image != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds( image, null, null, null);
			}
			return newView;
		}   
	}
}
