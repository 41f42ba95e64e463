package com.talnevan.net.android.storagereport;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the APK backups that InstalledPackages writes under storageoptimizer/appbackup and
 * restores the one the user picks by handing it to the package installer.
 */
public class BackedupPackeges extends BaseListActivity {

	java.lang.String BackupDirStr = null;
	ArrayList<File> apkList;
	ArrayList<java.lang.String> nameList;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backeduppacklist);
		showAd();

		BackupDirStr = Environment.getExternalStorageDirectory() + File.separator + 
				"storageoptimizer" + File.separator + "appbackup";

		apkList = new ArrayList<File>();
		findBackups(new File(BackupDirStr));
		// Files sort by path, so the backups of one package sit together, with their versions in
		// name order.
		Collections.sort(apkList);

		nameList = new ArrayList<java.lang.String>();
		for ( File apk : apkList)
		{
			// InstalledPackages writes each APK under <package>/<version><source folder>/, so
			// the first two folders name the app and its version.
			java.lang.String relPath = apk.getAbsolutePath().substring(BackupDirStr.length() + 1);
			// The limit of 3 keeps the rest of the path in parts[2]. For
			// "com.example.app/12data/base.apk" the row shows "com.example.app 12data". A file
			// fewer than two folders deep shows its whole relative path.
			java.lang.String[] parts = relPath.split(File.separator, 3);
			nameList.add(parts.length == 3 ? parts[0] + " " + parts[1] : relPath);
		}
		setListAdapter(new ArrayAdapter<java.lang.String>(this, R.layout.simplelistelement, nameList));
	}

	/**
	 * Recurses into every subfolder. A missing or unreadable folder lists as null and is skipped,
	 * so a missing backup folder gives an empty list.
	 */
	void findBackups(File dir)
	{
		File[] files = dir.listFiles();
		if ( files == null)
			return;
		for ( File file : files)
		{
			if ( file.isDirectory())
				findBackups(file);
			else if ( file.getName().endsWith(".apk"))
				apkList.add(file);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		// apkList and nameList are built in the same order, so the list position indexes both.
		installIntent.setDataAndType(Uri.fromFile(apkList.get(position)), "application/vnd.android.package-archive");
		startActivity(installIntent);
	}
}
