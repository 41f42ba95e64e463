/*
 * Builds a report of the folders on external storage, sorted by total size with the largest first,
 * and shows it as a list with a size bar on each row. onCreate connects the list to myArrayAdapter
 * over dirList and starts RefreshDirList. That task shows a progress dialog while getDirReport
 * walks the storage tree on a worker thread through the recursive getDirSize. The sorted results
 * reach the UI thread one at a time as handler messages that append to dirList. onStart fills a
 * header with total and free space, and tapping a row opens ObjectAction, whose result drives
 * delete, rename or browse in onActivityResult.
 */
package com.talnevan.net.android.storagereport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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

public class DirectoryReport extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * The adapter and dirList share one list. dirList is changed on the UI thread, by the handler
	 * or by onActivityResult, and each change is followed by notifyDataSetChanged.
	 */
	myArrayAdapter<DirObj> aa;
	ArrayList<DirObj> dirList;
	ListView dirListView;
	/**
	 * Size of the first row drawn, used as the 100% reference for every row's bar; zero means it
	 * is not set yet.
	 */
	double maxDirSizeinKB=0;

	TextView dirTxtView;
	TextView spaceView;
	ProgressBar pbar,pbarh;
	ProgressDialog MyDialog=null;
	Drawable folder_img;

	static final int TOAST_MSG=30;
	Context context=null;
	private ActionMode mode;

	private MenuInflater inflater;

	/**
	 * Runs on the UI thread. TOAST_MSG shows msg.obj as a long toast, and any other code treats
	 * msg.obj as a DirObj, appends it and refreshes the list. getDirReport sends its entries with
	 * what=1, so they fall to the default branch.
	 */
	Handler handler=new Handler(){
		public void handleMessage (Message msg) {
			switch (msg.what) {

			case TOAST_MSG:
				Toast t=Toast.makeText (getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG);
				t.show();
				break;
			default:
				dirList.add((DirObj) msg.obj);
				aa.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater=getMenuInflater();


		ActionBar actionBar = getSupportActionBar();
	    actionBar.setTitle(getString(R.string.reports_foldersortsize));
	    actionBar.setBackgroundDrawable(new ColorDrawable(0xff663300));
	    actionBar.show();

		
		setContentView(R.layout.dirlist);
		context=this;
		dirTxtView=(TextView) findViewById(R.id.dir_txt);
		dirTxtView.setVisibility(View.GONE);


		spaceView= (TextView)findViewById(R.id.dirlist_space_stats);
		pbarh=(ProgressBar) findViewById(R.id.dirlist_progressbar_Horizontal);
		pbar=(ProgressBar) findViewById(R.id.progressbar_dir);
		pbar.setVisibility(View.GONE);


		showAd();
		dirList=new ArrayList<DirObj>();
		aa = new myArrayAdapter<DirObj> (this, R.layout.diritemv2,dirList);
		setListAdapter(aa);
		folder_img= getResources().getDrawable (R.drawable.folder32x32);

		// Row taps are passed to myonListItemClick with the row position.
		getListView().setOnItemClickListener (new AdapterView.OnItemClickListener() {
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) { myonListItemClick(position, id); }
		});

		// The adapter starts empty, and rows appear as the handler receives them from this
		// background scan.
		new RefreshDirList().execute();
	}

	private ListView mListView;

	/**
	 * Looks up android.R.id.list once and caches it, so the layout must contain a ListView with
	 * that id.
	 */
	protected ListView getListView() {
	    if (mListView == null)
	    { mListView = (ListView) findViewById(android.R.id.list);	}
	    return mListView;
	}

	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter (adapter);
	}

	/**
	 * Get the ListAdapter associated with this activity's ListView.
	 */
	protected ListAdapter getListAdapter() {
		// When header or footer views wrap the adapter, returns the wrapped one so callers get the
		// adapter that setListAdapter installed.
		ListAdapter adapter = getListView().getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
		{
			return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		} else {
			return adapter;
		}
	}

	//When ListItem Click
	protected void onListItemClick (ListView l, View v, int position, long id) {	getListView().getOnItemClickListener().onItemClick (l, v, position, id);	}

	/**
	 * Sends the tapped folder's path and its row position to ObjectAction with request code 1.
	 * onActivityResult needs POSITION back to find the row again.
	 */
	public void myonListItemClick (int position, long id) {
		DirObj dirobj =aa.getItem (position);
		String dirname= dirobj.name;
		Intent intent= new Intent (this,ObjectAction.class);
		intent.putExtra ("ObjName", dirname);
		intent.putExtra ("POSITION", position);
		startActivityForResult (intent, 1);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK is handled. DELETE=true removes the row; otherwise
		// RENAME=true replaces the row's name with RENAME_FILE; otherwise EXPLORE=true opens
		// FileExplorer on that folder. Each branch requires 0 <= position < dirList.size().
		if (resultCode==RESULT_OK && requestCode==1) {
			int position=data.getIntExtra("POSITION", -1);
			String delstr=data.getStringExtra("DELETE");
			if (position >=0 && delstr !=null && delstr.equalsIgnoreCase("true") && dirList.size() > position)
			{	dirList.remove (position);	aa.notifyDataSetChanged(); }
			else if (dirList.size() > position && position >=0)
			{
				String renstr=data.getStringExtra("RENAME");
				if (renstr !=null && renstr.equalsIgnoreCase ("true"))
				{
					String renfile= data.getStringExtra("RENAME_FILE");

					DirObj dirobj =dirList.get (position);
					if (dirobj !=null)
					{	dirobj.name=renfile;			aa.notifyDataSetChanged();	}
				}
				else {
					String expstr= data.getStringExtra("EXPLORE");
					if (expstr.equalsIgnoreCase("true"))
					{
						Intent intent= new Intent (this,FileExplorer.class);
						// If the position no longer exists, a toast is shown and the method
						// returns without starting FileExplorer.
						try {
							intent.putExtra("ObjName", dirList.get (position).name);
						}
						catch (IndexOutOfBoundsException e) {
							Toast.makeText (getApplicationContext(), "Action cancelled! Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
							return;
						}
						startActivity (intent);
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		File sdpath=Environment.getExternalStorageDirectory();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		// Warns and skips the stats when storage is missing or read-only, so the stats appear only
		// for writable media.
		if (mExternalStorageAvailable==false)
		{
			Toast t=Toast.makeText (getApplicationContext(), "WARNING: External storage media not mounted!!", Toast.LENGTH_LONG);
			t.show();
		}
		else  if (mExternalStorageWriteable==false)
		{
			Toast t=Toast.makeText (getApplicationContext(), "WARNING: External storage media is not mounted in writable mode!!", Toast.LENGTH_LONG);
			t.show();
		}
		else
		{
			// Each count is cast to double before multiplying, so the product of the two int
			// values cannot overflow.
			StatFs stat = new StatFs(sdpath.getAbsolutePath());

			@SuppressWarnings("deprecation")
			double totalSize = (double)stat.getBlockCount() * (double)stat.getBlockSize();

			@SuppressWarnings("deprecation")
			double freeSpace = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();

			// Converts bytes to GB and then truncates, without rounding, to two decimals:
			// 16,106,127,360 bytes gives 15.0, and 3.999 becomes 3.99.
			totalSize=totalSize/(1024 * 1024 *1024);
			freeSpace=freeSpace/(1024 * 1024 *1024);

			totalSize=Math.floor (totalSize*100)/100;
			freeSpace=Math.floor (freeSpace*100)/100;
			double usedSize=totalSize-freeSpace;

			// Total 15.0 and free 3.75 give used 11.25 and 75 percent. A total of 0 yields NaN,
			// which the int cast turns into 0.
			int used_percent= (int) (usedSize / totalSize *100);

			pbarh.setProgress(used_percent);
			String totalSize_str=Double.toString (totalSize)+"GB";
			String freeSpace_str=Double.toString (freeSpace)+"GB";
			String space_str="SD CARD Storage: Total ="+totalSize_str+" Free ="+freeSpace_str;
			spaceView.setText (space_str);
		}
	}
	

	@Override
	public void onClick (View v) {}

	//Loop, recursively, through all the folders/subfolders and Add each DIR Object to the dirList and raise an event so that ArrayAdapter add it to the listview.
	public void getDirReport() {
		//Fill a local list first, then sort it and post each entry to the handler.
		ArrayList<DirObj> thDirList=new ArrayList<DirObj>();
		try {
			File sdpath=Environment.getExternalStorageDirectory();

			//Recursively collect every folder with its total size.
			getDirSize (sdpath, thDirList);
			try {
				// Sorts by size, descending: the comparator returns 1 when b is larger. The
				// storage root, whose total includes every other folder, therefore comes first or
				// ties.
				Collections.sort (thDirList, new Comparator(){
					public int compare (Object a, Object b) {	DirObj ka=(DirObj)a;	DirObj kb=(DirObj)b;
						if (kb.size > ka.size)	{ return 1; }
						else if (kb.size < ka.size)	{ return -1; }
						else { return 0; } }  });
			} catch (Exception e) {
				// A failed sort is reported as a toast, and the unsorted list is still sent.
				Message msg= handler.obtainMessage (1, "Warning: Failed to sort File List. Error: "+e.getMessage ());
				msg.what=TOAST_MSG;
				handler.sendMessage (msg);
			}
			// Each entry becomes its own message, so rows appear in sorted order as the UI thread
			// drains the queue.
			for (DirObj tmpobj:thDirList)
			{	Message msg= handler.obtainMessage (1, tmpobj);  handler.sendMessage (msg); }
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	

	/**
	 * Returns a file's length, or a folder's total including all nested folders. Each folder gets
	 * a DirObj after its subfolders, so the list is in post-order before sorting. Example: folder
	 * A holds a 100-byte file and a folder B with a 50-byte file, so B(50) is added and then
	 * A(150). Files are never added. A folder whose listFiles returns null is recorded with size
	 * 0.
	 */
	long getDirSize (File dir, ArrayList<DirObj> thDirList) {
		long size=0;
		try {
			if (dir.isFile())		{ size=dir.length(); }
			else if (dir.isDirectory())
			{
				File[] subFiles= dir.listFiles();
				if (subFiles !=null)
				{
					for (File file:subFiles)
					{
						if (file.isFile())	{ size += file.length(); }
						else	{	size += getDirSize(file,thDirList); }
					}
				}

				DirObj dobj= new DirObj (dir.getAbsolutePath(), size);
				thDirList.add (dobj);

			}
		}
		catch (OutOfMemoryError ome)
		{
			// On out of memory or stack overflow, a toast is posted and the size summed so far is
			// returned. The folder where the error happened gets no DirObj.
			Message msg= handler.obtainMessage (1, "Out of memory error. Error: "+ome.getMessage ());
			msg.what=TOAST_MSG;
			handler.sendMessage (msg);
		}
		catch (StackOverflowError soe)
		{
			Message msg= handler.obtainMessage (1, "Stack Overflow error. Error: "+soe.getMessage ());
			msg.what=TOAST_MSG;
			handler.sendMessage (msg);
		}
		return size;
	}

	/**
	 * Draws each row as a folder path, a readable size and a bar scaled against maxDirSizeinKB.
	 */
	private class myArrayAdapter <T> extends ArrayAdapter<T>
	{
		int resource;
		public myArrayAdapter (Context context, int _resource, ArrayList<T> items)
		{
			super (context, _resource, items);
			resource=_resource;
		}
		@Override
		public View getView (final int position, View convertView, ViewGroup parent)
		{
			LinearLayout newView;
			// A new row is a LinearLayout with the row layout inflated into it. A recycled
			// convertView is cast back to LinearLayout, which holds because every row this adapter
			// creates is one.
			if (convertView==null) {
				//Inflate a new view
				newView= new LinearLayout (getContext());

				String inflater= Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;  vi=(LayoutInflater) getContext().getSystemService (inflater);
				vi.inflate (resource, newView, true);
			}	else {   newView= (LinearLayout) convertView;   }
			TextView dirnameView=(TextView) newView.findViewById(R.id.dirnamev2);
			TextView dirsizeView=(TextView) newView.findViewById(R.id.dirsizev2);
			ProgressBar pbar4size=(ProgressBar)newView.findViewById(R.id.diritemv2_progressbar_Horizontal);
			pbar4size.setMax(100);
			DirObj dirobj=(DirObj) getItem(position);
			dirnameView.setText (dirobj.name);

			double sizeinKB=dirobj.size;
			String size_str=fixFileSize (sizeinKB);
			// The first row drawn sets the reference and shows as full. Later rows show their size
			// as a percentage of it, so 50 MB against a 200 MB reference shows 25. Rows arrive
			// largest first, so the first row drawn is the largest.
			if (maxDirSizeinKB ==0) {
				maxDirSizeinKB=sizeinKB;
				pbar4size.setProgress (100);
			} else {
				int used_percent= (int) (sizeinKB / maxDirSizeinKB *100);
				pbar4size.setProgress(used_percent);
			}
			dirsizeView.setText (size_str);
			if (folder_img !=null)
			{
			}
			dirnameView.setTextSize (MyConstants.fontSize);
			dirnameView.setTextColor (MyConstants.fontColor);
			dirnameView.setTypeface (MyConstants.fontFamily);		//TypeFace instead of font
			dirsizeView.setTextSize (MyConstants.fontSize);
			dirsizeView.setTextColor (MyConstants.fontColor);
			dirsizeView.setTypeface (MyConstants.fontFamily);		//TypeFace instead of font
			return newView;
		}
		/**
		 * Picks the unit by thresholds of 1024. An input of 1536 gives 1536/1024 = 1.5 and
		 * "1.5KB", 5,242,880 gives "5.0MB", and anything under 1024 is shown with "B".
		 */
		String fixFileSize (double sizeinKB) {
			String sizestr="";
			if (sizeinKB >=1024*1024*1024)
			{	sizestr=String.valueOf (roundTwoDecimals (sizeinKB / 1024 /1024 / 1024))+"GB";	}
			else if (sizeinKB >=1024*1024)
			{	sizestr=String.valueOf (roundTwoDecimals (sizeinKB / 1024 /1024))+"MB";	}
			else if (sizeinKB >=1024)
			{	sizestr=String.valueOf (roundTwoDecimals (sizeinKB / 1024))+"KB";	}
			else {
				sizestr=String.valueOf (roundTwoDecimals (sizeinKB))+"B";
			}
			return sizestr;
		}
		/**
		 * Formats to at most two decimals with '.' forced as the separator, so Double.valueOf can
		 * parse the text in any locale; 2.3456 becomes 2.35. If parsing fails, the value is
		 * returned unchanged.
		 */
		double roundTwoDecimals (double d) {
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			otherSymbols.setDecimalSeparator('.');
			DecimalFormat twoDForm = new DecimalFormat("#.##",otherSymbols);
			try {	d=Double.valueOf(twoDForm.format (d));	} catch (Exception e) {}
			return d;
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog left open by the scan task if the activity is destroyed first; errors
		// from dismiss are ignored.
		if (MyDialog !=null)
		{
			try {
				MyDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows a modal progress dialog on the UI thread, runs getDirReport on a worker thread, and
	 * dismisses the dialog when it returns. The Long result is always 0.
	 */
	private class RefreshDirList extends AsyncTask<Void,Integer,Long> {
		protected Long doInBackground(Void... urls) {
			long ret=0;
			getDirReport ();
			return ret;
		}

		protected void onPreExecute() {
			MyDialog= ProgressDialog.show (context, "Folder Report", "Generating report. Please wait ... ", true);    }

		protected void onPostExecute(Long result) {
			if (MyDialog !=null)
			{
				try {
					MyDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}
	}
}
