/*
 * Acts as the top FTP menu and sends the user to the configuration, remote listing, local folder,
 * upload or download screens. onCreate fills six labels from string resources and installs the
 * inner adapter, which draws each row with an icon that getIcon4file chooses by matching the label
 * text. onStart recomputes total and free external storage whenever the screen becomes visible.
 * onListItemClick identifies the tapped row by the same label comparisons and starts the matching
 * activity. For the local folder entry it first reads the saved download directory from the
 * FTPCONFIG preferences.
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

public class FTPManager extends BaseListActivity {
	/**
	 * Labels in display order. Their text is compared in both getIcon4file and onListItemClick, so
	 * a label change must stay in step with the string resources.
	 */
	ArrayList<String> ListItems;
	myArrayAdapter<String> aa;
	Drawable settings_img, folder48_img, remotefolder48_img, upload_img, download_img, exit48_img;
	String targetObj = null;
	ProgressBar pbar;
	File sdpath;
	TextView spaceView;
	/**
	 * Must run before rows are drawn, since the icon fields stay null until then and getView skips
	 * a null icon.
	 */
	public void loadIcons() {
		settings_img = getResources().getDrawable(R.drawable.settings48x48);
		folder48_img = getResources().getDrawable(R.drawable.folder48x48);
		remotefolder48_img = getResources().getDrawable(R.drawable.remotefolder48x48);
		upload_img = getResources().getDrawable(R.drawable.upload48x48);
		download_img = getResources().getDrawable(R.drawable.download48x48);
		exit48_img = getResources().getDrawable(R.drawable.exit48x48);
	}
	/**
	 * Chain of text comparisons against the menu's string resources. An unrecognized label gets
	 * the settings icon, so nothing null is returned once icons are loaded.
	 */
	Drawable getIcon4file(String listtext)
	{
		Drawable image;
		if(listtext.equals(getString(R.string.ftp_config))) {
			image = settings_img;
		} else if(listtext.equals(getString(R.string.ftp_remfilelist))) {
			image = remotefolder48_img;
		} else if (listtext.equals(getString(R.string.ftp_localfolder))) {
			image = folder48_img;
		} else if (listtext.equals(getString(R.string.ftp_upload))) {
			image = upload_img;
		} else if (listtext.equals(getString(R.string.ftp_download))) {
			image = download_img;
		} else if (listtext.equals(getString(R.string.storagereport_close))) {
			image = exit48_img;
		} else {
			image = settings_img;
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
        ListItems.add(getString(R.string.ftp_config));
        ListItems.add(getString(R.string.ftp_remfilelist));
        ListItems.add(getString(R.string.ftp_localfolder));
        ListItems.add(getString(R.string.ftp_upload));
        ListItems.add(getString(R.string.ftp_download));
        ListItems.add(getString(R.string.storagereport_close));
        // Icons are loaded before setListAdapter so the first layout pass finds them.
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
	    // Fetched again on every start rather than relying on the value from onCreate.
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
	    // Only a writable mount leads to the size calculation. A missing or read-only mount shows
	    // a toast and leaves the bar and text unchanged.
	    if(!mExternalStorageAvailable) {
	    	Toast.makeText(getApplicationContext(), "WARNING: External storage media not mounted!!", Toast.LENGTH_LONG).show();
	    } else if (!mExternalStorageWriteable) {
	    	Toast.makeText(getApplicationContext(), "WARNING: External storage media is not mounted in writable mode!!", Toast.LENGTH_LONG).show();
	    } else 
	    {
	    	StatFs stat = new StatFs(sdpath.getAbsolutePath());
	    	double blockCount = stat.getBlockCount();
	    	double blockSize = stat.getBlockSize();
	    	// The double cast on the first factor makes the whole product double, so large cards
	    	// do not overflow int.
	    	double totalSize = (double) stat.getBlockCount() * stat.getBlockSize(); // in BYTES
	    	double freeSpace = ((double) stat.getAvailableBlocks() * stat.getBlockSize()); // in BYTES
	    	double gb, totalSize_gb, freeSpace_gb;
	    	gb = 1024*1024*1024;
	    	totalSize_gb = totalSize / gb;
	    	freeSpace_gb = freeSpace / gb;
	    	// Truncation to two decimals: 32,000,000,000 bytes is about 29.80 GB, and
	    	// 10,000,000,000 bytes is about 9.31 GB.
	    	totalSize_gb = Math.floor(100*totalSize_gb)/100;
	    	freeSpace_gb = Math.floor(100*freeSpace_gb)/100;
	    	double usedSize_gb = totalSize_gb - freeSpace_gb;
    	
			// With those numbers, used is 20.49 and 20.49 / 29.80 * 100 is about 68.76, which the
			// cast truncates to 68. A total that truncates to 0 gives NaN, and the cast turns NaN
			// into 0.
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
		if(ListItems.get(position).equals(getString(R.string.ftp_config))) {
    		Intent intent = new Intent(this, FTPConfig.class);
    		startActivity(intent);
		}
		else if(ListItems.get(position).equals(getString(R.string.ftp_remfilelist))) {
    		Intent intent = new Intent(this, RemoteHostFileList.class);
    		startActivity(intent);
		}
		else if(ListItems.get(position).equals(getString(R.string.ftp_localfolder))) {
			// FTPDOWNLOADDIR is read from the same FTPCONFIG preferences that hold the download
			// list. Null means no folder was ever saved, and the toast then points the user to the
			// configuration screen.
			SharedPreferences settings = getSharedPreferences("FTPCONFIG", MODE_PRIVATE);
			String localDir = settings.getString("FTPDOWNLOADDIR", null);
			if(localDir == null) {
				Toast.makeText(getApplicationContext(), "Local Download Folder not selected! Update FTP Configuration.", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, FileExplorer.class);
				// The folder path travels under the "ObjName" extra for the explorer to open.
				intent.putExtra("ObjName", localDir);
	    		startActivity(intent);
			}
		}
		else if(ListItems.get(position).equals(getString(R.string.ftp_upload))) {
    		Intent intent = new Intent(this, FTPUploadManager.class);
    		startActivity(intent);
		}
		else if(ListItems.get(position).equals(getString(R.string.ftp_download))) {
    		// Opens the download menu.
    		Intent intent = new Intent(this, FTPDownloadManager.class);
    		startActivity(intent);
		}
		else if (ListItems.get(position).equals(getString(R.string.storagereport_close)))
    	{
    		// Closes this menu and returns to the screen that started it.
    		finish();
    	}
	}
	/**
	 * Adapter whose rows are the inflated layout inside a LinearLayout, with text and a left icon
	 * taken from the activity's list.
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
			// New rows inflate the row layout into a fresh LinearLayout. Recycled rows are cast
			// back, since only this adapter creates them.
			if (convertView == null) { 
				newView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;  
				vi = (LayoutInflater)getContext().getSystemService(inflater); 
				vi.inflate(resource, newView, true);	
			} else { 
				newView = (LinearLayout) convertView;
			} 
			TextView textView = (TextView)newView.findViewById(R.id.test4listelem);
			textView.setText(ListItems.get(position).toString());
			// The icon is looked up by the row's label through the enclosing activity's
			// getIcon4file.
			Drawable image = getIcon4file(ListItems.get(position).toString());
			if (image != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds( image, null, null, null);
			}
			return newView;
		}   
	}
}
