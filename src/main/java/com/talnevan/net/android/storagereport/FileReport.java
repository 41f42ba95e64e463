/*
 * Builds a report of every file under external storage, sorted from largest to smallest, and shows
 * it in a list with a size bar for each row. onCreate wires the buttons and the adapter over
 * fileList, then starts RefreshFileList. That task runs getFileReport on a background thread, and
 * getFileReport walks the tree through getDirSize. Each found file goes back to the UI thread as a
 * message, and the handler appends it to fileList. Row taps open ObjectAction, and
 * onActivityResult applies the delete, rename or viewer choice it returns; a multi-delete result
 * clears the list and scans again.
 */
package com.talnevan.net.android.storagereport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This class shows the occupied disk space in report format which will be
 * sorted from file with largest space occupied to lowest space occupied.
 */
public class FileReport extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Progress dialog shown while a scan runs; it is created in RefreshFileList.onPreExecute and
	 * dismissed in onPostExecute or onDestroy.
	 */
	ProgressDialog MyDialog = null;
	Context context = null;
	TextView dirTxtView;
	ListView dirListView;
	/**
	 * Backing list of the adapter aa. It is only changed on the UI thread, through the handler or
	 * onActivityResult, so the background scan fills its own list instead.
	 */
	ArrayList<DirObj> fileList;
	myArrayAdapter<DirObj> aa;

	Button close, dropbox_btn, gdrive_btn, sdrive_btn, box_btn, delall_btn;

	TextView spaceView;
	ProgressBar pbarh;

	/**
	 * Message codes read by the handler's msg.what; TOAST_MSG is also passed as the request code
	 * when starting the cloud upload screens.
	 */
	final static int CLOSE_PBAR = 20;
	final static int TOAST_MSG = 30;

	// File Icons
	Drawable folder_img, text_img, audio_img, image_img, html_img, xls_img;
	Drawable encrypt_img, database_img, xml_img, tar_img, zip_img, swf_img;
	Drawable pdf_img;
	Drawable android_img;
	/**
	 * Largest size in the list, rewritten from row 0 on each getView call and used as the 100%
	 * mark of every row's bar.
	 */
	double maxFileSizeinKB = 0;

	/**
	 * Looks the list view up once by the framework list id and caches it in mListView for later
	 * calls.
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
	 * Returns the adapter the list was given, unwrapping HeaderViewListAdapter when the list view
	 * has wrapped it for header or footer rows.
	 */
	protected ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			return adapter;
		}
	}

	/**
	 * Picks an icon by suffix match on the full path, testing in order and taking the first hit.
	 * Only some suffixes are checked in upper case, so "song.MP3" falls through to text_img. The
	 * tar and enc checks include the dot, so "x.tar" matches but "xtar" does not.
	 */
	Drawable getIcon4file(String fileExtention) {
		Drawable image;

		if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG")
				|| fileExtention.endsWith("GIF") || fileExtention.endsWith("gif")
				|| fileExtention.endsWith("PNG") || fileExtention.endsWith("png")
				|| fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")) {
			image = image_img;
		} else if (fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4")
				|| fileExtention.endsWith("m4a") || fileExtention.endsWith("mp3")
				|| fileExtention.endsWith("mid") || fileExtention.endsWith("xmf")
				|| fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl")
				|| fileExtention.endsWith("rtx") || fileExtention.endsWith("ota")
				|| fileExtention.endsWith("imy") || fileExtention.endsWith("ogg")
				|| fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")) {
			image = audio_img;
		} else if (fileExtention.endsWith("zip")) {
			image = zip_img;
		} else if (fileExtention.endsWith("rar")) {
			image = zip_img;
		} else if (fileExtention.endsWith("htm") || fileExtention.endsWith("html")) {
			image = html_img;
		} else if (fileExtention.endsWith("xml")) {
			image = xml_img;
		} else if (fileExtention.endsWith("pdf")) {
			image = pdf_img;
		} else if (fileExtention.endsWith("swf")) {
			image = swf_img;
		} else if (fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE")) {
			image = database_img;
		} else if (fileExtention.endsWith(".tar")) {
			image = tar_img;
		} else if (fileExtention.endsWith(".enc")) {
			image = encrypt_img;
		} else if (fileExtention.endsWith("xls") || fileExtention.endsWith("xll")
				|| fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw")) {
			image = xls_img;
		} else {
			image = text_img;
		}
		return image;
	}

	/**
	 * Must run before any row is drawn, because getIcon4file returns these fields as they stand.
	 */
	public void loadIcons() {
		android_img = getResources().getDrawable(R.drawable.android32x32);
		folder_img = getResources().getDrawable(R.drawable.folder32x32);
		text_img = getResources().getDrawable(R.drawable.file32x32);
		audio_img = getResources().getDrawable(R.drawable.audio32x32);
		image_img = getResources().getDrawable(R.drawable.image32x32);
		html_img = getResources().getDrawable(R.drawable.html32x32);
		pdf_img = getResources().getDrawable(R.drawable.pdf32x32);
		swf_img = getResources().getDrawable(R.drawable.swf32x32l);
		zip_img = getResources().getDrawable(R.drawable.zip32x32);
		tar_img = getResources().getDrawable(R.drawable.tar32x32);
		xml_img = getResources().getDrawable(R.drawable.xml32x32);
		database_img = getResources().getDrawable(R.drawable.database32x32);
		encrypt_img = getResources().getDrawable(R.drawable.encrypt32x32);
		xls_img = getResources().getDrawable(R.drawable.xls32x32);

	}

	/**
	 * Sets up the screen and starts the first scan; the list is empty until the handler starts
	 * receiving files.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = getMenuInflater();

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.reports_filesortsize));
		actionBar.setBackgroundDrawable(new ColorDrawable(0xff663300));
		actionBar.show();
		
		// Create new View/Window
		setContentView(R.layout.filelistreport);

		// Kept so the AsyncTask can pass this activity to ProgressDialog.show.
		context = this;

		dirTxtView = (TextView) findViewById(R.id.file_txt);
		dirTxtView.setVisibility(View.GONE);

		this.close = (Button) findViewById(R.id.close);
		this.delall_btn = (Button) findViewById(R.id.multidel);
		this.dropbox_btn = (Button) findViewById(R.id.dropbox);
		dropbox_btn.setOnClickListener(this);
		this.gdrive_btn = (Button) findViewById(R.id.gdrive);
		gdrive_btn.setOnClickListener(this);
		this.sdrive_btn = (Button) findViewById(R.id.sdrive);
		sdrive_btn.setOnClickListener(this);
		this.box_btn = (Button) findViewById(R.id.boxnet);
		box_btn.setOnClickListener(this);

		spaceView = (TextView) findViewById(R.id.filelist_space_stats);
		pbarh = (ProgressBar) findViewById(R.id.filelist_progressbar_Horizontal);

		// Disable gdrive, sdrive for android lower than FroYo.
		if (Build.VERSION.SDK_INT < 8) {
			gdrive_btn.setVisibility(View.GONE);
			sdrive_btn.setVisibility(View.GONE);
		}

		// Get banner/ad
		showAd();

		close.setOnClickListener(this);
		delall_btn.setOnClickListener(this);

		fileList = new ArrayList<DirObj>();
		// The adapter holds fileList itself, so adding to or removing from fileList followed by
		// notifyDataSetChanged is how rows change.
		aa = new myArrayAdapter<DirObj>(this, R.layout.diritemv2, fileList);

		setListAdapter(aa);
		loadIcons();

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				myonListItemClick(position, id);
			}
		});

		// An AsyncTask instance can run only once, so each refresh creates a new RefreshFileList.
		RefreshFileList refreshFileList = new RefreshFileList();
		refreshFileList.execute();

	} // End of Oncreate

	/**
	 * Passes the row's path and position to ObjectAction; the position comes back in the result so
	 * the same row can be removed or renamed.
	 */
	public void myonListItemClick(int position, long id) {
		DirObj dirobj = aa.getItem(position);
		String dirname = dirobj.name;

		Intent intent = new Intent(this, ObjectAction.class);

		intent.putExtra("ObjName", dirname);
		intent.putExtra("POSITION", position);

		// Activity returns an integer result
		startActivityForResult(intent, 1);
	}

	/**
	 * Request code 1 carries the ObjectAction result and 10 the multi-delete result. Other codes,
	 * including TOAST_MSG from the upload screens, fall through with no action.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && requestCode == 1) {
			Boolean imageViewer = data.getBooleanExtra("IMAGE_VIEWER", false);
			Boolean webViewer = data.getBooleanExtra("WEB_VIEWER", false);
			Boolean mediaViewer = data.getBooleanExtra("MEDIA_VIEWER", false);
			int position = data.getIntExtra("POSITION", -1);
			String delstr = data.getStringExtra("DELETE");
			// Delete wins over every other result. The size check stops a stale position, e.g. 5
			// in a list of 3 after a rescan, from removing the wrong row or throwing.
			if ((position >= 0) && (delstr != null) && delstr.equalsIgnoreCase("true")
					&& (fileList.size() > position)) {
				fileList.remove(position);
				aa.notifyDataSetChanged(); // Notify list adapter about dataset changes
			} else if ((fileList.size() > position) && (position >= 0)) {
				String renstr = data.getStringExtra("RENAME");
				if ((renstr != null) && renstr.equalsIgnoreCase("true")) {
					String renfile = data.getStringExtra("RENAME_FILE");
					DirObj dirobj = fileList.get(position);
					if (dirobj != null) {
						dirobj.name = renfile;
						aa.notifyDataSetChanged(); // Notify list adapter about dataset changes
					}
				} else if (imageViewer) {
					// Create and start new activity
					String file2view = data.getStringExtra("ViewerObj");
					// Hands the file to whatever app handles its MIME type; when no app matches,
					// startActivity throws and a toast is shown instead.
					Intent intent = new Intent("android.intent.action.VIEW");

					File file = new File(file2view);
					intent.setDataAndType(Uri.fromFile(file), DirObj.getMimeType(file.getName()));

					try {
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(this, "Cannot find app to view " + file2view,
								Toast.LENGTH_LONG).show();
					}

				} else if (mediaViewer) {
					// Create and start new activity
					String file2view = data.getStringExtra("ViewerObj");
					Intent intent = new Intent("android.intent.action.VIEW");

					File file = new File(file2view);

					intent.setDataAndType(Uri.fromFile(file), DirObj.getMimeType(file.getName()));

					try {
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(this, "Cannot find app to view " + file2view,
								Toast.LENGTH_LONG).show();
					}
				} else if (webViewer) {
					// Create and start new activity
					String file2view = data.getStringExtra("ViewerObj");
					// HTML-type files open in the app's own StorageWebKit screen rather than
					// through an implicit intent.
					Intent intent = new Intent(this, StorageWebKit.class);
					intent.putExtra("ObjName", file2view);
					startActivity(intent);
				}

			}

		} else if (resultCode == RESULT_OK && requestCode == 10) {
			// Multi file delete notification
			// Simple way to refresh list
			fileList.clear();
			// The list is emptied before the rescan because the handler only appends, so old rows
			// would otherwise stay mixed with the new ones.
			aa.notifyDataSetChanged();

			// Refresh the File list
			RefreshFileList refreshFileList = new RefreshFileList();
			refreshFileList.execute();
		}
	}

	// This code is called when either the activity is first started or when
	// the activity is successfully restarted after having been stopped
	// At this point, the user can see the activity, but the activity has not
	// got focus.
	@Override
	protected void onStart() {
		// Runs on every return to the screen, so the storage numbers shown above the list are
		// refreshed each time.
		super.onStart();

		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		File sdpath = Environment.getExternalStorageDirectory();

		// Only a read-write mount reaches the statistics branch; read-only and unmounted states
		// show a warning toast instead.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		if (mExternalStorageAvailable == false) {
			// Display Warning
			Toast.makeText(getApplicationContext(),
					"WARNING: External storage media not mounted!!", Toast.LENGTH_LONG).show();
		} else if (mExternalStorageWriteable == false) {
			// Display Warning
			Toast.makeText(getApplicationContext(),
					"WARNING: External storage media is not mounted in writable mode!!",
					Toast.LENGTH_LONG).show();
		} else {

			// Display the space statistics
			StatFs stat = new StatFs(sdpath.getAbsolutePath());
			// Block counts are multiplied as double so the product of count and size cannot
			// overflow int.
			double totalSize = stat.getBlockCount() * (double) stat.getBlockSize();
			double freeSpace = stat.getAvailableBlocks() * (double) stat.getBlockSize();

			totalSize /= (1024 * 1024 * 1024);
			freeSpace /= (1024 * 1024 * 1024);

			// Round to 2 decimal points
			totalSize = Math.floor(100 * totalSize) / 100.0;
			freeSpace = Math.floor(100 * freeSpace) / 100.0;
			// Both totals are truncated to two decimals before the difference is taken. For
			// example, total 15.678 GB becomes 15.67 and free 5.129 becomes 5.12, so used is 10.55
			// and the bar is set to (int)(100*10.55/15.67) = 67.
			double usedSize = totalSize - freeSpace;
			int used_percent = (int) (100.0 * (usedSize / totalSize));
			pbarh.setProgress(used_percent);

			String totalSize_str = Double.toString(totalSize) + "GB";
			String freeSpace_str = Double.toString(freeSpace) + "GB";

			String space_str = "SD CARD Storage: Total =" + totalSize_str + " Free =" + freeSpace_str;

			spaceView.setText(space_str);
		}
	}

	public void onClick(View v) {
		if (v == close) {
			finish();
		} else if (v == dropbox_btn) {
			// Paid App
			AppRater.getPaidApp(this);
		} else if (v == box_btn) {
			// The upload screens are started for a result with TOAST_MSG as the request code,
			// which onActivityResult does not handle.
			Intent intent = new Intent(this, FileReportMultiBox.class);
			startActivityForResult(intent, TOAST_MSG);
		} else if (v == delall_btn) {
			Intent intent = new Intent(this, FileReportMultiDel.class);
			startActivityForResult(intent, 10);
		} else if (v == gdrive_btn) {
			Intent intent = new Intent(this, FileReportMultiGDrive.class);
			startActivityForResult(intent, TOAST_MSG);
		} else if (v == sdrive_btn) {
			Intent intent = new Intent(this, FileReportMultiSDrive.class);
			startActivityForResult(intent, TOAST_MSG);
		}

	}

	/**
	 * Runs on the background thread, so it never touches fileList or the adapter directly;
	 * everything reaches the UI through the handler.
	 */
	public void getFileReport() {
		ArrayList<DirObj> thFileList = new ArrayList<DirObj>();

		try {

			File sdpath = Environment.getExternalStorageDirectory();
			getDirSize(sdpath, thFileList);

			// Sort Data
			try {
				// Sorts in descending order of size by direct comparison rather than subtraction,
				// so large long sizes cannot overflow the result sign. For sizes 10, 300 and 50
				// the order becomes 300, 50, 10.
				Collections.sort(thFileList, new Comparator() {
					public int compare(Object obj1, Object obj2) {
						DirObj p1 = (DirObj) obj1;
						DirObj p2 = (DirObj) obj2;

						return p2.size > p1.size ? 1 : (p2.size < p1.size ? -1 : 0);
					} // end of compare
				});
			} catch (Exception e) {
				Message msg = handler.obtainMessage(1, "Warning: Failed to sort File List. Error: "
						+ e.getMessage());
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}

			// send data to main ui
			boolean msgsent = false;
			// One message per file, sent in sorted order; the handler queue keeps that order, so
			// rows appear largest first.
			for (DirObj tmpobj : thFileList) {
				Message msg = handler.obtainMessage(1, tmpobj);
				handler.sendMessage(msg);
				msgsent = true;
			}

			// With no files found, CLOSE_PBAR only makes the handler refresh the adapter so the
			// empty list is drawn.
			if (msgsent == false) {
				// close the progress bar
				Message msg = handler.obtainMessage(CLOSE_PBAR);
				handler.sendMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Recursively go though the directory and get the file size
	// and store it in ArrayList for file report of the directory.
	long getDirSize(File dir, ArrayList<DirObj> thFileList) {
		// Returns the total bytes under dir and adds one DirObj per regular file to thFileList;
		// directories themselves get no entry. A null listFiles result, e.g. from an unreadable
		// folder, counts as zero.
		long size = 0;

		try {
			// If the dir is known file, then add it to the list drectly
			if (dir.isFile()) {
				size = dir.length();
				DirObj dobj = new DirObj(dir.getAbsolutePath(), size);
				thFileList.add(dobj);
			} else if (dir.isDirectory()) {
				File[] subFiles = dir.listFiles();
				if (subFiles != null) { // This will protect some file permission
										// issues.
					for (File file : subFiles) {
						if (file.isFile()) {
							long filesize = file.length();
							size += filesize;

							// add the file object to list
							DirObj dobj = new DirObj(file.getAbsolutePath(), filesize);
							thFileList.add(dobj);
						} else {
							// Anything that is not a regular file is recursed into; if it is
							// neither a file nor a directory, the recursive call adds nothing and
							// returns 0.
							size += getDirSize(file, thFileList); // Recursive calling
						}
					}
				}
			}
		} catch (OutOfMemoryError e) {
			// On running out of memory or stack, the walk stops at this level, returns the partial
			// size and reports the error as a toast through the handler.
			Message msg = handler.obtainMessage(1, "Out of memory error. Error: " + e.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		} catch (StackOverflowError e) {
			Message msg = handler.obtainMessage(1, "Stack Overflow error. Error: " + e.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		}

		return size;
	} // End of getDirSize

	/**
	 * Scales by powers of 1024 and picks the largest unit the value reaches. For example, 1572864
	 * is at least 1048576, so it becomes 1.5 and "1.5MB"; 500 stays below 1024 and becomes
	 * "500.0B".
	 */
	String fixFileSize(double sizeinKB) {
		String sizestr;

		if (sizeinKB >= (1024 * 1024 * 1024)) {
			sizestr = String.valueOf(roundTwoDecimals(sizeinKB / (1024 * 1024 * 1024))) + "GB";
		} else if (sizeinKB >= (1024 * 1024)) {
			sizestr = String.valueOf(roundTwoDecimals(sizeinKB / (1024 * 1024))) + "MB";
		} else if (sizeinKB >= (1024)) {
			sizestr = String.valueOf(roundTwoDecimals(sizeinKB / (1024))) + "KB";
		} else {
			sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "B";
		}
		return sizestr;
	}

	// Some return sizes are to long decimal values. Convert them to 2 decimal
	// values.
	double roundTwoDecimals(double d) {
		// The decimal separator is forced to '.' so that Double.valueOf can parse the formatted
		// text even in locales that use a comma.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		DecimalFormat twoDForm = new DecimalFormat("#.##", symbols);

		try {
			// For example, 1.23456 formats as "1.23" and parses back to 1.23. If formatting or
			// parsing fails, the input is returned unrounded.
			d = Double.valueOf(twoDForm.format(d));
		} catch (Exception e) {
		}
		return d;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog if the scan is still running when the activity is destroyed; any
		// error from dismissing is ignored.
		if (MyDialog != null) {
			try {
				MyDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	// Main thread to get notified and send info to foreground DialogProgress
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created on the UI thread, so these messages run there and can safely change fileList
			// and show toasts. Messages whose what is not TOAST_MSG or CLOSE_PBAR must carry a
			// DirObj in obj.
			if (msg.what == TOAST_MSG) {
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
			} else {
				// Add the DirObj to Array
				if (msg.what != CLOSE_PBAR) {
					// Each file arrives separately, so the adapter is refreshed once per file as
					// the list grows.
					fileList.add((DirObj) msg.obj);
				}
				aa.notifyDataSetChanged(); // Notify list adapter about dataset
											// changes
			}
		}
	}; // End of Handler

	/**
	 * Only runs getFileReport off the UI thread and brackets it with the progress dialog; the Long
	 * result is always 0 and unused.
	 */
	private class RefreshFileList extends AsyncTask<Void, Integer, Long> {
		@Override
		protected Long doInBackground(Void... urls) {
			long ret = 0;
			getFileReport();
			return ret;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and has no progress count; the rows themselves fill in
			// through the handler.
			MyDialog = ProgressDialog.show(context, "File Report",
					"Generating report. Please wait ... ", true);
		}

		@Override
		protected void onPostExecute(Long result) {
			if (MyDialog != null) {
				try {
					MyDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}

	} // end of RefreshFileList

	/**
	 * Draws each DirObj row with its path, formatted size, a bar scaled against the first row and
	 * a type icon.
	 */
	private class myArrayAdapter<T> extends ArrayAdapter<T> {
		int resource;

		public myArrayAdapter(Context _context, int _resource, ArrayList<T> _items) {
			super(_context, _resource, _items);
			resource = _resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout newView;

			// Inflate a new view if necessary.
			if (convertView == null) {
				// A new row is inflated into a LinearLayout only when no recycled view is offered;
				// recycled views are cast back to LinearLayout, so the root must stay that type.
				newView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(resource, newView, true);
			} else {
				newView = (LinearLayout) convertView;
			}

			// Fills in the view.
			TextView dirnameView = (TextView) newView.findViewById(R.id.dirnamev2);
			TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsizev2);
			ProgressBar pbar4size = (ProgressBar) newView
					.findViewById(R.id.diritemv2_progressbar_Horizontal);
			pbar4size.setMax(100);

			DirObj dirobj = (DirObj) getItem(position);
			dirnameView.setText(dirobj.name);
			// Fix the size
			double sizeinKB = dirobj.size;
			String size_str = fixFileSize(sizeinKB);

			// Update the progress bar. Rows are sorted largest first, so the first row's size is
			// the scale, also after that row is deleted or the list is scanned again.
			maxFileSizeinKB = ((DirObj) getItem(0)).size;
			// The bar is scaled against row 0, the largest once sorted. If that size is 0, every
			// bar is full; otherwise, for row 0 at 200 bytes and this row at 50, the bar is
			// (int)(100*50/200) = 25.
			if (maxFileSizeinKB == 0) {
				maxFileSizeinKB = sizeinKB;
				pbar4size.setProgress(100);
			} else {
				int used_percent = (int) (100.0 * (sizeinKB / maxFileSizeinKB));

				pbar4size.setProgress(used_percent);
			}
			dirsizeView.setText(size_str);

			// Check what kind of icon to draw.
			Drawable icon = getIcon4file(dirobj.name);
			// A null icon from getIcon4file leaves whatever compound drawable the row view already
			// had.
			if (icon != null) {
				dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
			}

			dirnameView.setTextSize(MyConstants.fontSize);
			dirnameView.setTextColor(MyConstants.fontColor);
			dirnameView.setTypeface(MyConstants.fontFamily);

			dirsizeView.setTextSize(MyConstants.fontSize);
			dirsizeView.setTextColor(MyConstants.fontColor);
			dirsizeView.setTypeface(MyConstants.fontFamily);

			return newView;
		}
	}

	/**
	 * Menu inflater saved in onCreate.
	 */
	private MenuInflater inflater;
	private ListView mListView;

	private ActionMode mode;

}
