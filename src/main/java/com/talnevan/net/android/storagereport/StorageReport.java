/*
 * Main menu screen: it lists feature labels, draws each with an icon and the shared font settings,
 * and starts the matching activity when one is tapped. onCreate loads font preferences into
 * MyConstants, clears the COPYPASTE preferences and the FTP transfer lists. onStart shows external
 * storage totals in a progress bar and text line, and onDestroy removes stored FTP lists and
 * password unless saving is enabled. The ringtone entry returns a chosen media file through
 * onActivityResult, which asks for confirmation and then sets it on a background thread. The
 * outcome comes back as a toast through the handler.
 */
package com.talnevan.net.android.storagereport;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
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

public class StorageReport extends BaseListActivity {

	/**
	 * Menu labels in display order. Clicks and icons are matched by comparing these strings to the
	 * string resources, so every label must be distinct.
	 */
	ArrayList<String> ListItems;
	java.lang.String targetObj = null;
	ProgressBar pbar;

	File sdpath;
	myArrayAdapter<String> aa;
	TextView spaceView;
	private static final int RESULT_SETTINGS = 1;
	static final int TOAST_MSG = 2;

	/*
	 * Drawables for menu items
	 */
	Drawable android48_img;
	Drawable folder48_img;
	Drawable bookmarks48_img;
	Drawable password48_img;
	Drawable pref48_img;
	Drawable exit48_img;
	Drawable reports_img;
	Drawable ftp_img;
	Drawable jukebox_img;
	Drawable help48_img;
	Drawable search48_img;

	public void loadIcons() {
		android48_img = getResources().getDrawable(R.drawable.android48x48);
		folder48_img = getResources().getDrawable(R.drawable.folder48x48);
		bookmarks48_img = getResources().getDrawable(
				R.drawable.bookmarks48x48);

		reports_img = getResources().getDrawable(
				R.drawable.storage_reports48x48);

		exit48_img = getResources().getDrawable(R.drawable.exit48x48);
		ftp_img = getResources().getDrawable(R.drawable.ftp48x48);
		jukebox_img = getResources().getDrawable(R.drawable.music48x48);
		search48_img = getResources().getDrawable(R.drawable.search48x48);
		help48_img = getResources().getDrawable(R.drawable.help48x48);
		password48_img = getResources().getDrawable(R.drawable.password48x48);
		pref48_img = getResources().getDrawable(R.drawable.preferences);
	}

