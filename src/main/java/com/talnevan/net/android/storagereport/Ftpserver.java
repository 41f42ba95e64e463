/*
 * Shows the FTP server's address, status, account and home folder and lets the user start or stop
 * FtpServerService. Server state is shared through the "FTPSERVER" preferences: the activity reads
 * STATUS, URL, port, user and password there, and both it and the service write STATUS and URL.
 * onCreate registers two receivers for the service's on and off broadcasts, and onDestroy
 * unregisters them. onStart rereads preferences each time the screen becomes visible, so values
 * saved in the settings screen show up on return.
 */
package com.talnevan.net.android.storagereport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Ftpserver extends ActionBarActivity implements View.OnClickListener{
	
	TextView url_tv;
	TextView homedir_tv;
	TextView status_tv;
	TextView user_tv;
	TextView password_tv;
	TextView port_tv;
	Button start_btn;
	Button stop_btn;
	/**
	 * Cached copies of the STATUS and URL preferences, refreshed in onCreate, onStart and both
	 * receivers.
	 */
	String serverUrl;
	String serverStatus;
	private StatusUpdateReceiver statusUpdateIntentReceiver;
	private StatusOFFReceiver statusOFFIntentReceiver;
      
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ftpserver2);
		SharedPreferences settings=getSharedPreferences("FTPSERVER",MODE_PRIVATE);
		// A missing STATUS counts as off.
		serverStatus=settings.getString("STATUS", "off");
		serverUrl=settings.getString("URL", null);

		start_btn=(Button)findViewById(R.id.start);
		start_btn.setOnClickListener(this);
		
		stop_btn=(Button)findViewById(R.id.stop);
		stop_btn.setOnClickListener(this);
		
		
		url_tv=(TextView)findViewById(R.id.url);
		homedir_tv=(TextView)findViewById(R.id.homedir);
		status_tv=(TextView)findViewById(R.id.status);
		user_tv=(TextView)findViewById(R.id.account);
		password_tv=(TextView)findViewById(R.id.password);
		port_tv=(TextView)findViewById(R.id.port);

	    // dynamically register to receive status broadcasts
	    statusUpdateIntentReceiver = new StatusUpdateReceiver();
	    // Registered here and unregistered in onDestroy, so broadcasts reach the activity for its
	    // whole life, including while it is in the background.
	    IntentFilter intentSFilter = new IntentFilter(FtpServerService.FTP_ON_INTENT);
	    registerReceiver(statusUpdateIntentReceiver, intentSFilter);
	    
	    statusOFFIntentReceiver = new Ftpserver.StatusOFFReceiver();
	    intentSFilter = new IntentFilter(FtpServerService.FTP_OFF_INTENT);
	    registerReceiver(statusOFFIntentReceiver, intentSFilter);
		
		
		if (serverStatus.equals("on")){
			start_btn.setEnabled(false);
			start_btn.setTextColor(Color.GRAY);
			url_tv.setText("URL: "+serverUrl);
			status_tv.setText("FTP status: ON");
		}else{
			url_tv.setText("URL: ");
			status_tv.setText("FTP status: OFF");
		}
		
		File sdpath=Environment.getExternalStorageDirectory();
    	String sdpath_str=sdpath.getAbsolutePath();
    	homedir_tv.setText("Home Folder: "+sdpath_str);


	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		// Recomputes every label and both buttons from preferences; it repeats the status setup
		// from onCreate and also sets the stop button and the account fields, which onCreate
		// leaves alone.
		SharedPreferences settings=getSharedPreferences("FTPSERVER",MODE_PRIVATE);
		serverStatus=settings.getString("STATUS", "off");
		serverUrl=settings.getString("URL", null);

		int port=settings.getInt("port", 5555);
		String user=settings.getString("user", "test");
		String password=settings.getString("password", "test");
		
		user_tv.setText("User: "+user);
		password_tv.setText("Password: "+password);
		port_tv.setText("Port: "+port);
		
		if (serverStatus.equals("on")){
			url_tv.setText("URL: "+serverUrl);
			start_btn.setEnabled(false);
			start_btn.setTextColor(Color.GRAY);
			stop_btn.setEnabled(true);
			stop_btn.setTextColor(Color.YELLOW);
			status_tv.setText("FTP status: ON");
		}else{
			url_tv.setText("URL: ");
			status_tv.setText("FTP status: OFF");
			stop_btn.setEnabled(false);
			stop_btn.setTextColor(Color.GRAY);
			start_btn.setEnabled(true);
			start_btn.setTextColor(Color.YELLOW);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ftpserver, menu);
		return true;
	}

	/**
	 * Request code sent with the launch of the settings screen.
	 */
	private static final int RESULT_SETTINGS = 1;
	private static final int RESULT_HIDEOK=2;

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retval = true;
	    switch (item.getItemId()) {
	    	case R.id.action_settings:
	    		Intent i = new Intent(this,MyPreferenceActivity2.class);
	            startActivityForResult(i, RESULT_SETTINGS);
	    		break;
	    	

	    	default:
	    		retval = super.onOptionsItemSelected(item);	
	    }
	    return retval;
	}



	@Override
	public void onClick(View v) {
		if (v==start_btn){
			ConnectivityManager connManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			// Starting requires a connected Wi-Fi network because the service builds its URL from
			// the Wi-Fi address.
			NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!info.isConnected()){
				Toast.makeText(getApplicationContext(), "Wi-Fi must be enabled!", Toast.LENGTH_LONG).show();
			}else{
				Intent serviceIntent = new Intent(this, FtpServerService.class);
				startService(serviceIntent);
				// Buttons flip right away; the URL label is filled in later, when
				// StatusUpdateReceiver gets FTP_ON_INTENT.
				start_btn.setEnabled(false);
				start_btn.setTextColor(Color.GRAY);
				stop_btn.setEnabled(true);
				stop_btn.setTextColor(Color.YELLOW);
				
			}
			

		}else if (v==stop_btn){
			Intent serviceIntent = new Intent(this, FtpServerService.class);
			stopService(serviceIntent);
			// Preferences are written here as well as in the service's onDestroy, so the stored
			// state reads off even before the service finishes stopping.
			SharedPreferences settings=getSharedPreferences("FTPSERVER",this.MODE_PRIVATE);
			SharedPreferences.Editor editor=settings.edit();
			editor.putString("STATUS","off");
			editor.putString("URL","");
			editor.commit();
			status_tv.setText("FTP status: OFF");
			stop_btn.setEnabled(false);
			stop_btn.setTextColor(Color.GRAY);
			start_btn.setEnabled(true);
			start_btn.setTextColor(Color.YELLOW);
			
			
		}
		
	}
	
	@Override
	   protected void onDestroy() {
	      // Unregister the status receivers
	      super.onDestroy();
	      // Must match the registerReceiver calls in onCreate; unregistering a receiver that was
	      // never registered throws.
	      unregisterReceiver(statusUpdateIntentReceiver);
	      unregisterReceiver(statusOFFIntentReceiver);
	   }
	
	/**
	 * Inner class so it can update this activity's views. It acts only when preferences actually
	 * say off, so a late off broadcast cannot undo a newer start.
	 */
	public class StatusOFFReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Bundle notificationData = intent.getExtras();
	        SharedPreferences settings=getSharedPreferences("FTPSERVER",MODE_PRIVATE);
			serverStatus=settings.getString("STATUS", "off");
			serverUrl=settings.getString("URL", null);
			if (serverStatus.equals("off")){
				url_tv.setText("URL: ");
				status_tv.setText("FTP status: OFF");
				stop_btn.setEnabled(false);
				stop_btn.setTextColor(Color.GRAY);
				start_btn.setEnabled(true);
				start_btn.setTextColor(Color.YELLOW);
			}
	    }
	    
	}

	
	/**
	 * Counterpart of StatusOFFReceiver for FTP_ON_INTENT; the URL comes from preferences because
	 * the broadcast carries no extras.
	 */
	public class StatusUpdateReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Bundle notificationData = intent.getExtras();
	        SharedPreferences settings=getSharedPreferences("FTPSERVER",MODE_PRIVATE);
			serverStatus=settings.getString("STATUS", "off");
			serverUrl=settings.getString("URL", null);
			if (serverStatus.equals("on")){
				url_tv.setText("URL: "+serverUrl);
				status_tv.setText("FTP status: ON");
				start_btn.setEnabled(false);
				start_btn.setTextColor(Color.GRAY);
				stop_btn.setEnabled(true);
				stop_btn.setTextColor(Color.YELLOW);
			}
	    }
	    
	}
}
