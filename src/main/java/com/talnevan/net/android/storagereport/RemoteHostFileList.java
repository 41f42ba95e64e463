/*
 * Lists the files in a remote FTP working directory, using the host, user, password and folder
 * read from the FTPCONFIG preferences. onCreate checks those settings and, when all are present,
 * starts a background thread that runs exploreRemoteHostFiles. In that thread, ftpconnect logs in
 * and changes directory, getExplorerDirSize collects the entries, and each entry is posted to the
 * UI handler, folders before files. The handler is the only code that adds to objList, so the
 * adapter's backing list changes only on the main thread; it also shows toasts and dismisses the
 * progress dialogs the worker opens through runOnUiThread.
 */
package com.talnevan.net.android.storagereport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class RemoteHostFileList extends  BaseListActivity implements View.OnClickListener
{

    ProgressBar pbar,pbarh;
	/**
	 * Message codes for the handler. CLOSE_PBAR does nothing in its own case, because every
	 * message already hides the progress bar.
	 */
	static final int CLOSE_PBAR = 10;
	static final int TOAST_MSG = 20, CLOSE_DIALOG = 30;
	static final int DATA_MSG = 40;
	
	/**
	 * Adapter and its backing list, created in onCreate just before the worker thread starts, so
	 * every handler message finds them set.
	 */
	myArrayAdapter<DirObj> aa;
	ArrayList<DirObj> objList;
	Button close;
	TextView dirTxtView, spaceView;
	String srcDir ;
	String ftphost, ftpuser, ftppassword, ftpRemoteWorkDir;
	Boolean isFTP = false, isSFTP = false;
	
	/**
	 * Progress dialog currently shown. ftpconnect and exploreRemoteHostFiles each replace it, and
	 * CLOSE_DIALOG dismisses whichever dialog it refers to when handled.
	 */
	ProgressDialog MyDialog = null;
	/**
	 * The activity itself, kept so that runnables posted from the worker thread can build a
	 * ProgressDialog.
	 */
	Context context = null;

	
	Drawable android_img,folder_img,text_img, audio_img, image_img;
	Drawable html_img, pdf_img, swf_img, zip_img, tar_img, xml_img;
	Drawable database_img, encrypt_img, xls_img;
 	
    
	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch views even though the messages come from the FTP thread.
	 */
	android.os.Handler handler = new android.os.Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			DirObj tmpobj;
			// Every message, whatever its code, first hides the text view and progress bar and
			// refreshes the list.
			dirTxtView.setVisibility(View.GONE);
			pbar.setVisibility(View.GONE);
			aa.notifyDataSetChanged();
			switch (msg.what) 
			{
				case CLOSE_PBAR:
					{
					break;
				}
				case DATA_MSG:
				{
					// The worker sends one DirObj per message, so appending here keeps the list in
					// the order the entries were sent.
					tmpobj = (DirObj)msg.obj;
					objList.add(tmpobj);
					aa.notifyDataSetChanged();
					break;
				}
				
				case TOAST_MSG:
				{
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();			
					break;
				}
				case CLOSE_DIALOG:
				{
					// MyDialog is null until the first runOnUiThread runnable sets it, and errors
					// from dismiss are ignored.
					if (MyDialog != null){
						try {
							MyDialog.dismiss();
						}catch(Exception e){
						}
					}
					break;
				}
				
				default:
				{	
				}
			}
		}
	};


    /**
     * Picks a row icon by matching the end of a whole file name, not a separate extension. Tests
     * run top to bottom and the first match wins. Most are case-sensitive: "photo.JPG" gets
     * image_img, but "report.PDF" matches nothing and falls to text_img. Tests without a dot also
     * match longer endings, so "page.shtml" ends with "html" and gets html_img.
     */
    Drawable getIcon4file(String fileExtention)
    {
		Drawable image;

		if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") || 
			fileExtention.endsWith("GIF") || fileExtention.endsWith("gif") ||
			fileExtention.endsWith("PNG") || fileExtention.endsWith("png") ||
			fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")  ){
			image = image_img;
		} else if (fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") ||
				   fileExtention.endsWith("m4a") || fileExtention.endsWith("mp3") ||
				   fileExtention.endsWith("mid") || fileExtention.endsWith("xmf") ||
				   fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl") ||   
				   fileExtention.endsWith("rtx") || fileExtention.endsWith("ota") ||
				   fileExtention.endsWith("imy") || fileExtention.endsWith("ogg") ||
				   fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")) {
			image = audio_img;
		} else if (fileExtention.endsWith("zip")){
			image = zip_img;
		} else if (fileExtention.endsWith(".apk")) {
			image = android_img;
		} else if (fileExtention.endsWith("htm") || fileExtention.endsWith("html")) {
			image = html_img;
		} else if (fileExtention.endsWith("xml")) {
			image = xml_img;
		} else if (fileExtention.endsWith("pdf")) {
			image = pdf_img;
		} else if (fileExtention.endsWith("swf")){
			image = swf_img;
		} else if (fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE")){
			image = database_img;
		} else if (fileExtention.endsWith(".tar")) {
			image = tar_img;
		} else if (fileExtention.endsWith(".enc")) {
			image = encrypt_img;
		} else if (fileExtention.endsWith("xls") || fileExtention.endsWith("xll") ||
			fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw")) {
			image = xls_img;
		} else {
			image = text_img;
		}

		return image;
	}

	/**
	 * Loads every drawable used by getIcon4file and getView. onCreate calls it before the worker
	 * starts, so the icons exist before any row is drawn.
	 */
	public void loadIcons()
	{
		android_img = getResources().getDrawable(R.drawable.android32x32);
		folder_img = getResources().getDrawable(R.drawable.folder32x32);
		text_img = getResources().getDrawable(R.drawable.file32x32);
		audio_img = getResources().getDrawable(R.drawable.audio32x32);
		image_img = getResources().getDrawable(R.drawable.image32x32);
		
		html_img =  getResources().getDrawable(R.drawable.html32x32);
		pdf_img  =  getResources().getDrawable(R.drawable.pdf32x32);
		swf_img =  getResources().getDrawable(R.drawable.swf32x32l);
		zip_img =  getResources().getDrawable(R.drawable.zip32x32);
		tar_img =  getResources().getDrawable(R.drawable.tar32x32);
		xml_img =  getResources().getDrawable(R.drawable.xml32x32);
		database_img =  getResources().getDrawable(R.drawable.database32x32);
		encrypt_img =  getResources().getDrawable(R.drawable.encrypt32x32);
		xls_img =  getResources().getDrawable(R.drawable.xls32x32);
	}
	
	@Override
	public void onCreate(Bundle icicle) 
	{

		super.onCreate(icicle);
		context = this;
		setContentView(R.layout.remotehostfilelist);
		
		dirTxtView = (TextView)findViewById(R.id.remotehostfilelist_txt);
		close = (Button)findViewById(R.id.close);
		pbar = (ProgressBar)findViewById(R.id.progressbar_remotehostfilelist);
		showAd();

		close.setOnClickListener(this);
		
		// Settings come from the private FTPCONFIG file. Any missing key yields null and stops the
		// screen below.
		SharedPreferences settings = 
			getSharedPreferences("FTPCONFIG", MODE_PRIVATE);
		ftphost = settings.getString("FTPHOST", null);
		ftpuser = settings.getString("FTPUSER", null);
		ftppassword = settings.getString("FTPPASS", null);
		ftpRemoteWorkDir = settings.getString("FTPREMWORKDIR", null);
		
		isFTP = settings.getBoolean("ISFTP", false);
		isSFTP = settings.getBoolean("ISSFTP", false);
		
		// Only the first null setting is reported, checked in the order host, user, password,
		// folder. The activity then ends with RESULT_CANCELED and no thread starts.
		if (ftphost == null){
			Toast.makeText(getApplicationContext(), "FTP Host information is not set! Save FTP Configuartion then click on 'Test connection' ", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		} else if (ftpuser == null){
			Toast.makeText(getApplicationContext(), "FTP User information is not set! Save FTP Configuartion then click on 'Test connection' ", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		} else if (ftppassword == null){
			Toast.makeText(getApplicationContext(), "FTP Password information is not set! Save FTP Configuartion then click on 'Test connection' ", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		} else if (ftpRemoteWorkDir == null){
			Toast.makeText(getApplicationContext(), "FTP Remote Host Folder information is not set! Save FTP Configuartion then click on 'Test connection' ", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}else {
			objList = new ArrayList<DirObj>(); 
			aa = new myArrayAdapter<DirObj>(this, R.layout.diritem, objList);
			setListAdapter(aa);
			loadIcons();
			// FTP network calls run off the main thread, and results come back only through
			// handler messages and runOnUiThread.
			Thread ftpThread = new Thread(new Runnable() {
				public void run() {
					exploreRemoteHostFiles();
				}
			});
			ftpThread.start();
		}
	}

	@Override
	public void onListItemClick(ListView lview, View v,  int position, long id) {
		DirObj dirobj = aa.getItem(position);
		String dirname = dirobj.name;
		String s = srcDir + File.separator + dirname;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				
		String f;
		f = srcDir;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}


	public void onClick(View v) 
	{
		if (v == close){
			finish();
		} 
	}

	
	/**
	 * Runs on the worker thread. It connects, fills a local list, then posts each entry as a
	 * DATA_MSG, so objList is never touched from this thread. The finally block disconnects a
	 * client that is still open and closes the dialog, including after an exception.
	 */
	public void exploreRemoteHostFiles(){	
			boolean msgsent = false;
			DirObj tmpobj;
			FTPClient ftp = new FTPClient();
			ArrayList<DirObj> thObjList = new ArrayList<DirObj>(); 
		try	{	
			ftpconnect(ftp);
			// ftpconnect returns nothing, so the connection state is the only signal the caller
			// gets; ftp itself is never null here.
			if (ftp == null || ! ftp.isConnected()) return;
			runOnUiThread(new Runnable() {	
				public void run() {	
					MyDialog = ProgressDialog.show(context, " ",	"Getting File List. Please wait ... ", true);
				}
			});

			getExplorerDirSize(ftp, thObjList);

			// folders first, then files
			Iterator<DirObj> iterator = thObjList.iterator();
			// Two passes over the same list keep server order within each group: entries a/,
			// b.txt, c/ are shown as a, c, b.txt.
			while (iterator.hasNext()){
				tmpobj = iterator.next();
				if (tmpobj.isDir) {
					Message msg = handler.obtainMessage(DATA_MSG, tmpobj);
					handler.sendMessage(msg);
					msgsent = true;
				}
			}

			iterator = thObjList.iterator();
			while (iterator.hasNext())	{
				tmpobj = iterator.next();
				if (tmpobj.isDir == false) {
					Message msg = handler.obtainMessage(DATA_MSG, tmpobj);
					handler.sendMessage(msg);
					msgsent = true;
				}
			}
		
			// For an empty folder no DATA_MSG goes out, so this message is what hides the progress
			// bar.
			if (msgsent == false){
				Message msg = handler.obtainMessage(CLOSE_PBAR);
				handler.sendMessage(msg);
			}
		}catch (Exception e) { e.printStackTrace();
		} finally {	
			if (ftp != null && ftp.isConnected()){
				try	{ftp.disconnect();} catch(IOException ioe){}
			}
			handler.sendEmptyMessage(CLOSE_DIALOG);
		}
	}

	/**
	 * Lists the current working directory, as set by ftpconnect, into thObjList; it neither
	 * recurses nor sums sizes. A null listing returns with nothing added, and an IOException shows
	 * a toast and closes the dialog.
	 */
	void getExplorerDirSize(FTPClient ftp, ArrayList<DirObj> thObjList){		
		DirObj dobj;
		long size;
		FTPFile[] subFiles ;
		try	{
			subFiles = ftp.listFiles();
			if (subFiles == null) return ;
		}catch(IOException e){
			e.printStackTrace();
			Message msg = handler.obtainMessage(TOAST_MSG, "Failed to get file list in folder " + ftpRemoteWorkDir);
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(CLOSE_DIALOG);
			return ;
		}
		// Anything for which isFile() is false, such as a folder or a link, is stored as a
		// directory; both kinds keep the size the server reported.
		for (FTPFile file : subFiles)	{
				if (file.isFile() ){
					size = file.getSize();
					dobj = new DirObj(file.getName(), size, false);
					thObjList.add(dobj);
				} else { 
					size = file.getSize();
					dobj = new DirObj(file.getName(), size, true);
					thObjList.add(dobj);
				}
		}
		return;
	}
	
	/**
	 * Opens the connection, logs in, switches to passive mode and changes to ftpRemoteWorkDir,
	 * reporting each outcome as a toast. When the server refuses the connection, the login fails
	 * or the directory change fails, it disconnects before returning, which the caller sees
	 * through isConnected.
	 */
	public void ftpconnect(FTPClient ftp){
		int reply ;
		
		runOnUiThread(new Runnable() {	
			public void run() {	
				MyDialog = ProgressDialog.show(context, " ", "FTP Connection is in progress. Please wait ... ", true);
			}
		});

		try	{
			ftp.connect(ftphost);
			Log.v("DEBUG","Connected to " + ftphost + ".");
			reply = ftp.getReplyCode();
			// connect can succeed at the socket level while the server's greeting is not a
			// positive completion reply; that case is treated as a refusal.
			if(!FTPReply.isPositiveCompletion(reply))
			{
				ftp.disconnect();
				Message msg = handler.obtainMessage(TOAST_MSG, "FTP server refused connection.");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);	
				handler.sendEmptyMessage(CLOSE_DIALOG);
				return;
			}
		}catch (IOException e) {
			if(ftp.isConnected()){
				try	{ftp.disconnect();} catch(IOException ioe){}
			}
			e.printStackTrace();
			Message msg = handler.obtainMessage(TOAST_MSG, "Could not connect to server.");
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);	
			handler.sendEmptyMessage(CLOSE_DIALOG);
			return ;
		}	
				
		try	{
			if (!ftp.login(ftpuser, ftppassword)){
				ftp.logout();
				ftp.disconnect();
				Message msg = handler.obtainMessage(TOAST_MSG, "User name or password information is incorrect.");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);			
				handler.sendEmptyMessage(CLOSE_DIALOG);
				return;
	        }
			Log.v("FTPCONN","Remote system is "+ ftp.getSystemName());
	        // Passive mode makes the client open the data connections, which the listFiles call in
	        // getExplorerDirSize relies on.
	        ftp.enterLocalPassiveMode();
	        if (ftpRemoteWorkDir != null ) {
	        	// The folder is created if it is absent. makeDirectory's result is not checked, so
	        	// a folder that already exists just moves on to changeWorkingDirectory.
	        	ftp.makeDirectory(ftpRemoteWorkDir);
				if (!ftp.changeWorkingDirectory(ftpRemoteWorkDir)){
					ftp.logout();
					ftp.disconnect();
					Message msg = handler.obtainMessage(TOAST_MSG, "Cannot switch Current Workding Directory on remote host to " + ftpRemoteWorkDir);
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);	
					handler.sendEmptyMessage(CLOSE_DIALOG);
					return;
	    		}
	        }

			Message msg = handler.obtainMessage(TOAST_MSG, "FTP connection made successfully.");
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		}catch(FTPConnectionClosedException e){
			Message msgc = handler.obtainMessage(TOAST_MSG, "Server closed connection.");
			msgc.what = TOAST_MSG;
			handler.sendMessage(msgc);
			e.printStackTrace();
			return ;
		}catch (IOException e){
			e.printStackTrace();
			return ;
		}finally	{
						// Runs on every path out of the login block, so the connection dialog is
						// closed on success as well as on failure.
						handler.sendEmptyMessage(CLOSE_DIALOG);
		}
		return ;
	}

	/**
	 * Renders each DirObj as a row with a name and a size. Each row is a LinearLayout that holds
	 * the inflated item resource.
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
			// A new row wraps a freshly inflated layout, while a recycled row is reused as it is.
			if (convertView == null) {
				newView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(resource, newView, true);
			} else {
				newView = (LinearLayout) convertView;
				}

			TextView dirnameView;
			TextView dirsizeView;

			dirnameView = (TextView)newView.findViewById(R.id.dirname);
			dirsizeView = (TextView)newView.findViewById(R.id.dirsize);

			// Recycled rows may still carry an earlier row's icons, so both views are cleared
			// before this item's icons are set.
			dirnameView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
			dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);

			DirObj dirobj = (DirObj)getItem(position);
			dirnameView.setText(dirobj.name);

			if (dirobj.isDir == false){
				Drawable icon = getIcon4file(dirobj.name);
				if (icon != null) dirnameView.setCompoundDrawablesWithIntrinsicBounds(null,null, icon, null);
				
				// Size is shown in KB: a size of 2048 becomes "2.0 KB".
				double sizeinKB = dirobj.size / 1024;
				String size_str = Double.toString(sizeinKB) + " KB";
				dirsizeView.setText(size_str);
			} else {
				// A ".." entry is marked as the parent folder. Other folders get the folder icon
				// left of an empty size, or the text "<DIR>" if no icon was loaded.
				if (dirobj.name.equalsIgnoreCase("..") == true){
					dirsizeView.setText("<PARENT DIR>");
				} else if (folder_img != null){	
					dirsizeView.setText("");
					dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img,null,null,null);
				}else{
					dirsizeView.setText("<DIR>");
				}
			}
			return newView;
		}
	}
};
