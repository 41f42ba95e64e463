/*
 * Lets the user edit and store FTP connection settings and test them against a server. onCreate
 * loads the settings from the private FTPCONFIG preferences into the form, and the save button
 * writes the form back to the same keys. The test button runs testFTPConn on a background thread,
 * using the values last loaded or saved rather than any unsaved text in the form. The worker
 * thread reports back through handler, which shows toasts and dismisses the progress dialog kept
 * in MyDialog; the dialog itself is created on the UI thread. A folder picker returns its choice
 * through onActivityResult into the download directory field.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public class FTPConfig extends Activity implements View.OnClickListener
{

	Button close_btn;
	Button save_btn;
	Button test_btn;
	EditText hostfld;
	EditText userfld;
	EditText passfld;
	EditText remworkdirfld;
	Button downloadfolder_btn;
	EditText downloaddirfld;
	CheckBox savepasswd_check;
	String ftphost;
	String ftpuser;
	String ftppassword; 
	String downloaddir;
	RadioButton ftp_radio;
	RadioButton sftp_radio;
	String ftpRemoteWorkDir=null; 
	String ftpDownloadDir=null; 
	/**
	 * Decides in testFTPConnection whether a test runs at all; it is read from ISFTP on start and
	 * taken from ftp_radio on save.
	 */
	Boolean isFTP=true;
	Boolean isFTPSavePasswd=false;
	/**
	 * Message codes for handler: TOAST_MSG carries its text in obj, and CLOSE_DIALOG dismisses
	 * MyDialog.
	 */
	static final int CLOSE_DIALOG = 1;
	static final int TOAST_MSG = 2;
	/**
	 * Assigned on the UI thread by testFTPConn and dismissed by the CLOSE_DIALOG case; it stays
	 * null until the first test.
	 */
	ProgressDialog MyDialog= null;
	/**
	 * Holds the activity for ProgressDialog.show, which is called inside an anonymous Runnable
	 * where this refers to the Runnable.
	 */
	Context context=null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.ftpconfig);
	    context=this;
	    
	    // Each key falls back to null, or to the given boolean, when nothing has been saved yet; a
	    // null string leaves its field untouched below and later stops the test button.
	    SharedPreferences settings=getSharedPreferences("FTPCONFIG",MODE_PRIVATE);
	    ftphost=settings.getString("FTPHOST",null);
	    ftpuser=settings.getString("FTPUSER",null);
	    ftppassword=settings.getString("FTPPASS",null);
	    ftpRemoteWorkDir=settings.getString("FTPREMWORKDIR",null); 
	   	ftpDownloadDir=settings.getString("FTPDOWNLOADDIR",null);
	    isFTP=settings.getBoolean("ISFTP",true);
	    // The checkbox starts checked when no choice has been saved.
	    isFTPSavePasswd=settings.getBoolean("FTPSAVEPASSWD",true);
	    
	    
	   	save_btn = (Button) findViewById(R.id.ftpsave);
	   	test_btn = (Button) findViewById(R.id.ftptestconn);
	   	downloadfolder_btn = (Button) findViewById(R.id.downloadfolder_btn);
	   	close_btn= (Button) findViewById(R.id.close);
	   	close_btn.setOnClickListener(this);
	    save_btn.setOnClickListener(this);
	    test_btn.setOnClickListener(this);
	    downloadfolder_btn.setOnClickListener(this);
	    
	    hostfld = (EditText) findViewById(R.id.ftphost);
	    if(ftphost!=null)
	    	hostfld.setText(ftphost);
	    
	    userfld = (EditText) findViewById(R.id.ftpuser);
	    if(ftpuser!=null)
	    	userfld.setText(ftpuser);
	    
	    passfld = (EditText) findViewById(R.id.ftppassword);
	    passfld.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    
	    if(ftppassword!=null)
	    	passfld.setText(ftppassword);
	    
	    savepasswd_check = (CheckBox) findViewById(R.id.passwd_check);
	    if(isFTPSavePasswd)
	    	savepasswd_check.setChecked(true);
	    else
	    	savepasswd_check.setChecked(false);
	    
	    remworkdirfld = (EditText) findViewById(R.id.remoteworkdir);
	    if(ftpRemoteWorkDir!=null)
	    	remworkdirfld.setText(ftpRemoteWorkDir);
	    
	    downloaddirfld=(EditText)findViewById(R.id.downloaddir);
	    if(ftpDownloadDir!=null)
	    	downloaddirfld.setText(ftpDownloadDir);
		// The FTP radio button is checked on every start, whatever ISFTP holds.
		ftp_radio = (RadioButton) findViewById(R.id.ftp_radio);
	    ftp_radio.setChecked(true);
	   
	}

	public void onClick(View v) {
		if(v == close_btn)
		{
			finish();
		}else if (v == downloadfolder_btn)
		{
			// Request code 1 is matched in onActivityResult, which copies the chosen folder into
			// downloaddirfld; it is stored only when save is pressed.
			Intent intent = new Intent(this,SelectFolderForDownload.class);
		    startActivityForResult(intent,1);
		}
		else if(v == save_btn)
		{
			SharedPreferences settings=getSharedPreferences("FTPCONFIG",MODE_PRIVATE);
			SharedPreferences.Editor ed=settings.edit();
			// These fields are what later test presses use, so text edited after the last save is
			// not tested. A blank field is stored as its text rather than as null.
			ftphost=hostfld.getText().toString();
			ftpuser=userfld.getText().toString();
			ftppassword=passfld.getText().toString();
			ftpRemoteWorkDir=remworkdirfld.getText().toString();
			ftpDownloadDir=downloaddirfld.getText().toString();
			isFTP=ftp_radio.isChecked();
			isFTPSavePasswd=savepasswd_check.isChecked();
			
			ed.putString("FTPHOST",ftphost);
			ed.putString("FTPUSER",ftpuser);
			ed.putString("FTPPASS",ftppassword);
			ed.putString("FTPREMWORKDIR",ftpRemoteWorkDir);
			ed.putString("FTPDOWNLOADDIR",ftpDownloadDir);
			ed.putBoolean("ISFTP",true);
			ed.putBoolean("FTPSAVEPASSWD",isFTPSavePasswd);
			// commit writes the preferences synchronously before the toast is shown.
			ed.commit();
			Toast.makeText(getApplicationContext(),"FTP Configuration Information Saved to Disk!",Toast.LENGTH_LONG).show();
		}else if(v == test_btn)
		{
			// These checks catch only null, which is the state before any save; the first missing
			// value, in the order host, user, password, remote folder, is the one reported.
			if(ftphost==null)
			{
				Toast.makeText(getApplicationContext(),"FTP Host information is not set! Save FTP Configuartion then click on 'Test connection' ",Toast.LENGTH_LONG).show();
			}else if(ftpuser==null)
			{
				Toast.makeText(getApplicationContext(),"FTP User information is not set! Save FTP Configuartion then click on 'Test connection' ",Toast.LENGTH_LONG).show();
			}else if(ftppassword==null)
			{
				Toast.makeText(getApplicationContext(),"FTP Password information is not set! Save FTP Configuartion then click on 'Test connection' ",Toast.LENGTH_LONG).show();
			}
			 else if(ftpRemoteWorkDir==null)
			{
				Toast.makeText(getApplicationContext(),"FTP Remote Host Folder information is not set! Save FTP Configuartion then click on 'Test connection' ",Toast.LENGTH_LONG).show();
			
			}else {
				// Network calls are not allowed on the UI thread, so the test runs on its own
				// thread, and all UI work from it goes through runOnUiThread or handler.
				Thread testConnThread = new Thread(new Runnable() {
		            public void run() {
		            	testFTPConnection();
		            	
		            }
		        });
				testConnThread.start();

			}
		}

	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the result has no SelectedFolder extra, the field keeps its text.
        if (resultCode == RESULT_OK && requestCode == 1) { 
            downloaddir =  data.getStringExtra("SelectedFolder");
           if(downloaddir!=null)
            	downloaddirfld.setText(downloaddir);
        }
    }

    public void testFTPConnection() {
    	// When isFTP is false nothing happens: no dialog and no toast.
    	if(isFTP)
    	{
    		testFTPConn();
    	}
    }
    
	/**
	 * Created on the UI thread along with the activity, so handleMessage runs there, in the order
	 * the messages were sent.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE_DIALOG: {
				
				// One test can send CLOSE_DIALOG more than once, an explicit send plus the finally
				// block, and dismiss errors are swallowed, so a second dismissal does nothing
				// visible.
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
			case TOAST_MSG:
			{
				// msg.obj must not be null here; every TOAST_MSG sent in this file carries a
				// string.
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			}
			}
		}

	};
	    
	public void testFTPConn()
    {
        // A new client for each test, so no connection state carries over between presses.
        FTPClient ftp = new FTPClient();

        // This runnable is queued on the UI thread before any handler message sent by this method,
        // so the dialog exists before the CLOSE_DIALOG that dismisses it is handled.
        runOnUiThread(new Runnable() { 
            public void run() {
            	MyDialog=ProgressDialog.show(context, " ","Test Connection is in progress. Please wait ... ",true);
                                            }
            });
    	
        try {
			ftp.connect(ftphost);
			Log.v("DEBUG", "Connected to " + ftphost + ".");
		      // The TCP connect alone does not mean acceptance; the server's greeting code decides
		      // it, for example 220 is a positive completion and 421 is not.
		      int reply = ftp.getReplyCode();
	           if(!FTPReply.isPositiveCompletion(reply))
	            {
	                ftp.disconnect();
	                // obtainMessage sets what to CLOSE_DIALOG and obj to the text; what is then
	                // replaced with TOAST_MSG so the handler shows the text, and a separate empty
	                // CLOSE_DIALOG closes the dialog.
	                Message msg = handler.obtainMessage(CLOSE_DIALOG, "FTP server refused connection." );
	                msg.what = TOAST_MSG;
	                handler.sendMessage(msg);
	                handler.sendEmptyMessage(CLOSE_DIALOG);
	                return;
	            }
		} catch (IOException e) {
			
            // connect may have opened the socket before failing, so it is closed here; an error
            // while closing is ignored.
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

            Message msg = handler.obtainMessage(CLOSE_DIALOG, "Could not connect to server. Error: "+e.getMessage());
            msg.what = TOAST_MSG;
            handler.sendMessage(msg);
            // These early returns sit outside the second try, so its finally block does not run
            // for them and the dismissal has to be sent here.
            handler.sendEmptyMessage(CLOSE_DIALOG);
            return;
		}
        
        try
        {
            if (!ftp.login(ftpuser, ftppassword))
            {
                ftp.logout();
                Message msg = handler.obtainMessage(CLOSE_DIALOG, "User name or password information is incorrect.");
                msg.what = TOAST_MSG;
                handler.sendMessage(msg);
                handler.sendEmptyMessage(CLOSE_DIALOG);
                return;
            }
            Log.v("FTPCONN","Remote system is " + ftp.getSystemName());
            if(ftpRemoteWorkDir!=null)
            {
            	// The result of makeDirectory is not checked; if the folder already exists the
            	// command fails, and changeWorkingDirectory alone decides whether the folder is
            	// usable.
            	ftp.makeDirectory(ftpRemoteWorkDir);
            	if(!ftp.changeWorkingDirectory(ftpRemoteWorkDir))
            	{
            		ftp.logout();
            		Message msg = handler.obtainMessage(CLOSE_DIALOG, "Cannot switch Current Workding Directory on remote host to "+ftpRemoteWorkDir);
                    msg.what = TOAST_MSG;
                    handler.sendMessage(msg);
                    handler.sendEmptyMessage(CLOSE_DIALOG);
                    return;
            	}
            }

            // The dialog for this success path is closed by the finally block, which also runs
            // after each early return and catch in this try.
            Message msg = handler.obtainMessage(CLOSE_DIALOG, "Test connection is successful.");
            msg.what = TOAST_MSG;
            handler.sendMessage(msg);
        }catch(FTPConnectionClosedException e)
        {
            Message msg = handler.obtainMessage(CLOSE_DIALOG, "Server closed connection.");
            msg.what = TOAST_MSG;
            handler.sendMessage(msg);
            e.printStackTrace();
        }catch(IOException e )
		{
        	e.printStackTrace();
        	Message msg = handler.obtainMessage(CLOSE_DIALOG, "Test connection failed. Error: "+e.getMessage());
        	msg.what = TOAST_MSG;
        	handler.sendMessage(msg);
		}finally
        {
        	handler.sendEmptyMessage(CLOSE_DIALOG);
            // Every path through the second try ends here, so the connection is closed even after
            // a logout.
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
        }

    }

}
