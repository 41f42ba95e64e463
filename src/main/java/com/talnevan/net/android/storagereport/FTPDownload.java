/*
 * Downloads a queued list of files from the configured FTP server and shows each file's progress
 * in a list. onCreate reads the connection settings and the newline-separated FTPDOWNLOADLIST from
 * the FTPCONFIG preferences, builds one PENDING FTPObj per line, and starts downloadFiles on a
 * worker thread. The worker connects through ftpconnect and then fetches the files in list order
 * into ftpDownloadDir, changing each entry's status and posting DATA_MSG so handler redraws the
 * list on the UI thread. Progress dialogs are opened with runOnUiThread and closed through
 * CLOSE_DIALOG messages. onDestroy removes the queued list so it is not downloaded again.
 */
package com.talnevan.net.android.storagereport;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public class FTPDownload extends ListActivity implements View.OnClickListener
{

	Button close;
	java.lang.String ftphost;
	java.lang.String ftpuser;
	java.lang.String ftppassword; 
	java.lang.String ftpRemoteWorkDir=null; 
	java.lang.String ftpDownloadDir=null;
	java.lang.String srcDir;
	java.lang.String downloaddir;
	Boolean isFTP=false;
	Boolean isSFTP=false;
	java.lang.String ftpDownloadFileListStr=null;
	/**
	 * Message codes for handler: TOAST_MSG carries text in obj, CLOSE_DIALOG dismisses MyDialog,
	 * and DATA_MSG asks for a list redraw.
	 */
	static final int CLOSE_PBAR = 10;
	static final int TOAST_MSG = 20;
	static final int CLOSE_DIALOG = 30;
	static final int DATA_MSG = 40;
	ProgressBar pbar;
	ProgressBar pbarh;
	TextView spaceView;
	/**
	 * Shares objList with the worker thread, which changes the statuses that this adapter draws.
	 */
	myArrayAdapter<FTPObj> aa;
	ListView listView; 
	/**
	 * Filled only in onCreate, before the download thread starts; afterwards only the status of
	 * its entries changes.
	 */
	ArrayList<FTPObj> objList;
	/**
	 * Set by loadIcons before the adapter is created, so getIcon4status has them when the first
	 * rows are drawn.
	 */
	Drawable ok_img;
	Drawable failed_img;
	Drawable pending_img;
	Drawable inprogress_img;


	ProgressDialog MyDialog= null;
	Context context=null;

	public void loadIcons()
	 {
		 Resources res = getResources();
		 ok_img= res.getDrawable(R.drawable.ok_32x32);
		 failed_img= res.getDrawable(R.drawable.fail32x32);
		 pending_img= res.getDrawable(R.drawable.pending32x32);
		 inprogress_img= res.getDrawable(R.drawable.inprogress32x32);

	 }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.ftpupload);
	    context=this;
	    close = (Button) findViewById(R.id.ftpuploadclose);
	    close.setOnClickListener(this);
	    loadIcons();
	    SharedPreferences settings=getSharedPreferences("FTPCONFIG",MODE_PRIVATE);
	    ftphost=settings.getString("FTPHOST",null);
	    ftpuser=settings.getString("FTPUSER",null);
	    ftppassword=settings.getString("FTPPASS",null);
	    ftpRemoteWorkDir=settings.getString("FTPREMWORKDIR",null); 
	   	ftpDownloadDir=settings.getString("FTPDOWNLOADDIR",null); 
	    // Holds the file names separated by newlines; onDestroy removes the key again.
	    ftpDownloadFileListStr=settings.getString("FTPDOWNLOADLIST",null);
	    isFTP=settings.getBoolean("ISFTP",false);
	    isSFTP=settings.getBoolean("ISSFTP",false);
	    
	    // finish() does not end onCreate, so it is this else chain that keeps the list and
	    // download thread from being set up when a value is missing. Only the first missing value
	    // is reported.
	    if(ftpDownloadFileListStr==null)
		{
			Toast.makeText(getApplicationContext(),"File Download List is Empty!",Toast.LENGTH_LONG).show();
			finish();
		}else if(ftphost==null)
		{
			Toast.makeText(getApplicationContext(),"FTP Host information is not set! Save FTP Configuartion then click on 'Test connection' ",Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			 
		}else if(ftpuser==null)
		{
			Toast.makeText(getApplicationContext(),"FTP User information is not set! Save FTP Configuartion then click on 'Test connection' ",Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}else if(ftppassword==null)
		{
			Toast.makeText(getApplicationContext(),"FTP Password information is not set! Save FTP Configuartion then click on 'Test connection' ",Toast.LENGTH_LONG).show(); 
			setResult(RESULT_CANCELED);
			finish();
			 
		}else if(ftpRemoteWorkDir==null)
		{
			Toast.makeText(getApplicationContext(),"FTP Remote Host Folder information is not set! Save FTP Configuartion then click on 'Test connection' ",Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}else
		{
		
		    
		    objList = new ArrayList<FTPObj>();
			
			// split drops trailing empty strings, so a list of a.txt, a newline, b.txt and a final
			// newline yields two entries.
			java.lang.String[] fileList = ftpDownloadFileListStr.split("\n");
			FTPObj ftpobj;
			
			if (fileList != null)
			{
				for (java.lang.String filestr : fileList)
				{
					
					ftpobj=new FTPObj(filestr,FTPObj.PENDING); //Status = PENDING
					objList.add(ftpobj);
				}		
			}
				
			// R.layout.ftpitem is inflated for each new row in myArrayAdapter.getView.
			aa=new myArrayAdapter<FTPObj>(this,R.layout.ftpitem,objList);
		    setListAdapter(aa);
			
			
		    // The transfer runs off the UI thread and reaches the UI only through runOnUiThread
		    // and handler.
		    Thread downloadThread = new Thread(new Runnable() {
	            public void run() {
	            	downloadFiles();
	            }
	        });
	    	downloadThread.start();

		}
	}

	@Override
	protected void onStart() {
	    super.onStart();

	}
	public void onClick(View v) {
		if(v == close)
		{
			finish();
		}

	}

	    @Override
	    protected void onDestroy() { 
	    	super.onDestroy();
	    	SharedPreferences settings=getSharedPreferences("FTPCONFIG",MODE_PRIVATE);
	 	    SharedPreferences.Editor ed=settings.edit();
	    	// putString with null removes the key, so opening this screen again without a new list
	    	// shows the empty-list toast and finishes.
	    	ed.putString("FTPDOWNLOADLIST",null);
	    	ed.commit();

	    	
	    }

	    /**
	     * Row adapter that shows each FTPObj's name with the icon for its status on the right.
	     */
	    private class myArrayAdapter<T extends FTPObj> extends ArrayAdapter<T>
	 	{
	 		int resource;
	 		
	 		public myArrayAdapter(Context context, int _resource, ArrayList<T> items)
	 		{ 
	 			super(context, _resource, items);
	 			resource=_resource;
	 		}
	 		
	 		@Override
	 		public View getView(int position, View convertView, ViewGroup parent)
	 		{
	 			 LinearLayout newView;
	 			 
	 			 // A new row wraps the inflated item layout inside a LinearLayout, so every
	 			 // recycled convertView is such a wrapper and the cast below holds.
	 			 if (convertView == null)
	 			 {
	 			     newView = new LinearLayout(getContext());
	 			     String inflater=Context.LAYOUT_INFLATER_SERVICE;
	 			     LayoutInflater vi=(LayoutInflater)getContext().getSystemService(inflater);
	 			     vi.inflate(resource,newView,true);
	 			 } else {
	 			     newView = (LinearLayout) convertView;
	 			 }

	 			 TextView ftpnameView = (TextView) newView.findViewById(R.id.ftpobjname);
	 			 FTPObj ftpobj=getItem(position);
	 			 ftpnameView.setText(ftpobj.name);
	 			 // The icon goes in the right-hand slot of
	 			 // setCompoundDrawablesWithIntrinsicBounds, whose order is left, top, right,
	 			 // bottom; no icon is set when getIcon4status returns null.
	 			 Drawable icon = getIcon4status(ftpobj.status);
	 			 
	 			 if(icon!=null)
	 			 ftpnameView.setCompoundDrawablesWithIntrinsicBounds(
	 			                                null,                             //left
	 			                                null,                             //top
	 			                                icon, 	
	 			                                null); 
 			 
	 			 return newView;
	 		}

	 	}

			    
	    /**
	     * Created during activity construction on the UI thread, so handleMessage runs there.
	     */
	    Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        			switch (msg.what) { 
	        			case CLOSE_DIALOG: {
	        				
	        				// Several CLOSE_DIALOG messages reach this case for one run, from
	        				// per-file sends, ftpconnect and the finally blocks; the null check
	        				// and the swallowed exception make the extra ones do nothing visible.
	        				if(MyDialog!=null)
	        				{
	        					try
	        					{
	        						MyDialog.dismiss();
	        					}catch(Exception ex)
	        					{
	
	        					}
	        				}
	        				
							break;
	        			}
	        			case TOAST_MSG: {
	        				
	        				
	        				 Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
	        				break;
	        			}
	        			case DATA_MSG: {

		                      // msg.obj is not used; the status was already changed on the worker
		                      // thread, and this only redraws the rows.
		                      aa.notifyDataSetChanged();
		                      break;
						}
	        			}
	        }
	    };
	    
	   
	    public void downloadFiles()
	    {
	        // A new client for each run, so no connection state is shared with another screen.
	        FTPClient ftp = new FTPClient();
	        FTPObj ftpobj=null;

	        // Records whether any file was processed; with an empty list no per-file CLOSE_DIALOG
	        // is sent, so one is sent after the loop.
	        boolean msgsent=false;
	        try
	        {
	        	// ftpconnect catches its own IOExceptions and reports them with toasts, so the
	        	// isConnected check below is how this method learns whether to go on.
	        	ftpconnect(ftp);
	        
		        if((ftp==null) || (!ftp.isConnected()))
	        	{
	        		return;
	        	}
	
						
				for(Iterator<FTPObj> itr=objList.iterator();itr.hasNext();)
				{
					
					ftpobj=itr.next();
					// Binary mode is set before each transfer so the bytes arrive unchanged,
					// without line-ending conversion.
					ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
					final java.lang.String downloadfilestr=ftpobj.name;
	
					runOnUiThread(new Runnable() { 
			            public void run() {
			            	
			            	MyDialog=ProgressDialog.show(context, " ","Downloading "+downloadfilestr+". Please wait ... ",true);
			
			                                            }
			            });
	
				    // The entry is marked INPROGRESS and a DATA_MSG is posted before the transfer,
				    // so the row shows the in-progress icon while retrieveFile blocks.
				    ftpobj.status=FTPObj.INPROGRESS;
	
	        		Message msg = handler.obtainMessage(DATA_MSG, ftpobj);
	        		handler.sendMessage(msg);
					final OutputStream output;
					// The entry name serves both as the remote path, relative to the working
					// folder set in ftpconnect, and as the local file name: report.txt with
					// ftpDownloadDir /sdcard/dl is saved as /sdcard/dl/report.txt, overwriting any
					// file already there.
					output = new FileOutputStream(ftpDownloadDir+java.io.File.separator+downloadfilestr);
					boolean retrieved;
					// The stream is closed even when retrieveFile throws; on a false result the
					// partly written local file is deleted before the entry is marked FAILED.
					try {
						retrieved=ftp.retrieveFile(downloadfilestr,output);
					} finally {
						output.close();
					}
					if(!retrieved)
						new File(ftpDownloadDir+java.io.File.separator+downloadfilestr).delete();
					
					ftpobj.status=retrieved?FTPObj.COMPLETED:FTPObj.FAILED;
					msg = handler.obtainMessage(DATA_MSG, ftpobj);
					handler.sendMessage(msg);

					// Closes this file's progress dialog before the next file opens its own.
					msg = handler.obtainMessage(CLOSE_DIALOG);
					handler.sendMessage(msg);
					msgsent=true;
									
				}
				if(msgsent==false)
				{
					Message msg = handler.obtainMessage(CLOSE_DIALOG);
					handler.sendMessage(msg);
				}
				
	        }catch(FTPConnectionClosedException e)
	        {
	            // Only the entry being transferred is marked FAILED; the return ends the loop, so
	            // later entries stay PENDING. ftpobj is null when the failure comes before the
	            // first file, and the DATA_MSG then just redraws.
	            if(ftpobj!=null)
	            	ftpobj.status=FTPObj.FAILED;
	            handler.sendMessage(handler.obtainMessage(DATA_MSG, ftpobj));
	            // Code 1 is only a placeholder for what, which is replaced with TOAST_MSG before
	            // sending.
	            Message msg = handler.obtainMessage(1, "Server closed connection.");
	            msg.what = TOAST_MSG;
	            handler.sendMessage(msg);
	            e.printStackTrace();
	            return;
	        }catch(Exception e )
			{
	        	e.printStackTrace();
	        	if(ftpobj!=null)
	        		ftpobj.status=FTPObj.FAILED;
	        	handler.sendMessage(handler.obtainMessage(DATA_MSG, ftpobj));
	        	Message msg = handler.obtainMessage(1, "Download failed. Error: "+e.getMessage());
	        	msg.what = TOAST_MSG;
	        	handler.sendMessage(msg);
	        	return;
			}finally
	        {
				// On every path, including the early return after a failed ftpconnect, the
				// connection is closed if open and a final CLOSE_DIALOG is sent.
				if((ftp!=null) && (ftp.isConnected()))
				{
					try
	                {
	                    ftp.disconnect();
	                }
	                catch (IOException f)
	                {
	                }
				}
				handler.sendEmptyMessage(CLOSE_DIALOG);
	        }
	    }

	    public void ftpconnect(FTPClient ftp)
	    { 
		        // The connection dialog is queued on the UI thread ahead of any CLOSE_DIALOG this
		        // method sends, so it is shown before it is dismissed.
		        runOnUiThread(new Runnable() { 
		            public void run() {
		            	MyDialog=ProgressDialog.show(context, " ","FTP Connection is in progress. Please wait ... ",true);
		                                            }
		            });
		    	
		        try {
					ftp.connect(ftphost);
					Log.v("DEBUG", "Connected to " + ftphost + ".");
				      int reply = ftp.getReplyCode();
				      
			           // The server's greeting code decides acceptance; for example 220 is a
			           // positive completion and 421 is not.
			           if(!FTPReply.isPositiveCompletion(reply))
			            {
			                ftp.disconnect();
			                Message msg = handler.obtainMessage(1, "FTP server refused connection." );
			                msg.what = TOAST_MSG;
			                handler.sendMessage(msg);
			                handler.sendEmptyMessage(CLOSE_DIALOG);
			                return;
			            }
				} catch (IOException e) {
					
		            if (ftp.isConnected())
		            {
		                try
		                {
		                    ftp.disconnect();
		                }
		                catch (IOException f)
		                {
		                }
		            }
		            e.printStackTrace();
	
		            Message msg = handler.obtainMessage(1, "Could not connect to server.");
		            msg.what = TOAST_MSG;
		            handler.sendMessage(msg);
		            // These returns sit outside the second try, so the dismissal has to be sent
		            // here rather than by its finally block.
		            handler.sendEmptyMessage(CLOSE_DIALOG);
		            return;
				}
		        
		        try
		        {
		            if (!ftp.login(ftpuser, ftppassword))
		            {
		                ftp.logout();
		                ftp.disconnect();
		                Message msg = handler.obtainMessage(1, "User name or password information is incorrect.");
		                msg.what = TOAST_MSG;
		                handler.sendMessage(msg);
		                handler.sendEmptyMessage(CLOSE_DIALOG);
		                return;
		            }
		            Log.v("FTPCONN","Remote system is " + ftp.getSystemName());
		            // Passive mode makes the client open each data connection to the server; set
		            // once after login, it holds for every retrieveFile call that follows.
		            ftp.enterLocalPassiveMode();
		            if(ftpRemoteWorkDir!=null)
		            {
		            	 
		               	// The result of makeDirectory is not checked; if the folder already exists
		               	// the command fails, and changeWorkingDirectory alone decides whether
		               	// downloads can go ahead.
		               	ftp.makeDirectory(ftpRemoteWorkDir);
		            	
		            	if(!ftp.changeWorkingDirectory(ftpRemoteWorkDir))
		            	{
		            		ftp.logout();
		            		ftp.disconnect();
		            		Message msg = handler.obtainMessage(1, "Cannot switch Current Workding Directory on remote host to "+ftpRemoteWorkDir);
		                    msg.what = TOAST_MSG;
		                    handler.sendMessage(msg);
		                    handler.sendEmptyMessage(CLOSE_DIALOG);
		                    return;
		            	}
		            }
		            // On success the connection stays open for downloadFiles, and the finally
		            // block below closes the connection dialog.
		            Message msg = handler.obtainMessage(1, "FTP connection made successfully.");
		            msg.what = TOAST_MSG;
		            handler.sendMessage(msg);
		            
		        }catch(FTPConnectionClosedException e)
		        {
		            Message msg = handler.obtainMessage(1, "Server closed connection.");
		            msg.what = TOAST_MSG;
		            handler.sendMessage(msg);
		            e.printStackTrace();
		            return;
		        }catch(IOException e )
				{
		        	// This failure is only logged; the caller's isConnected check decides what
		        	// happens next.
		        	e.printStackTrace();
		        	return;
				}finally
		        {
		        	handler.sendEmptyMessage(CLOSE_DIALOG);
		        }
	        }

// 	 Picks the list icon for the transfer status of an entry
	 	 Drawable getIcon4status(int status)
	 	 {
	 		 Drawable image;
	 		 // SKIPPED shares the failure icon, and any other unknown status gets the pending
	 		 // icon, so image is always assigned.
	 		 if(status == FTPObj.COMPLETED)
	 			 image=ok_img;
	 		 else if(status == FTPObj.INPROGRESS)
	 			 image=inprogress_img; 
	 		 else if(status == FTPObj.FAILED)
	 			 image=failed_img;
	 		 else if(status == FTPObj.PENDING)
	 			 image=pending_img;
	 		 else if(status == FTPObj.SKIPPED)
	 			 image=failed_img;
	 		 else
	 			 image=pending_img;
	 		 return image;

	 	 }
	 
	 	
}
