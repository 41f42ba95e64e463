/*
 * Lists installed packages in a multi-choice list and lets the user uninstall or back up the
 * checked ones, or open the restore screen. A worker thread reads and sorts the packages, then
 * posts them one at a time to `handler`. The handler runs on the main thread and is the only place
 * `objList` grows. Uninstall and backup each run on a new thread after a confirmation dialog. They
 * report through handler messages and end with `CLOSE_ACTIVITY`, which finishes the activity.
 * `onStart` shows total and free external storage and the used percentage.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstalledPackages extends BaseFragmentActivity implements View.OnClickListener {

	ProgressDialog MyDialog = null;
	Context context = null;
	java.lang.String srcDir;
	java.lang.String BackupDirStr=null;
	ArrayList<PackObj> objList;
	ListView listView;
	Button uninstall_btn,backup_btn,restore_btn;
	myArrayAdapter<PackObj> aa;
	ListView packListView;
	TextView packTxtView;
	ProgressBar pbar,pbarh;
	TextView spaceView;
	/**
	 * Message codes read by `handler.handleMessage` from `msg.what`.
	 */
	static final int TOAST_MSG =11;
	static final int CLOSE_PBAR = 10;
	static final int CLOSE_ACTIVITY=12;
	static final int DATA_MSG= 13;

	private ListView mListView;
	private ActionMode mode;
	
    // menu inflater
    private MenuInflater inflater;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message type hides the loading text and spinner. The first package posted, or
			// `CLOSE_PBAR` when there are none, therefore ends the loading state.
			packTxtView.setVisibility(View.GONE);	
			pbar.setVisibility(View.GONE);	

			switch (msg.what) {
			case TOAST_MSG:
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;

			case CLOSE_ACTIVITY:
			{
				// The progress dialog exists only if a backup ran. Any exception from dismissing
				// it is swallowed so the activity still finishes.
				if ( MyDialog != null)
				{
					try
					{
						MyDialog.dismiss();
					} catch (Exception e )
					{	}
				}
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			}
			case DATA_MSG:
			{
				PackObj tmpobj = (PackObj) msg.obj;
				objList.add(tmpobj);
			}
			break;	
			case CLOSE_PBAR:
				break;
			}	
			// Runs after every message, so the list redraws as each package arrives.
			aa.notifyDataSetChanged();
		}
	};

	/**
	 * Looks up the standard list view id once and caches it.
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
	 * When the list has header or footer views, its adapter is wrapped, so this returns the inner
	 * adapter instead.
	 */
	protected ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		} else {
			return adapter;
		}
	}

	/**
	 * Expects an item click listener to be registered on the list. `getOnItemClickListener`
	 * returns null otherwise.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		getListView().getOnItemClickListener().onItemClick(l, v, position, id);
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		inflater = getMenuInflater();

		// set action bar color
		ActionBar actionBar = getSupportActionBar();
		// Opaque ARGB colour for the action bar background.
		actionBar.setBackgroundDrawable(
				new ColorDrawable(
						0xFF663300));

		// show action bar
		actionBar.show();
		
		setContentView(R.layout.installedpacklist);
		context = this;
		
		listView = (ListView) findViewById(android.R.id.list);

		packTxtView = (TextView) findViewById(R.id.installedpack_txt);
		uninstall_btn=(Button) findViewById(R.id.uninstall);
		backup_btn=(Button) findViewById(R.id.backup);
		restore_btn = (Button) findViewById(R.id.restore);
		pbar = (ProgressBar) findViewById(R.id.progressbar_installedpack);
		spaceView = (TextView) findViewById(R.id.installedpack_space_stats);
		pbarh = (ProgressBar) findViewById(R.id.installedpack_progressbar_Horizontal); 

		showAd();
			
		uninstall_btn.setOnClickListener(this);
		backup_btn.setOnClickListener(this);
		restore_btn.setOnClickListener(this);
		// Backup root on external storage. It is rebuilt in `onStart` because the storage
		// directory is read each time the activity starts.
		BackupDirStr = Environment.getExternalStorageDirectory() + File.separator + 
				"storageoptimizer" + File.separator + "appbackup";

		objList = new ArrayList<PackObj>();
		// The adapter wraps `objList` itself, so rows added by the handler show up after
		// `notifyDataSetChanged`.
		aa = new myArrayAdapter<PackObj>(this, R.layout.packitem, objList);
		setListAdapter(aa);

		// Multiple choice lets the button handlers read the checked rows with
		// `getCheckedItemPositions`.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		listView.setItemsCanFocus(false);

		// Packages are read off the main thread. Results come back only through `handler`.
		Thread packThread = new Thread(new Runnable() {
			public void run() {
				getInstalledPackList();
			}
		});
		packThread.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		java.lang.String state = Environment.getExternalStorageState();
		File sdpath = Environment.getExternalStorageDirectory();
		BackupDirStr = Environment.getExternalStorageDirectory() + File.separator + 
				"storageoptimizer" + File.separator + "appbackup";

		boolean mExternalStorageWriteable = false;
		boolean mExternalStorageAvailable = false;

		// Classifies the storage state into available and writable. Only a writable mount goes on
		// to show the space figures.
		if ( Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = mExternalStorageWriteable;
		}
		else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageWriteable = false; 
			mExternalStorageAvailable = mExternalStorageWriteable;
		}

		if ( !mExternalStorageAvailable)
		{
			Toast.makeText(getApplicationContext(), "WARNING: External storage media not mounted!!" , Toast.LENGTH_LONG).show();
		}
		else
		{
			if (!mExternalStorageWriteable)
			{
				Toast.makeText(getApplicationContext(), "WARNING: External storage media is not mounted in writable mode!!" , Toast.LENGTH_LONG).show();
			} else
			{
				StatFs stat = new StatFs(sdpath.getAbsolutePath());
				// The block counts are cast to double before multiplying, so large cards do not
				// overflow 32-bit arithmetic.
				double totalSize = ((double)stat.getBlockCount() * (double)stat.getBlockSize());
				double freeSpace = ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize());
				// Bytes divided by 1073741824 (2^30) give GB. Each value is then floored to two
				// decimals, so 31.999 becomes 31.99.
				totalSize = totalSize/1073741824.00f;
				freeSpace = freeSpace/1073741824.00f;
				totalSize = Math.floor( totalSize * 100 ) / 100;
				freeSpace = Math.floor( freeSpace * 100 ) / 100;
				double usedSize = totalSize - freeSpace;
				// Truncated integer percentage. With a total of 32.0 and 8.0 free, used is 24.0
				// and the bar shows 75.
				int used_percent = (int)(100*(usedSize/totalSize));
				pbarh.setProgress(used_percent);
				java.lang.String totalSize_str = Double.toString(totalSize) + "GB";
				java.lang.String freeSpace_str = Double.toString(freeSpace) + "GB";

				java.lang.String space_str = "SD CARD Storage: " +
						"Total =" + totalSize_str + 
						" Free =" + freeSpace_str;

				spaceView.setText(space_str);
			}
		}
	}

	public void onClick(View v) {

		if(v==uninstall_btn)
		{
			// The sparse array can hold positions whose value is false after a row is unchecked,
			// which is why `valueAt` is tested before a row counts as selected.
			SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

			if ( checkedItems == null)
			{
				Toast.makeText(this,"Files not selected for deletion!",Toast.LENGTH_LONG).show();
				this.setResult(Activity.RESULT_CANCELED);
				finish();
			}
			else
			{
				int checkedItemsCount = checkedItems.size();
				int position;
				boolean isChecked;

				// For loop is to get a list of all the apps user has selected to uninstall
				final StringBuffer sb = new StringBuffer(512);

				boolean filesSelected = false;
				for(int i=0; i < checkedItemsCount; i++)
				{
					PackObj dirobj;
					position = checkedItems.keyAt(i);
					isChecked = checkedItems.valueAt(i);
					if (isChecked)
					{
						dirobj = objList.get(position);
						sb.append(dirobj.name);
						sb.append("\n");
						filesSelected = true;
					}
				}

				if ( filesSelected == true)
				{

					// Only the Yes button does work. It starts a new thread, so the uninstall loop
					// runs off the main thread.
					new AlertDialog.Builder(this)
					.setMessage("Are you sure you want to uninstal apps ?")
					.setCancelable(true)
					.setPositiveButton(getString(R.string.layout_yes),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Thread delThread = new Thread(new Runnable() {
								public void run() {
									uninstallApps(sb.toString());
								}
							});
							delThread.start();
						}
					}).setNegativeButton(getString(R.string.layout_cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).show();
				}
			}
		} else if ( v == backup_btn)
		{
			SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

			if ( checkedItems == null)
			{
				Toast.makeText(this,"Files not selected for deletion!",Toast.LENGTH_LONG).show();
				this.setResult(Activity.RESULT_CANCELED);
				finish();
			}
			else
			{
				int checkedItemsCount = checkedItems.size();
				int position;
				boolean isChecked;

				// For loop is to get a list of all the apps user has selected to back up
				final StringBuffer sb = new StringBuffer(512);

				boolean filesSelected = false;
				for(int i=0; i < checkedItemsCount; i++)
				{
					PackObj dirobj;
					position = checkedItems.keyAt(i);
					isChecked = checkedItems.valueAt(i);
					if (isChecked)
					{
						dirobj = objList.get(position);
						// Each line has the form `source:destination`, which `backupPackage`
						// splits on the colon. The destination is the backup root, then the
						// package name, then the version name with the APK's parent path appended.
						// For example, `/data/app/x-1/base.apk` for package `x` at version `1.0`
						// gives `<root>/x/1.0/data/app/x-1`.
						sb.append(dirobj.srcDir + ":" + BackupDirStr+File.separator
								+ dirobj.name + File.separator + dirobj.verName + 
								new File(dirobj.srcDir).getParent());
						sb.append("\n");
						filesSelected = true;
					}
				}

				if ( filesSelected == true)
				{

					new AlertDialog.Builder(this)
					.setMessage("Are you sure you want to backup selected apps ?")
					.setCancelable(true)
					.setPositiveButton(getString(R.string.layout_yes),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Thread delThread = new Thread(new Runnable() {
								public void run() {
									backupApps(sb.toString());
								}
							});
							delThread.start();
						}
					}).setNegativeButton(getString(R.string.layout_cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).show();
				}
			}
		} else if ( v==restore_btn)
		{
			// Restore is handled entirely by another activity.
			startActivity(new Intent(this,BackedupPackeges.class));
		}
	}

	public void getInstalledPackList ()
	{
		ArrayList<PackObj> thObjList = new ArrayList<PackObj>();
		try
		{
			// Flags of 0 request basic package info only.
			int flags = 0;	
			try{
				PackageManager pack = getPackageManager();
				List<PackageInfo> packInfo = pack.getInstalledPackages(flags);
				for (int i = 0; i < packInfo.size(); i++) {
					{
						ApplicationInfo appInfo = packInfo.get(i).applicationInfo;

						java.lang.String appLoc = appInfo.sourceDir;

						// The icon is loaded here, on the worker thread, so the adapter only draws
						// a ready drawable.
						PackObj pobj = new PackObj(packInfo.get(i).packageName,packInfo.get(i).versionName,appLoc,packInfo.get(i).applicationInfo.loadIcon(getPackageManager()) );
						thObjList.add(pobj);
					}

				}
				// Sorts by package name with case-sensitive `String` ordering before anything is
				// posted. The rows therefore appear in sorted order.
				Collections.sort(thObjList, 
						new Comparator()
				{
					public int compare(Object first, Object second)
					{
						return ((PackObj) first).name.compareTo(((PackObj) second).name);
					}
				}
						);

				boolean msgsent=false;
				// One `DATA_MSG` per package, each carrying its `PackObj`.
				for ( PackObj tmpobj : thObjList)
				{
					Message msg = handler.obtainMessage(DATA_MSG, tmpobj);
					handler.sendMessage(msg);
					msgsent=true;
				}
				// With no packages, `CLOSE_PBAR` is still sent so the handler hides the loading
				// views.
				if ( msgsent == false)
				{
					Message msg = handler.obtainMessage(CLOSE_PBAR);
					handler.sendMessage(msg);
				}

			} catch (Exception e)
			{
				// Failures are only logged. No message is sent in that case.
				e.printStackTrace();
			}
		}		 finally
		{
		}
	}

	public void backupPackage(java.lang.String packnameIn)
	{
		// Expects exactly the `source:destination` form built in `onClick`. Index 0 is the APK
		// path and index 1 the target directory.
		java.lang.String[] separated = packnameIn.split(":");
		File packFile = new File(separated[0]);
		java.lang.String backupPath = separated[1];

		// Runs on the worker thread, so the dialog is created on the UI thread. The null check
		// keeps one dialog for the whole batch. `CLOSE_ACTIVITY` dismisses it.
		runOnUiThread (new Runnable() {    		
			@Override
			public void run() {
				if (MyDialog == null) MyDialog = ProgressDialog.show(context, " ",
						" Backingup Package to SD Card. Please wait ... ", true);
			}
		});

		try
		{
			// Ensures the backup root exists before the per-version directory is created.
			File BackupDir = new File(BackupDirStr);
			if ( ! BackupDir.exists())
			{
				boolean isCreatedBackupFolder = BackupDir.mkdirs();
				if ( isCreatedBackupFolder == false)
				{
					Message msg = handler.obtainMessage(1,"Failed to create package backup directory " + BackupDirStr);
					msg.what=TOAST_MSG;
					handler.sendMessage(msg);
					// Every exit, success or failure, goes on to the next package; backupApps
					// sends CLOSE_ACTIVITY after the last one.
					return;
				}
			}

			File packBackupLoc = new File(backupPath);
			// An existing target directory means this version was already backed up. It is
			// reported and skipped, not overwritten.
			if ( packBackupLoc.exists())
			{
				Message msg = handler.obtainMessage(1,"Package already exist at Backup location "+ packBackupLoc.getAbsolutePath());
				msg.what=TOAST_MSG;
				handler.sendMessage(msg);
				return;
			}
			
			
			// `mkdirs` returns false if the directory could not be created. The APK is copied
			// under its own file name only when it succeeds.
			boolean isCreated = packBackupLoc.mkdirs();

			if ( isCreated )
			{
				copyFile(packFile, new File(packBackupLoc.getAbsoluteFile() + File.separator + packFile.getName()));
			} else
			{
				Message msg = handler.obtainMessage(1,"Failed to create package backup directory " + packBackupLoc.getAbsolutePath());
				msg.what=TOAST_MSG;
				handler.sendMessage(msg);
				return;
			}

		} catch (Exception e)
		{    	   
			Message msg = handler.obtainMessage(1,"Failed to Backup Package " + backupPath + " Error: " + e.getMessage());
			msg.what=TOAST_MSG;
			handler.sendMessage(msg);

			e.printStackTrace();
			return;
		}

		// Reached only when the copy finished without an exception.
		Message msg = handler.obtainMessage(1,"Package backedup to SD Card!!");
		msg.what=TOAST_MSG;
		handler.sendMessage(msg);

	}

	public void uninstallApps (java.lang.String filelst)
	{
		// Each line is one package name.
		java.lang.String[] fileList  = filelst.split("\n");

		if (fileList != null)
		{
			for ( java.lang.String filestr : fileList)
			{
				uninstallApps2(filestr);
			}
		}
		
		// `startActivity` returns without waiting, so this is sent right after the delete requests
		// are started, not after the packages are removed.
		handler.sendEmptyMessage(CLOSE_ACTIVITY);
	}
	
	public void uninstallApps2(java.lang.String obj2delete)
	{
		// A `package:` URI with the `ACTION_DELETE` intent asks the system to uninstall that
		// package.
		Uri packageURI = Uri.parse("package:" + obj2delete);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);
	}

	public void backupApps (java.lang.String filelst)
	{
		// Each line is one `source:destination` entry for `backupPackage`.
		java.lang.String[] fileList  = filelst.split("\n");

		if (fileList != null)
		{
			for ( java.lang.String filestr : fileList)
			{
				backupPackage(filestr);
			}
		}

		// Sent after every entry has been attempted. The handler then dismisses the progress
		// dialog and finishes the activity.
		handler.sendEmptyMessage(CLOSE_ACTIVITY);
	}
	
	public void copyFile(File sourceFile, File destFile) throws IOException {

		// Creates the parent directories and an empty target file when the target does not exist
		// yet.
		if(!destFile.exists()) {
			destFile.getParentFile().mkdirs();
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Copies `source.size()` bytes into the destination, starting at position 0.
			destination.transferFrom(source, 0, source.size());
			Message msg = handler.obtainMessage(1,"Copied " + sourceFile.getAbsolutePath() + " to " + destFile.getParent());
			msg.what=TOAST_MSG;
			handler.sendMessage(msg);
		}
		finally {
			// Both channels are closed in `finally`, whether or not the transfer threw. The
			// `IOException` still reaches the caller, which reports it.
			if(source != null) {
				source.close();
			}
			if(destination != null) {
				destination.close();
			}
		}
	}
	/**
	 * Shows each `PackObj` as its name with the app icon on the left, in the row layout passed as
	 * `resource`.
	 */
	private class myArrayAdapter<T> extends ArrayAdapter<T>{

		int resource;

		public myArrayAdapter(Context context, int _resource, ArrayList<T> items) {
			super(context, _resource, items);
			resource = _resource;
		}
		
		@Override
		public boolean hasStableIds()
		{
			return true;
		}
		
		@Override
		public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
			android.view.View newView;

			// Reuses a recycled row when one is given. Otherwise it inflates a new row without
			// attaching it to a parent.
			if (convertView == null) {
				// Can't reuse a convertView, so we inflate a new one
				android.view.LayoutInflater vi = (android.view.LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				newView = vi.inflate(resource, null);
			} else {
				newView = convertView;
			}

			// Fills in the view.
			TextView packnameView = (TextView) newView.findViewById(R.id.packname);
			PackObj pobj = (PackObj)this.getItem(position);
			packnameView.setText(pobj.name);
			// Packages without an icon keep whatever compound drawable the row already had.
			if ( pobj.icon != null )
				packnameView.setCompoundDrawablesWithIntrinsicBounds(pobj.icon, null, null, null);
			return newView;
		}
	};
}
