/*
 * Drives an FTP upload in two phases on one screen. First a three-row menu: picking files clears
 * the saved list and opens the picker, the upload row calls startUpload, and the last row closes.
 * startUpload reads the host, credentials, remote folder and newline-separated path list from the
 * FTPCONFIG preferences. It then swaps in the status layout and runs uploadFiles on a worker
 * thread. The worker changes each FTPObj's status and posts messages to the handler, which
 * refreshes the status list or shows a toast on the UI thread.
 */
package com.talnevan.net.android.storagereport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Menu screen for the upload side of FTP, the twin of FTPDownloadManager. Its rows pick the local
 * files (SelectFileListForFTP saves their paths under "FTPUPLOADLIST"), upload them, and close.
 * The upload shows the ftpupload layout with each file's FTPObj status, as FTPDownload does, and
 * stores every file in the remote folder of the FTP configuration.
 */
public class FTPUploadManager extends BaseListActivity implements View.OnClickListener {
	ArrayList<String> ListItems;
	myArrayAdapter<String> aa;
	Drawable folder48_img, upload_img, exit48_img;
	Drawable ok_img, failed_img, pending_img, inprogress_img;
	/**
	 * Stays null until an upload starts; onListItemClick uses this to tell menu rows from status
	 * rows. The UI thread reads these objects through statusaa while the worker thread writes
	 * their status.
	 */
	ArrayList<FTPObj> objList = null;
	statusArrayAdapter<FTPObj> statusaa;
	Button close;
	String ftphost, ftpuser, ftppassword, ftpRemoteWorkDir;
	/**
	 * Message codes the handler acts on: TOAST_MSG carries the text in msg.obj, and DATA_MSG
	 * carries nothing.
	 */
	static final int TOAST_MSG = 20;
	static final int DATA_MSG = 40;
	public void loadIcons() {
		folder48_img = getResources().getDrawable(R.drawable.folder48x48);
		upload_img = getResources().getDrawable(R.drawable.upload48x48);
		exit48_img = getResources().getDrawable(R.drawable.exit48x48);
		ok_img = getResources().getDrawable(R.drawable.ok_32x32);
		failed_img = getResources().getDrawable(R.drawable.fail32x32);
		pending_img = getResources().getDrawable(R.drawable.pending32x32);
		inprogress_img = getResources().getDrawable(R.drawable.inprogress32x32);
	}
	/**
	 * Picks the icon by comparing the row text with the localized strings. Any text other than the
	 * file-picking and close rows gets the upload icon, so that icon falls to the upload row.
	 */
	Drawable getIcon4file(String listtext)
	{
		Drawable image;
		if(listtext.equals(getString(R.string.ftpupload_file4upload))) {
			image = folder48_img;
		} else if (listtext.equals(getString(R.string.storagereport_close))) {
			image = exit48_img;
		} else {
			image = upload_img;
		}
		return image;
	}
	/**
	 * Any status other than completed, in progress or failed, including PENDING, draws the pending
	 * icon.
	 */
	Drawable getIcon4status(int status)
	{
		if(status == FTPObj.COMPLETED)
			return ok_img;
		else if(status == FTPObj.INPROGRESS)
			return inprogress_img;
		else if(status == FTPObj.FAILED)
			return failed_img;
		return pending_img;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		showAd();
		ListItems = new ArrayList<String>();
		ListItems.add(getString(R.string.ftpupload_file4upload));
		ListItems.add(getString(R.string.ftp_upload));
		ListItems.add(getString(R.string.storagereport_close));
		loadIcons();
		aa = new myArrayAdapter<String>(this, R.layout.simplelistelement, ListItems);
		setListAdapter(aa);
	}
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Once the upload has begun the rows are file statuses, not menu entries.
		if(objList != null)
			return;
		// Rows are matched by their text, not their position, so reordering ListItems keeps the
		// clicks right.
		if(ListItems.get(position).equals(getString(R.string.ftpupload_file4upload)))
		{
			// As for downloads, every selection starts from an empty list.
			SharedPreferences settings = getSharedPreferences("FTPCONFIG", MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			// With the list now null, startUpload reports an empty list until SelectFileListForFTP
			// saves a new one.
			edit.putString("FTPUPLOADLIST", null);
			edit.commit();
			startActivity(new Intent(this, SelectFileListForFTP.class));
		}
		else if (ListItems.get(position).equals(getString(R.string.ftp_upload)))
		{
			startUpload();
		}
		else if (ListItems.get(position).equals(getString(R.string.storagereport_close)))
		{
			finish();
		}
	}
	public void onClick(View v) {
		if(v == close)
		{
			finish();
		}
	}
	void startUpload() {
		SharedPreferences settings = getSharedPreferences("FTPCONFIG", MODE_PRIVATE);
		ftphost = settings.getString("FTPHOST", null);
		ftpuser = settings.getString("FTPUSER", null);
		ftppassword = settings.getString("FTPPASS", null);
		ftpRemoteWorkDir = settings.getString("FTPREMWORKDIR", null);
		String ftpUploadFileListStr = settings.getString("FTPUPLOADLIST", null);
		// A missing list is reported before a missing configuration, so with both unset only the
		// list message shows.
		if(ftpUploadFileListStr == null)
		{
			Toast.makeText(getApplicationContext(), "File Upload List is Empty!", Toast.LENGTH_LONG).show();
		}
		else if(ftphost == null || ftpuser == null || ftppassword == null || ftpRemoteWorkDir == null)
		{
			Toast.makeText(getApplicationContext(), "FTP Configuration is not set! Save FTP Configuartion then click on 'Test connection' ", Toast.LENGTH_LONG).show();
		}
		else
		{
			// Replaces the menu layout. The close button exists only in this layout, which is why
			// onClick is wired here and not in onCreate.
			setContentView(R.layout.ftpupload);
			close = (Button) findViewById(R.id.ftpuploadclose);
			close.setOnClickListener(this);
			objList = new ArrayList<FTPObj>();
			// Each line becomes one pending row. For example, "/sdcard/a.jpg\n/sdcard/b.txt" gives
			// two rows, uploaded in that order.
			for (String filestr : ftpUploadFileListStr.split("\n"))
			{
				objList.add(new FTPObj(filestr, FTPObj.PENDING));
			}
			statusaa = new statusArrayAdapter<FTPObj>(this, R.layout.ftpitem, objList);
			setListAdapter(statusaa);
			// The FTP calls block on the network, and Android does not allow network access on the
			// main thread, so they run here.
			Thread uploadThread = new Thread(new Runnable() {
				public void run() {
					uploadFiles();
				}
			});
			uploadThread.start();
		}
	}
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there. This lets the
	 * worker show toasts and redraw the list, which it must not do itself.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == TOAST_MSG)
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
			else if(msg.what == DATA_MSG)
				statusaa.notifyDataSetChanged();
		}
	};
	/**
	 * Safe to call from the worker thread, since it only posts a message to the handler.
	 */
	void toast(String text) {
		handler.sendMessage(handler.obtainMessage(TOAST_MSG, text));
	}
	/**
	 * Worker-thread body: logs in, enters the remote folder and stores each listed file there under
	 * its own name, marking its row in progress, then completed or failed.
	 */
	public void uploadFiles() {
		FTPClient ftp = new FTPClient();
		try
		{
			if(!ftpconnect(ftp))
				return;
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			for (FTPObj ftpobj : objList)
			{
				// Sets the status before posting DATA_MSG, so the redraw it triggers shows the new
				// icon.
				ftpobj.status = FTPObj.INPROGRESS;
				handler.sendEmptyMessage(DATA_MSG);
				File file = new File(ftpobj.name);
				InputStream input = new FileInputStream(file);
				// The file is stored under its own name in the folder ftpconnect entered. A false
				// result marks only this row failed and moves on. An IOException instead leaves
				// the loop, so this row stays in progress and every later row stays pending.
				boolean stored = ftp.storeFile(file.getName(), input);
				input.close();
				ftpobj.status = stored ? FTPObj.COMPLETED : FTPObj.FAILED;
				handler.sendEmptyMessage(DATA_MSG);
			}
		} catch(FTPConnectionClosedException e) {
			toast("Server closed connection.");
		} catch(IOException e) {
			e.printStackTrace();
			toast("Upload failed. Error: " + e.getMessage());
		} finally {
			// Runs on every path, including an early false from ftpconnect. A failing disconnect
			// is ignored because the work is already over.
			if(ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
				}
				catch (IOException f)
				{
				}
			}
		}
	}
	/**
	 * Connects, logs in with the saved user and password, switches to passive mode and enters the
	 * remote folder; on a failure it shows why and returns false.
	 */
	boolean ftpconnect(FTPClient ftp) throws IOException {
		try
		{
			// With no port given, commons-net uses the default FTP port 21.
			ftp.connect(ftphost);
		} catch(IOException e) {
			e.printStackTrace();
			toast("Could not connect to server.");
			return false;
		}
		// A connection can open while the server still refuses service; only a 2xx greeting
		// continues.
		if(!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
		{
			toast("FTP server refused connection.");
			return false;
		}
		if(!ftp.login(ftpuser, ftppassword))
		{
			ftp.logout();
			toast("User name or password information is incorrect.");
			return false;
		}
		// In passive mode the client opens each data connection, which is what works from behind
		// NAT on a phone network.
		ftp.enterLocalPassiveMode();
		// Its result is ignored, since the folder may already exist; only changeWorkingDirectory
		// decides whether the upload goes on.
		ftp.makeDirectory(ftpRemoteWorkDir);
		if(!ftp.changeWorkingDirectory(ftpRemoteWorkDir))
		{
			ftp.logout();
			toast("Cannot switch Current Workding Directory on remote host to " + ftpRemoteWorkDir);
			return false;
		}
		return true;
	}
	/**
	 * Draws the menu rows, reading the text straight from ListItems by position and adding the
	 * icon for that text.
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
			// A recycled row is reused as is; only a new one is inflated into a fresh
			// LinearLayout.
			if (convertView == null) { 
				newView = new LinearLayout(getContext());
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				vi.inflate(resource, newView, true);	
			} else { 
				newView = (LinearLayout) convertView;
			} 
			TextView textView = (TextView)newView.findViewById(R.id.test4listelem);
			textView.setText(ListItems.get(position).toString());
			textView.setCompoundDrawablesWithIntrinsicBounds(getIcon4file(ListItems.get(position).toString()), null, null, null);
			return newView;
		}   
	}
	/**
	 * Draws the status rows: each FTPObj's path with its status icon at the right end, redrawn
	 * whenever DATA_MSG calls notifyDataSetChanged.
	 */
	private class statusArrayAdapter<T extends FTPObj> extends ArrayAdapter<T>
	{
		int resource;
		public statusArrayAdapter(Context context, int _resource, ArrayList<T> items) {
			super(context, _resource, items);
			resource = _resource;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout newView;
			if (convertView == null) {
				newView = new LinearLayout(getContext());
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(resource, newView, true);
			} else {
				newView = (LinearLayout) convertView;
			}
			TextView ftpnameView = (TextView) newView.findViewById(R.id.ftpobjname);
			FTPObj ftpobj = getItem(position);
			ftpnameView.setText(ftpobj.name);
			ftpnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, getIcon4status(ftpobj.status), null);
			return newView;
		}
	}
}
