/*
 * Shows the preferences2 settings screen and copies the FTP port, user and password into the
 * private FTPSERVER preferences as the user edits them. onCreate loads the screen and the app's
 * default SharedPreferences. onPreferenceTreeClick attaches a change listener to the clicked item
 * when its key is port, user or password, matched ignoring case. Each listener writes the new
 * value both to FTPSERVER and, as a string, to the default preferences under the preference's own
 * key.
 */
package com.talnevan.net.android.storagereport;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class MyPreferenceActivity2 extends PreferenceActivity {


	/**
	 * Default preferences of the application, set in onCreate and written by every change listener
	 * below.
	 */
	SharedPreferences mSharedPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mSharedPreferences =
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		addPreferencesFromResource(R.xml.preferences2);
		
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
	     super.onPreferenceTreeClick(preferenceScreen, preference);
	     String key = preference.getKey();
		// set up a listener whenever a key changes             

	     if (key.equalsIgnoreCase("port")){
		
	     	// The listener is attached on click, so it covers changes made after that click;
	     	// clicking again replaces it with a new one.
	     	preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	             public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	try{
	            		// The port must parse as an int: "2121" is stored as 2121, while "abc"
	            		// throws, shows a toast and returns false, which tells the framework to
	            		// reject the change.
	            		int ftp_port = Integer.parseInt(newValue.toString());
						SharedPreferences settings = 
							getSharedPreferences("FTPSERVER", MODE_PRIVATE);
						SharedPreferences.Editor edit = settings.edit();
						edit.putInt("port", ftp_port);
						edit.commit();
	     				mSharedPreferences.edit().putString(preference.getKey(),
	     						newValue.toString()).commit();	
						
	            	}catch(Exception e){
	            		Toast.makeText(getApplicationContext(), 
	            		"Failed to FTP port number. Error: " + e.getMessage(), Toast.LENGTH_LONG).show();		
	            		return false;
	            	}
	            	return true;
	             }
	     	});
	     }else if (key.equalsIgnoreCase("user")){
	     		// Unlike the port listener, this one returns true even after an exception, so the
	     		// new value is accepted whatever happened.
	     		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	     	     public boolean onPreferenceChange(Preference preference, Object newValue) {
		            	try{
		            		String ftp_user = newValue.toString();
		     				mSharedPreferences.edit().putString(preference.getKey(),
		     						newValue.toString()).commit();	
		     				
		     				SharedPreferences settings = 
		     					getSharedPreferences("FTPSERVER", MODE_PRIVATE);
		     				SharedPreferences.Editor edit = settings.edit();
		     				edit.putString("user", ftp_user);
		     				edit.commit();
		            	}catch(Exception e){
		            		Toast.makeText(getApplicationContext(),
		            			"Failed to FTP user name. Error: " + e.getMessage(), Toast.LENGTH_LONG).show();		
		            	}
		            	return true;
		            }
		     	});
		     } else if (key.equalsIgnoreCase("password")){
		     	preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		             public boolean onPreferenceChange(Preference preference, Object newValue) {
		            	try{
		            		String ftp_password = newValue.toString();
		     				mSharedPreferences.edit().putString(preference.getKey(),
		     						newValue.toString()).commit();	
				        	
		     				SharedPreferences settings = 
		     					getSharedPreferences("FTPSERVER", MODE_PRIVATE);
		     				SharedPreferences.Editor edit = settings.edit();
		     				edit.putString("password", ftp_password);
		     				edit.commit();
		            	}catch(Exception e){
		            		Toast.makeText(getApplicationContext(),
		            			"Failed to FTP password. Error: " + e.getMessage(), Toast.LENGTH_LONG).show();		
		            	}
		            	return true;
		             }
		     	}); 
		     }
		
		// Returns false for every key, leaving click handling to the default behaviour that super
		// already ran.
		return false;
	}	
}