	/**
	 * Compares the label to each menu string resource in turn. Labels with no icon of their own,
	 * such as change ringtone, net stats and disclaimer, fall back to the Android icon. Before
	 * loadIcons runs the fields are null, and getView then sets no icon.
	 */
	Drawable getIcon4file(String listtext) {
		Drawable image;
		if (listtext.equals(getString(R.string.storagereport_fileexplorer)))
			image = folder48_img;
		else if (listtext
				.equals(getString(R.string.storagereport_storagereports)))
			image = reports_img;
		else if (listtext.equals(getString(R.string.storagereport_bookmanager)))
			image = bookmarks48_img;
		else if (listtext.equals(getString(R.string.storagereport_jukebox)))
			image = jukebox_img;
		else if (listtext.equals(getString(R.string.storagereport_ftpmanager)))
			image = ftp_img;
		else if (listtext
				.equals(getString(R.string.storagereport_packagemanager)))
			image = android48_img;
		else if (listtext.equals(getString(R.string.storagereport_search)))
			image = search48_img;
		else if (listtext.equals(getString(R.string.storagereport_adfree)))
			image = android48_img;
		else if (listtext.equals(getString(R.string.storagereport_close)))
			image = exit48_img;
		else if (listtext.equals(getString(R.string.storagereport_passvault)))
			image = password48_img;
		else if (listtext.equals(getString(R.string.storagereport_help)))
			image = help48_img;
		else if (listtext.equals(getString(R.string.storagereport_preferences)))
			image = pref48_img;
		else
			image = android48_img;
		return image;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		spaceView = (TextView) findViewById(R.id.main_space_stats);

		pbar = (ProgressBar) findViewById(R.id.progressbar_Horizontal);

		showAd();

		ListItems = new ArrayList<String>();

		ListItems.add(getString(R.string.storagereport_fileexplorer));
		ListItems.add(getString(R.string.storagereport_storagereports));
		ListItems.add(getString(R.string.storagereport_bookmanager));
		ListItems.add(getString(R.string.storagereport_jukebox));
		ListItems.add(getString(R.string.storagereport_ftpmanager));
		ListItems.add(getString(R.string.storagereport_packagemanager));
		ListItems.add(getString(R.string.storagereport_preferences));
		ListItems.add(getString(R.string.storagereport_changeringtone));
		// Build.VERSION.SDK is the API level as a string. Net stats is listed only on level 8 and
		// up, and onListItemClick repeats the same check.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 8)
			ListItems.add(getString(R.string.storagereport_netstats));
		ListItems.add(getString(R.string.storagereport_passvault));
		ListItems.add(getString(R.string.storagereport_search));
		ListItems.add(getString(R.string.storagereport_help));
		ListItems.add(getString(R.string.storagereport_disclaimer));
		ListItems.add(getString(R.string.storagereport_adfree));

		loadIcons();

		// Get Font Settings
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// If a parse fails, for example a non-numeric "fontsize" string, color and size are reset
		// to black and 20. fontFamily keeps whatever value it already had.
		try {
			MyConstants.fontColor = sharedPrefs.getInt("color_pickerv2", Color.BLACK);
			MyConstants.fontSize = Float.parseFloat(sharedPrefs.getString(
					"fontsize", "20"));
			MyConstants.fontFamily = MyPreferenceActivity
					.getFontFamily(sharedPrefs.getString("fontfamily",
							"DEFAULT_BOLD"));
		} catch (Exception e) {
			MyConstants.fontColor = Color.BLACK;
			MyConstants.fontSize = 20;
		}

		// The adapter must exist before onActivityResult calls notifyDataSetChanged on it.
		aa = new myArrayAdapter<String>(this, R.layout.simplelistelement,
				ListItems);
		setListAdapter(aa);

		// Clear the copypaste file
		sdpath = Environment.getExternalStorageDirectory();
		SharedPreferences settings = getSharedPreferences(
				"COPYPASTE", MODE_PRIVATE);
		// clear followed by commit removes every key in the COPYPASTE file, so nothing copied in
		// an earlier run survives a fresh launch of this screen.
		SharedPreferences.Editor edit = settings.edit();
		edit.clear();
		edit.commit();

		SharedPreferences settings2 = getSharedPreferences(
				"FTPCONFIG", MODE_PRIVATE);
		// Cleanup
		edit = settings2.edit();
		// Putting null removes the key, so the upload and download lists start empty each time
		// this screen is created.
		edit.putString("FTPUPLOADLIST", null);
		edit.putString("FTPDOWNLOADLIST", null);
		edit.commit();

		AppRater.app_launched(this);
	}

