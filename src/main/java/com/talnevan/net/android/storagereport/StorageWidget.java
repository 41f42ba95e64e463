/*
 * Home screen widget that shows external storage totals with a used-percentage bar and opens the
 * file explorer when tapped. onUpdate checks the storage state and computes the figures the same
 * way the main screen does. It then builds a RemoteViews with the text, the bar value and the
 * click intent, and pushes it to every given widget id in one call. When storage is absent or
 * read-only it shows a warning toast, and the widget gets empty text and a bar at zero.
 */
package com.talnevan.net.android.storagereport;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;

public class StorageWidget extends AppWidgetProvider {
    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	
    	// These defaults are what the widget shows whenever the storage checks fail.
    	int used_percent = 0;
    	String space_str = "";
    	
    	RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
        R.layout.widget_view);
    	
    	   
    	   String state = Environment.getExternalStorageState();
    	   File sdpath = Environment.getExternalStorageDirectory();

    	   boolean mExternalStorageAvailable = false;
    	   boolean mExternalStorageWriteable = false;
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

    	if (mExternalStorageAvailable == false) {
			Toast
					.makeText(context,
							"WARNING: External storage media not mounted!!",
							Toast.LENGTH_LONG).show();
		} else if (mExternalStorageWriteable == false) {
			Toast
					.makeText(
							context,
							"WARNING: External storage media is not mounted in writable mode!!",
							Toast.LENGTH_LONG).show();
		} else
		{

			StatFs stat = new StatFs(sdpath.getAbsolutePath());
	
			// The casts make the multiplication run in double to avoid int overflow. Example:
			// 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes. Dividing by 1024^3 gives
			// 7.6294, which floors to 7.62 GB.
			double mTotalSpace = (double) stat.getBlockCount()
					* (double) stat.getBlockSize();
			double mFreeSpace = (double) stat.getAvailableBlocks()
					* (double) stat.getBlockSize();
	
			// Calculate GB
			mTotalSpace = mTotalSpace / 1073741824;
			mFreeSpace = mFreeSpace / 1073741824;
	
			// Round down to 2 decimal places
			mTotalSpace = Math.floor(mTotalSpace * 100) / 100;
			mFreeSpace = Math.floor(mFreeSpace * 100) / 100;
	
			double mUsedSpace = mTotalSpace - mFreeSpace;
	
			// Continuing the example, 500,000 free blocks give 1.90 GB, so 5.72 GB is used, and
			// 5.72/7.62*100 = 75.06 truncates to 75.
			used_percent = (int) ((mUsedSpace / mTotalSpace) * 100);
	
			String totalSize_str = Double.toString(mTotalSpace) + "GB";
			String freeSpace_str = Double.toString(mFreeSpace) + "GB";
	
			space_str = "Total=" + totalSize_str
					+ " Free=" + freeSpace_str+" Used="+ used_percent +"%";
	
		} 
    	   
        // Register an onClickListener
        Intent i = new Intent(context, FileExplorerRoot.class);
        // Request code 0 and no flags. The same intent is attached to both the bar and the text,
        // so a tap on either one opens FileExplorerRoot.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_view);

        views.setOnClickPendingIntent(R.id.widget_progressbar_Horizontal, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_space_stats, pendingIntent);
        views.setTextViewText(R.id.widget_space_stats,space_str);
        // A maximum of 100 matches the percentage scale, and false keeps the bar determinate.
        views.setProgressBar(R.id.widget_progressbar_Horizontal, 100, used_percent, false);

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
