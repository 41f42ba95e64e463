/*
 * Lists the apps that hold preferred (default) activity settings, lets the user check several, and
 * opens the system app-details screen for each one chosen. onCreate binds a multiple-choice
 * ListView to objList and starts a worker thread that reads preferred activities, keeps one entry
 * per package, sorts by package name and posts each entry to the handler. The handler runs on the
 * main thread, appends to objList and refreshes the adapter. onStart shows external storage
 * totals. The options menu collects checked package names into a newline-joined string, confirms,
 * then a worker thread opens one settings screen per package and posts CLOSE_ACTIVITY.
 */
package com.talnevan.net.android.storagereport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DefaultPackages extends BaseFragmentActivity implements View.OnClickListener {

	ProgressDialog MyDialog = null;
	Context context = null;
	/**
	 * Backing list of the adapter; only the handler on the main thread adds to it, so the worker
	 * never touches it.
	 */
	ArrayList<PackObj> objList;
	myArrayAdapter<PackObj> aa;
	ListView listView;
	private ListView mListView;
	TextView packTxtView,spaceView;
	ProgressBar pbar,pbarh;
	java.lang.String srcDir;

	/**
	 * Message codes read by handler; every message it handles also hides the loading text and
	 * spinner.
	 */
	static final int CLOSE_PBAR = 10;
	static final int TOAST_MSG = 11;
	static final int CLOSE_ACTIVITY = 12;
	static final int DATA_MSG = 13;

	java.lang.String BackupDirStr = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the inflater cached in onCreate, which runs before the system asks for the options
		// menu.
		inflater.inflate(R.menu.clrdflt_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// setResults always returns true, so the result is ignored and every item counts as
		// handled.
		if (setResults(item.getItemId())) {
			;
		}
		return true;
	}

	/**
	 * Only R.id.defaults acts; any other id falls through and does nothing.
	 */
	private boolean setResults(int id) {
		SparseBooleanArray checkedItems = null;
		switch (id) {
		case R.id.defaults:
			checkedItems = listView.getCheckedItemPositions();
			// With no checked-position data, the activity reports a cancel and closes instead of
			// asking.
			if (checkedItems == null) {
				Toast.makeText(this, "Files not selected for deletion!", Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
			// Entries can be false for rows that were checked and then unchecked, which is why
			// each value is tested below.
			final int checkedItemsCount = checkedItems.size();
			final StringBuffer sb = new StringBuffer(512);
			boolean filesSelected = false;
			for (int i = 0; i < checkedItemsCount; ++i) {
				// item position in adapter
				final int position = checkedItems.keyAt(i);
				// add item if it is checked
				final boolean isChecked = checkedItems.valueAt(i);
				if (isChecked) {
					// Positions index objList directly because the adapter is backed by that same
					// list in the same order.
					PackObj dirobj = objList.get(position);
					sb.append(dirobj.name); // package name
					sb.append("\n");

					filesSelected = true;
				}
			}
			// When nothing is checked, no dialog appears and the activity stays open.
			if (filesSelected) {
				AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
				localAlert.setMessage(context.getString(R.string.stringvar_dfltclr)).setCancelable(true)
						.setPositiveButton(getString(R.string.layout_yes), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// The work runs off the main thread; clearDefaultsApps opens each
								// settings screen and then posts CLOSE_ACTIVITY, which finishes
								// this activity.
								Thread delThread = new Thread(new Runnable() {
									public void run() {
										clearDefaultsApps(sb.toString());
									}
								});
								delThread.start();
							}
						}).setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() {
							// Cancel only dismisses the dialog; the checked rows stay as they
							// were.
							public void onClick(final DialogInterface dialog, final int id) {
							}
						}).show();
			}
		}
		return true;
	}

	private MenuInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cached for onCreateOptionsMenu.
		inflater = getMenuInflater();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFF663300));
		actionBar.show();

		setContentView(R.layout.defaultpacklist);

		this.context = this;

		// getListView looks up the same android.R.id.list, so listView and mListView end up as the
		// same view.
		listView = (ListView) findViewById(android.R.id.list); // Added for
																// listActivity
																// lookalike
		packTxtView = (TextView) findViewById(R.id.installedpack_txt);
		pbar = (ProgressBar) findViewById(R.id.progressbar_installedpack);
		spaceView = (TextView) findViewById(R.id.installedpack_space_stats);
		pbarh = (ProgressBar) findViewById(R.id.installedpack_progressbar_Horizontal);

		showAd();

		BackupDirStr = Environment.getExternalStorageDirectory() + File.separator + "storageoptimizer" + File.separator
				+ "appbackup";

		objList = new ArrayList<PackObj>();
		// Rows are added through the handler, which calls notifyDataSetChanged after each message.
		aa = new myArrayAdapter<PackObj>(this, R.layout.packitem, objList);
		setListAdapter(aa);
		// Multiple choice is what lets setResults read several checked positions.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);

		// The package scan runs in the background; results reach the UI only through handler
		// messages.
		Thread packThread = new Thread(new Runnable() {
			public void run() {
				getInstalledPackList();
			}
		});
		packThread.start();

	}

	/**
	 * Runs each time the activity becomes visible, so the storage figures are refreshed on every
	 * return.
	 */
	protected void onStart() {
		super.onStart();

		String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable=false, mExternalStorageWriteable=false;
        File sdpath = Environment.getExternalStorageDirectory(); 
        // Any state other than mounted or mounted read-only leaves both flags false and produces
        // the not-mounted warning.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } 
        
        BackupDirStr = Environment.getExternalStorageDirectory() + File.separator + "storageoptimizer" + File.separator
				+ "appbackup";

        if(mExternalStorageAvailable==false)
        	Toast.makeText(getApplicationContext(), "WARNING: External storage media not mounted!!", Toast.LENGTH_LONG).show();
        else{
        	if (mExternalStorageWriteable == false) {
        		Toast.makeText(getApplicationContext(), "WARNING: External storage media is not mounted in writable mode!!",
        				Toast.LENGTH_LONG).show();
        	} else {
        		StatFs stat = new StatFs(sdpath.getAbsolutePath());
        		// Casting to double before multiplying keeps large cards from overflowing; for
        		// example, 4,000,000 blocks of 4096 bytes is 16,384,000,000 bytes, beyond the int
        		// range.
        		double sdTotalSize = (double) stat.getBlockCount() * (double) stat.getBlockSize();
        		double sdfreeSpace = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        		// Bytes become GiB, then both values are floored to two decimals; for example,
        		// 15.2587 GiB becomes floor(1525.87)/100 = 15.25.
        		sdTotalSize = sdTotalSize / 1024 / 1024 / 1024;
        		sdfreeSpace = sdfreeSpace / 1024 / 1024 / 1024;
        		sdTotalSize = Math.floor( sdTotalSize * 100) /100;
        		sdfreeSpace = Math.floor( sdfreeSpace * 100) /100;
        		// Used space is derived from the already rounded values, so it can differ slightly
        		// from the real figure.
        		double sdUsedSize = sdTotalSize - sdfreeSpace;
        	          	
        	  	// The percentage is truncated; if the total is 0, 0/0 gives NaN, and the cast
        	  	// turns NaN into 0.
        	  	int used_percent = (int) (sdUsedSize/sdTotalSize * 100);
        	  	pbarh.setProgress(used_percent);
            
        		  	        	
                String totalSize_str = Double.toString(sdTotalSize) + "GB";
                String freeSpace_str = Double.toString(sdfreeSpace) + "GB";
                
                String space_str="SD CARD Storage: Total =" + totalSize_str +" Free =" + freeSpace_str;
                spaceView.setText(space_str);
        	}
        }
	}

	/**
	 * Empty body that satisfies View.OnClickListener.
	 */
	public void onClick(View v) {
	}

	/**
	 * Runs on a background thread, so it never touches views directly; each package is posted to
	 * the handler as a DATA_MSG and the UI list grows on the main thread. A package that can't be
	 * looked up is skipped; any other exception stops the scan and leaves whatever was already posted.
	 */
	public void getInstalledPackList() {
		// Local list, so the worker thread never mutates objList while the UI reads it.
		ArrayList<PackObj> thObjList = new ArrayList<PackObj>();
		
		try {
			try {
	                ArrayList<ComponentName> components = new ArrayList<ComponentName>();
	                ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();

	                // Fills filters and components in parallel; a null package name asks for
	                // preferred activities of every package.
	                getPackageManager().getPreferredActivities(filters,components, null);
	                boolean found;
	                for (int i=0;i<components.size();i++)
	                {
	                    found=false;
	                    // Linear scan, so a package with several preferred activities appears only
	                    // once.
	                    for (PackObj tmpobj: thObjList)
	                    {
	                        if (tmpobj.name.equals(components.get(i).getPackageName()))
	                            found=true;
	                    }
	                    if (!found)
	                    {
	                        ApplicationInfo appInfo;
	                        try {
	                            appInfo = getPackageManager().getApplicationInfo(components.get(i).getPackageName(), 0);
	                        } catch (PackageManager.NameNotFoundException e) {
	                            continue; // uninstalled since getPreferredActivities; the rest are still listed
	                        }
	                        java.lang.String appLoc=appInfo.sourceDir;
	                        PackObj pobj=new PackObj(components.get(i).getPackageName(),getPackageManager().getApplicationLabel(appInfo).toString(),
	                                appLoc,appInfo.loadIcon(getPackageManager()));
	                        thObjList.add(pobj);
	                    }
	                }

				// Sorted by package name, not by the label shown in the row; equal names return 0
				// from both branches.
				Collections.sort(thObjList, new Comparator() {
					public int compare(Object o1, Object o2) {
						String x1 = ((PackObj) o1).name;
						String x2 = ((PackObj) o2).name;
						int sComp = x1.compareTo(x2);

						if (sComp != 0) {
							return sComp;
						} else {
							return sComp;
						}
					}
				});

				boolean msgsent = false;
				for (PackObj tmpobj : thObjList) {
					// Messages are handled in the order sent, so rows appear in sorted order; the
					// first one also hides the spinner.
					Message msg = handler.obtainMessage(DATA_MSG, tmpobj);
					handler.sendMessage(msg);
					msgsent = true;
				}

				if (!msgsent) { // close progress bar if the packages are not
								// found and the message is not sent above.
					Message msg = handler.obtainMessage(CLOSE_PBAR);
					handler.sendMessage(msg);
				}

			} catch (Exception er) {
				// If this happens before any message is posted, nothing hides the loading text and
				// spinner.
				er.printStackTrace();
			}

		} finally {

		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there and may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hidden for every message code, not only DATA_MSG.
			packTxtView.setVisibility(View.GONE);
			pbar.setVisibility(View.GONE);

			switch (msg.what) {
			case TOAST_MSG:
				// Expects msg.obj to be set; its text becomes the toast.
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case CLOSE_ACTIVITY:
				if (MyDialog != null) {
					try {
						MyDialog.dismiss();
					} catch (Exception er) {
					}
				}
				// The result is RESULT_CANCELED even after settings screens were opened.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case DATA_MSG:
				objList.add((PackObj) msg.obj);
				break;
			}

			// Runs for every message, including CLOSE_ACTIVITY.
			aa.notifyDataSetChanged();
		}
	};

	/**
	 * Get the ListView to work with
	 */
	protected ListView getListView() {
		// Looked up once and cached in mListView.
		if (mListView == null) {
			mListView = (ListView) findViewById(android.R.id.list);
		}
		return mListView;
	}

	/**
	 * Set the Adapter to work with lists
	 */
	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	/**
	 * Get the Listadapter associated with this activity's ListView.
	 */
	protected ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		// Unwraps the adapter the ListView wraps when headers or footers are added, so callers get
		// their own adapter back.
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			return adapter;
		}
	}

	/**
	 * This method maps to the onItemClick method of the ListView's
	 * OnItemClickListener
	 */
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		// Only forwards to the listener already registered on the ListView.
		getListView().getOnItemClickListener().onItemClick(lv, v, position, id);
	}

	/**
	 * Shows each PackObj as one text row with its icon on the left, using the layout given to the
	 * constructor.
	 */
	private class myArrayAdapter<T> extends ArrayAdapter<T> {

		int resource;

		public myArrayAdapter(final Context context, final int _resource, final ArrayList<T> items) {
			super(context, _resource, items);
			resource = _resource;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View newView;
			// Recycled rows are reused; only a new row is inflated.
			if (convertView == null) {
				String serviceName = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(serviceName);
				newView = vi.inflate(resource, null);
			} else {
				newView = convertView;
			}

			TextView packnameView = (TextView) newView.findViewById(R.id.packname);

			PackObj pobj = (PackObj) getItem(position);

			packnameView.setText(pobj.verName);
			if (pobj.icon != null){
				packnameView.setCompoundDrawablesWithIntrinsicBounds(pobj.icon,null,null,null);
			}
			return newView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	public void clearDefaultsApps(java.lang.String filelst)
	{
		// split drops trailing empty strings, so "a\nb\n" yields ["a", "b"]; setResults only calls
		// this after at least one package was added.
		java.lang.String[] fileList=filelst.split("\n");
		if (fileList!=null)
		{
			for(java.lang.String filestr : fileList) {
				clearDefaultsApps2(filestr);
			}
		}
		// Sent after every settings screen has been started; the handler then closes this
		// activity.
		handler.sendEmptyMessage(CLOSE_ACTIVITY);
	}
	public void clearDefaultsApps2(java.lang.String packname) {

		Intent showSettings = new Intent();
		showSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// A "package:" URI with the package name makes the intent open that app's details screen,
		// where its defaults can be cleared by the user.
		Uri uriAppSettings = Uri.fromParts("package", packname, null);
		showSettings.setData(uriAppSettings);

		startActivity(showSettings);
		
	}
}