	@Override
	protected void onDestroy() {
		SharedPreferences settings2 = getSharedPreferences(
				"FTPCONFIG", MODE_PRIVATE);
		// Cleanup
		Boolean isFTPSavePasswd = settings2.getBoolean(
				"FTPSAVEPASSWD", false);
		// Unless FTPSAVEPASSWD is true, the transfer lists and the stored FTP password are removed
		// when this screen is destroyed.
		if (isFTPSavePasswd == false) {
			SharedPreferences.Editor edit = settings2.edit();
			edit.putString("FTPUPLOADLIST", null);
			edit.putString("FTPDOWNLOADLIST", null);
			edit.putString("FTPPASS", null);
			edit.commit();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Get the SD Card stats
		super.onStart();

		// The totals stay 0 when storage is missing, read-only or has no path; in those cases the
		// bar and text keep their previous contents.
		double mTotalSpace = 0;
		double mFreeSpace = 0;

		String state = Environment.getExternalStorageState();
		sdpath = Environment.getExternalStorageDirectory();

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
					.makeText(getApplicationContext(),
							"WARNING: External storage media not mounted!!",
							Toast.LENGTH_LONG).show();
		} else if (mExternalStorageWriteable == false) {
			Toast
					.makeText(
							getApplicationContext(),
							"WARNING: External storage media is not mounted in writable mode!!",
							Toast.LENGTH_LONG).show();
		} else if (sdpath.getAbsolutePath() == null) {
			Toast.makeText(getApplicationContext(),
					"WARNING: Cannot get External storage media path!!",
					Toast.LENGTH_LONG).show();
		} else {

			StatFs stat = new StatFs(sdpath.getAbsolutePath());

			double blockCount = stat.getBlockCount();

			double blockSize = stat.getBlockSize();

			// The casts make the multiplication run in double, so large products do not overflow
			// int. Example: 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes. Dividing by
			// 1024^3 gives 3.8147, which floors to 3.81 GB.
			mTotalSpace = (double) stat.getBlockCount()
					* (double) stat.getBlockSize();
			mFreeSpace = (double) stat.getAvailableBlocks()
					* (double) stat.getBlockSize();

			// Calculate GB
			mTotalSpace = mTotalSpace / 1073741824;
			mFreeSpace = mFreeSpace / 1073741824;

			// Round down to 2 decimal places
			mTotalSpace = Math.floor(mTotalSpace * 100) / 100;
			mFreeSpace = Math.floor(mFreeSpace * 100) / 100;

			double mUsedSpace = mTotalSpace - mFreeSpace;

			// Continuing the example, 250,000 free blocks give 0.95 GB free and 2.86 GB used, and
			// 2.86/3.81*100 = 75.07 truncates to 75. A total that floors to 0 makes 0/0 NaN, and
			// the int cast turns that into 0.
			int used_percent = (int) ((mUsedSpace / mTotalSpace) * 100);

			pbar.setProgress(used_percent);

			String totalSize_str = Double.toString(mTotalSpace) + "GB";
			String freeSpace_str = Double.toString(mFreeSpace) + "GB";

			String space_str = "SD CARD Storage: Total =" + totalSize_str
					+ " Free =" + freeSpace_str;

			spaceView.setText(space_str);

		}

	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		Intent intent;

		// Labels are tested in order and only the first match starts an activity. The adfree and
		// close checks below form a separate if chain that runs after this one on every click.
		if ((ListItems.get(position)).equals(getString(R.string.storagereport_fileexplorer))) {
			intent = new Intent(this, FileExplorerRoot.class);
			startActivity(intent);
		} else if ((ListItems.get(position)).equals(getString(R.string.storagereport_storagereports))) {
			intent = new Intent(this, Reports.class);
			startActivity(intent);
		} else if ((ListItems.get(position)).equals(getString(R.string.storagereport_search))) {
			intent = new Intent(this, Search.class);
			startActivity(intent);
		} 
		else if ((ListItems.get(position)).equals(getString(R.string.storagereport_bookmanager))) {
			intent = new Intent(this, BookmarkFolders.class);
			startActivity(intent);
		} 
		else if ((ListItems.get(position)).equals(getString(R.string.storagereport_packagemanager))) {
			intent = new Intent(this, InstalledPackages.class);
			startActivity(intent);
		} 
		else if ((ListItems.get(position)).equals(getString(R.string.storagereport_netstats))
				&& Integer.valueOf(Build.VERSION.SDK).intValue() >= 8) {
			intent = new Intent(this, netstats.class);
			startActivity(intent);
		} 
		else if ((ListItems.get(position)).equals(getString(R.string.storagereport_changeringtone))) {
			// Asks the filter report for media files in ringtone mode. It uses request code
			// RESULT_SETTINGS, so the chosen file comes back through onActivityResult.
			intent = new Intent(this, FileReportByFilter.class);
			intent.putExtra("FileType","MEDIA");
			intent.putExtra("FORRINGTONE","YES");
			startActivityForResult(intent, RESULT_SETTINGS);

		} else if ((ListItems.get(position)).equals(getString(R.string.storagereport_jukebox))) {
			intent = new Intent(this, JukeBoxUI.class);
			startActivity(intent);

		} else if ((ListItems.get(position)).equals(getString(R.string.storagereport_ftpmanager))) {
			intent = new Intent(this, FTPManager.class);
			startActivity(intent);

		} else if ((ListItems.get(position)).equals(getString(R.string.storagereport_passvault))) {
			intent = new Intent(this, mainScreen.class);

			startActivity(intent);
		} else if ((ListItems.get(position)).equals(getString(R.string.storagereport_preferences))) {
			// Launch the preferences activity
			intent = new Intent(this, MyPreferenceActivity.class);
			// Shares RESULT_SETTINGS with the ringtone picker. On return the list is redrawn, so
			// getView reapplies the current MyConstants font values.
			startActivityForResult(intent, RESULT_SETTINGS);

		} 
		else if ((ListItems.get(position)).equals(getString(R.string.storagereport_help))) {
			intent = new Intent(this, StorageHelp.class);
			intent.putExtra("RID",R.raw.sdcardapp_help_txt);
			startActivity(intent);
		} 

		else if ((ListItems.get(position)).equals(getString(R.string.storagereport_disclaimer))) {
			intent = new Intent(this, StorageHelp.class);
			intent.putExtra("RID",R.raw.disclaimer_sdcard);
			startActivity(intent);
		} 
		
		
		

		// Opens the store listing through a market URI. Failing to start it, for example when no
		// app handles the URI, is caught and shown as a toast.
		if ((ListItems.get(position)).equals(getString(R.string.storagereport_adfree))) {
			Uri marketURI = Uri.parse("market://details?id="
					+ "com.talnevan.net.android.storagereportpro");
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,
					marketURI);
			try {
				startActivity(marketIntent);
			} catch (Exception e) {
				Toast.makeText(
						getApplicationContext(),
						"Cannot start Android Market Application!! Error: "
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else if ((ListItems.get(position)).equals(getString(R.string.storagereport_close))) {
			finish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A return from either screen that uses RESULT_SETTINGS redraws the list, whatever the
		// result code.
		if (requestCode == RESULT_SETTINGS) {
			aa.notifyDataSetChanged();
		}

		if((resultCode == RESULT_OK) && (requestCode == RESULT_SETTINGS))
		{
				final String mediaFile = data.getStringExtra("MEDIAFILE");
				// Only a non-null, non-empty MEDIAFILE extra opens the confirmation dialog. Cancel
				// just shows a toast.
				if(mediaFile != null && mediaFile.equals("") == false)
				{
					AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
					localAlert
					.setMessage("Are you sure you want set " + mediaFile + " as Ringtone ?")
					.setCancelable(true)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener ()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// setRingTone writes to the content resolver off the UI thread. Its
							// outcome comes back as a handler message, because the toast has to be
							// shown on the main thread.
							Thread ringThread = new Thread(new Runnable() 
							{
								public void run() 
								{
									setRingTone(mediaFile);								
								}
							});
							ringThread.start();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener ()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							Toast.makeText(getApplicationContext(),"Action cancelled!" ,Toast.LENGTH_SHORT).show();
						}
					})

					.show();
				}
				
		}
	}

	/**
	 * Builds each row by inflating the row layout into a new LinearLayout. It styles the row's
	 * text view with the MyConstants font values and the icon for its label. The labels are read
	 * from ListItems by position, not from the adapter's own copy.
	 */
	private class myArrayAdapter<T> extends ArrayAdapter<T> {
		int resource;

		public myArrayAdapter(Context context, int _resource, ArrayList<T> items) {
			super(context, _resource, items);
			resource = _resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout newView;

			// A recycled row is reused as it is. Only a fresh row inflates the layout, attached
			// inside the new LinearLayout.
			if (convertView == null) {
				newView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(inflater);
				vi.inflate(resource, newView, true);
			} else {
				newView = (LinearLayout) convertView;
			}

			TextView textView = (TextView) newView
					.findViewById(R.id.test4listelem);
			textView.setText(ListItems.get(position).toString());

			// Set the font paramters
			textView.setTextSize(MyConstants.fontSize);
			textView.setTextColor(MyConstants.fontColor);
			textView.setTypeface(MyConstants.fontFamily);

			// set icon
			Drawable image = getIcon4file(ListItems.get(position).toString());
			if (image != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(image, null,
						null, null);
			}
			return newView;
		}
	}

	/**
	 * Registers the file in the media store as a ringtone and makes it the default ringtone. Any
	 * row with the same path is deleted first, so the insert does not leave two rows for one file.
	 * Exactly one toast message is posted: the error text from the catch, or the success text from
	 * finally when nothing threw.
	 */
	public void setRingTone(String mediastr) {
		boolean errFlag = false;
		Message msg;
		try {
			File k = new File(mediastr);
		    ContentValues values = new ContentValues();
		    values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
		    values.put(MediaStore.MediaColumns.TITLE, k.getName());
		    values.put(MediaStore.MediaColumns.SIZE, k.length());
		    values.put(MediaStore.Audio.Media.ARTIST, "");
		    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		    values.put(MediaStore.Audio.Media.IS_ALARM, false);
		    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		    //Insert it into the database
		    Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
		    getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { k.getAbsolutePath() });

		    
		    final Uri newUri = this.getContentResolver().insert(uri, values);
		    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
		    // Also writes the new URI straight into the system RINGTONE setting.
		    Settings.System.putString(getContentResolver(), Settings.System.RINGTONE, newUri.toString());

	     	}
	     	catch (Exception e) {
	     		errFlag = true;
	     		// obtainMessage(1, obj) sets what to 1 along with obj. what is then overwritten
	     		// with TOAST_MSG so the handler's switch matches it.
	     		msg = handler.obtainMessage(1,"Failed to set media file "+ mediastr +" as Ringtone Error: "+e.getMessage());
	     		msg.what = TOAST_MSG;
	        	handler.sendMessage(msg);
			}

			finally {

				if (errFlag == false) {
					msg = handler.obtainMessage(1,"Ringtone set successfully!");
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
				}
			}
		}

	/**
	 * Created together with the activity, so handleMessage runs on the main thread. Only TOAST_MSG
	 * is acted on, showing msg.obj as a short toast; every other code is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TOAST_MSG: {
				Toast.makeText(getApplicationContext(),
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
				break;
			}

		}
	};

}
