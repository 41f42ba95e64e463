/*
 * Shows the vault's main menu as a list of labelled icon rows and turns each tap into another
 * screen, a search dialog, a master-password change dialog, or a copy of the encrypted vault file
 * to external storage. onCreate fills ListItems with localized labels, and the adapter picks each
 * row's icon in getIcon4file by matching the row's label against the same strings. Labels and
 * icons must therefore stay in step. Backup and password change each run an AsyncTask that shows
 * the shared MyDialog before the work and dismisses it afterwards. Backup passes its target
 * through destSDFile/destSDFileStr and its failure text through exception_msg.
 */
package com.talnevan.net.android.storagereport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class mainMenu extends BaseListActivity {


	/**
	 * Menu labels in display order; getView reads rows from it by position, and onListItemClick
	 * looks up the tapped label with the same position.
	 */
	ArrayList<String> ListItems;
	myArrayAdapter<String> aa;
	/**
	 * Set to this in onCreate so that anonymous listeners and the tasks, where this would be the
	 * inner object, can still reach the activity.
	 */
	Context context;
	
	/**
	 * Loaded once by loadIcons; getIcon4file hands out these same Drawable references for every
	 * row.
	 */
	Drawable folder48_img;
	Drawable exit48_img;
	Drawable search48_img;
	Drawable help48_img;
	Drawable android48_img;
	Drawable add_img;
	Drawable category_img;
	Drawable change_img;
	Drawable backup_img;
	
	/**
	 * Filled in by backup2SDCard before BackupVaultTask starts; the worker thread writes to
	 * destSDFile, and onPostExecute shows destSDFileStr to the user.
	 */
	File destSDFile;
	String destSDFileStr;
	
	
	 /**
	  * getView reads each label from the outer ListItems, not from the adapter's own items;
	  * onCreate passes that same list to the constructor, so the two match.
	  */
	 private class myArrayAdapter<T> extends ArrayAdapter<T> {

		int resource;

		public myArrayAdapter(
				Context context, 
				int _resource,
				ArrayList<T> items
				)
		{
			super(context, _resource, items);
			// Kept so that getView can inflate the row layout itself.
			resource = _resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

				LinearLayout newView;

				// For a new row, the layout is inflated into a fresh LinearLayout wrapper with
				// attach set to true, so the wrapper is what is returned; a recycled convertView
				// is one this adapter returned earlier, so the cast back to LinearLayout matches.
				if (convertView == null) 
				{
					newView = new LinearLayout(getContext());
					String inflater = Context.LAYOUT_INFLATER_SERVICE;
					LayoutInflater vi;
					vi = (LayoutInflater)getContext().getSystemService(inflater);
					
					vi.inflate(resource, newView, true);
				} 
				else 
				{
					newView = (LinearLayout) convertView;
				}

				// The row layout must contain a TextView with id test4listelem, or this lookup
				// yields null and setText fails.
				TextView textView = (TextView) newView.findViewById(R.id.test4listelem);

				textView.setText(ListItems.get(position).toString());

				// The icon is set as the left compound drawable at its intrinsic size; when none
				// is found, a recycled row keeps the drawable it already had.
				Drawable image = getIcon4file(ListItems.get(position).toString());

				if(image!=null)
				{
					textView.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
				}

				return newView;
		}
	};
	
	
	
	
	/**
	 * Shared by both tasks, which assign it in onPreExecute. exception_msg is set by
	 * backupPassFile on failure and cleared in onStart.
	 */
	ProgressDialog MyDialog = null;
	String exception_msg = null;
	
	
	
	/**
	 * Must run before the adapter is attached, because getView reads these fields through
	 * getIcon4file.
	 */
	public void loadIcons()
	{

		folder48_img= getResources().getDrawable(R.drawable.folder48x48);
		exit48_img= getResources().getDrawable(R.drawable.exit48x48);
		search48_img= getResources().getDrawable(R.drawable.search48x48);
		help48_img= getResources().getDrawable(R.drawable.help48x48);
		category_img=getResources().getDrawable(R.drawable.copy48x48);
		change_img=getResources().getDrawable(R.drawable.rename48x48);
		add_img= getResources().getDrawable(R.drawable.add48x48);
		android48_img=getResources().getDrawable(R.drawable.icon);
		backup_img= getResources().getDrawable(R.drawable.backup48x48);
	}

	/**
	 * Compares the label with each localized string in a fixed order, and the first match wins;
	 * for example, the passmain_backup text returns backup_img. Unmatched labels fall back to
	 * android48_img. "Help" is compared as a literal, not a string resource.
	 */
	Drawable getIcon4file(String listtext)
	{
		Drawable image=null;

		if(listtext.equals(getString(R.string.passmain_allpass)))
			{image=folder48_img;}			

		else if(listtext.equals(getString(R.string.passmain_passbycat)))
			{image=category_img;}	
		
		else if(listtext.equals(getString(R.string.passmain_search)))
			{image=search48_img;}
		
		else if(listtext.equals(getString(R.string.passmain_newpass)))
			{image=add_img;}	
	
		else if(listtext.equals(getString(R.string.passmain_changemasterpass)))
			{image=change_img;}
		
		else if(listtext.equals(getString(R.string.passmain_backup)))
			{image=backup_img;}
				
		else if(listtext.equals(getString(R.string.storagereport_close)))
			{image=exit48_img;}
		
		else if(listtext.equals("Help"))
			{image=help48_img;}
		
		else
			{image=android48_img;}
		
		return image;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainmenu);
    
        context=this;
        // The order of these adds sets the menu order; onListItemClick dispatches by label text,
        // so reordering them does not change which action runs.
        ListItems=new ArrayList<String>();
        ListItems.add(getString(R.string.passmain_allpass));
        ListItems.add(getString(R.string.passmain_passbycat));
        ListItems.add(getString(R.string.passmain_search));
        ListItems.add(getString(R.string.passmain_newpass));
        ListItems.add(getString(R.string.passmain_changemasterpass));
        ListItems.add(getString(R.string.passmain_backup));
        ListItems.add(getString(R.string.storagereport_close));
        
       
        
        // Icons are loaded before the adapter is created so that the first getView call finds
        // them.
        loadIcons();
        
        showAd();
        aa=new myArrayAdapter<String>(this, R.layout.simplelistelement, ListItems);
        setListAdapter(aa);
       
    }
   	
    
    @Override
    protected void onStart() 
    {
    	 
        super.onStart();
        
        // Registers this activity as the shared static context each time it comes to the front.
        mainScreen.passwordStaticData.context=this;
        
        exception_msg=null;
        
        // When the shared screenoff flag is set, the user is told about the logoff, the caller
        // receives RESULT_CANCELED, and this screen closes.
        if(mainScreen.passwordStaticData.screenoff )
        {
        	Toast.makeText(getApplicationContext(),
					         "Auto LogOff due to inactivity",
					         Toast.LENGTH_SHORT).show();
        	setResult(RESULT_CANCELED);
			finish();	
        }
        
       
    }
    
    
    
    /**
     * Each block compares the tapped label with one localized string, so dispatch depends on the
     * text and not on the row index.
     */
    public void onListItemClick(ListView parent, View v, int position, long id) 
    {
   
    	if(ListItems.get(position).equals(getString(R.string.passmain_newpass)))
    	{
    		  Intent i = new Intent(this, EditPassword.class);
              // Both extras are -1 in this new-entry path.
              i.putExtra("POSITION", -1);
              i.putExtra("CATEGORYPOS", -1);
              startActivityForResult(i, 1);	
    	}
    	
    	if(ListItems.get(position).equals(getString(R.string.passmain_allpass)) )
    	{
    		  Intent i = new Intent(this, ListPasswords.class);
              // "ALL" is the category value; the search path below sends the same value, with a
              // search string added.
              i.putExtra("CATEGORY", "ALL");
              startActivityForResult(i, 1);	
    	}
    	
    	if(ListItems.get(position).equals(getString(R.string.passmain_passbycat)))
    	{
    		Intent i = new Intent(this, ListCategories.class);
    		startActivity(i);
    	}
 
    	if(ListItems.get(position).equals(getString(R.string.passmain_search)))
    	{
			
    		AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
			localAlert.setTitle("Search Password Vault.");
			localAlert.setMessage("Search String:");
			// Declared final so that the positive-button listener can read the typed text after
			// the dialog is built.
			final EditText serachView = new EditText(this);
			localAlert.setView(serachView);
			
		    localAlert.setCancelable(true)
		    .setPositiveButton("Search", new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int id) 
		        {
		        	
		        	String searchstr=serachView.getText().toString();
		        	
		        	 if((searchstr==null) || (searchstr.equals("")))
		        	 {
		        		 Toast.makeText(getApplicationContext(),
		        	         "Search String is Empty!",
		        	         Toast.LENGTH_LONG).show();       
		        	 }
		        	
		        	 // Uses the context field because this, inside the listener, is the
		        	 // OnClickListener rather than the activity.
		        	 Intent i = new Intent(context, ListPasswords.class);
		             i.putExtra("CATEGORY", "ALL");
		             i.putExtra("SEARCH_STRING",searchstr);
		             startActivityForResult(i, 1);	
		        	
		        }
		    })
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int id) 
		        {
		        	 Toast.makeText(getApplicationContext(),
	        	         "Search Action Cancelled!",
	        	         Toast.LENGTH_LONG).show();
		        }
		    }).create(); 
		    
		    localAlert.show();
		    
    	}
    	 
    	if(ListItems.get(position).equals(getString(R.string.passmain_backup)))
    	{
    		
    		// Both backup2SDCard and changePassword return at once; their actual work runs later
    		// in AsyncTasks.
    		backup2SDCard();
    		
    	}
    	
    	
    	if(ListItems.get(position).equals(getString(R.string.passmain_changemasterpass)))
    	{
    		
    		changePassword();
    		
    	}
  
    	if(ListItems.get(position).equals(getString(R.string.storagereport_close)))
    	{
    		finish();
    	}
    }
    
  
    // Copies the encrypted vault file to external storage if it is mounted writable
    public void backup2SDCard() 
    {
		
		 boolean mExternalStorageAvailable = false;
		    boolean mExternalStorageWriteable = false;
		    
		    // Maps the storage state to two flags: MEDIA_MOUNTED sets both,
		    // MEDIA_MOUNTED_READ_ONLY sets only the availability flag, and any other state sets
		    // neither.
		    String state = Environment.getExternalStorageState();
		    
		    File sdpath=Environment.getExternalStorageDirectory();
		    
		    
		    
		    if (Environment.MEDIA_MOUNTED.equals(state)) 
		    {
		        // We can read and write the media
		        mExternalStorageAvailable = mExternalStorageWriteable = true;
		    } 
		    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		    {
		        // We can only read the media
		        mExternalStorageAvailable = true;
		        mExternalStorageWriteable = false;
		    } 
		    else 
		    {
		        // Something else is wrong. It may be one of many other states, but all we need
		        //  to know is we can neither read nor write
		        mExternalStorageAvailable = mExternalStorageWriteable = false;
		    }
		    
		    // Availability is checked first, so an unmounted medium reports "not mounted" rather
		    // than "not writable".
		    if(mExternalStorageAvailable==false)
		    {
		    	Toast.makeText(getApplicationContext(),
    	         "ERROR: External storage media not mounted!!",
    	         Toast.LENGTH_LONG).show();
    	    return;
		    }
		    
		    if(mExternalStorageWriteable==false) 
		    {
		    	Toast.makeText(getApplicationContext(),
    	         "ERROR: External storage media is not mounted in writable mode!!",
    	         Toast.LENGTH_LONG).show();
    	    return;
		    }
		    
		// Get the location of the Sdcard.
		   destSDFileStr=sdpath.getAbsolutePath()+File.separator+"samplebackups"+File.separator+mainScreen.passwordStaticData.encryptedFile;
         
		   
		   
		   // The target is the external storage root, then a samplebackups folder, then the vault
		   // file name; for example, <root>/samplebackups/<encryptedFile>.
		   destSDFile = new File(destSDFileStr);
	
	     
	     if (destSDFile==null) 
	     {
	           Toast.makeText(getApplicationContext(), "Failed to Backup Password Vault to SD Card", Toast.LENGTH_LONG).show();
	     } 
	     else
	     {
	    	 // The copy runs off the UI thread; the result is reported in
	    	 // BackupVaultTask.onPostExecute.
	    	 new BackupVaultTask().execute();
	     }
	     
	}
    
    /**
     * Returns 0 on success and -1 on any Exception, saving the exception's message for
     * onPostExecute; that message may be null.
     */
    public long  backupPassFile()
    {
    	
    	long rc=0;
    	
    	try{
    	backupPassFile_int();
    	}catch(Exception e)
    	{
    		rc=-1;
    		exception_msg=e.getMessage();
    	}
    	
    	return rc;
    	
    }
    
    
    
    public void backupPassFile_int() throws IOException 
    {
    	
    		// The source is the app-private file opened by name through openFileInput, not a path
    		// on external storage.
    		String sourceFileStr=mainScreen.passwordStaticData.encryptedFile;
          
          FileChannel source = null;
	      FileChannel destination = null;
	
	      // Creates the missing folder chain and an empty file so that the FileOutputStream below
	      // has somewhere to write.
	      if(!destSDFile.exists()) 
	      {
	            	destSDFile.getParentFile().mkdirs();
	            	destSDFile.createNewFile();
	      }
	           
	      try 
	      {
	        source = context.openFileInput(sourceFileStr).getChannel();
	        destination = new FileOutputStream(destSDFile).getChannel();
	        // Copies from position 0 for source.size() bytes; opening the FileOutputStream
	        // truncates any earlier backup first.
	        destination.transferFrom(source, 0, source.size());
	      }
	      finally 
	      {
	            // Both channels are closed even when the copy throws; an IOException from close
	            // propagates to backupPassFile.
	            if (source!=null) 
	            {
	            	     source.close();
	            }
	            if (destination!=null) 
	            {
	                destination.close();
	            }
	      }
		
	}
    
    
    
    
    
    private class BackupVaultTask extends AsyncTask<Void, Integer, Long> 
    {
    	     @Override
			 protected Long doInBackground(Void... urls) 
    	     {
    	         return backupPassFile();
		     }
			 
    	     @Override
			 protected void onPreExecute() 
    	     {
    	    	 // Indeterminate progress dialog, stored in MyDialog so that onPostExecute can
    	    	 // dismiss it.
    	    	 MyDialog = ProgressDialog.show(context, " ","Backup to SD Card In Progress. Please wait ... ", true);
    	     }
			 
			 @Override
			 protected void onPostExecute(Long result) 
			 {  
			     
				  if(MyDialog!=null)
				  {
				    	  // Any exception from dismiss is swallowed so that the result dialog
				    	  // below is still shown.
				    	  try{MyDialog.dismiss();}catch(Exception e){};
				  }
			 
				  if(result==0)
				  {
					  AlertDialog.Builder localAlert = new AlertDialog.Builder(context);
					  localAlert.setMessage("Encrypted Password file backedup to SD Card location: "+
							                 destSDFileStr)
                                .setCancelable(true)
                         .setNegativeButton("Close", new DialogInterface.OnClickListener() 
                         {
                    
						public void onClick(DialogInterface dialog, int which) 
						{
						}
                		})	
		        .show(); 
		      }
		     
		      else
		      {
			    	  // A null message is replaced by a space, because concatenating null would
			    	  // display the text "null".
			    	  if(exception_msg==null)
			    	  {
			    		  exception_msg=" ";
			    	  }
			    	  AlertDialog.Builder localAlert = new AlertDialog.Builder(context);
					  localAlert.setMessage("Error: Password file backedup to SD card failed. "+
							                 exception_msg)
                                .setCancelable(true)
                         .setNegativeButton("Close", new DialogInterface.OnClickListener() 
                         {
                    
						public void onClick(DialogInterface dialog, int which) 
						{
						}
                		})	
		        .show(); 
		      }
			      
	     }
    	
   }
    
    
    
 

    
    /**
     * Inflates the changepassword layout with two fields. The Change button rejects an empty new
     * password, an empty confirmation, or a mismatch, each with its own toast and an early return;
     * only when all checks pass does it store the new password and start ChangeVaultPassTask.
     */
    public void changePassword()
    {
    	
 	   AlertDialog.Builder addAlert = new AlertDialog.Builder(this);
       LayoutInflater factory = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
       View addView = factory.inflate(R.layout.changepassword, null);
       addAlert .setTitle("Change Vault Master Password.")
   
       		     .setCancelable(true)
	             .setPositiveButton("Change", new DialogInterface.OnClickListener() 
	             {
	                 public void onClick(DialogInterface dialog, int id) 
	                 {
	                	 
	          
	            	 	EditText newpassfld = (EditText) addView.findViewById(R.id.change_vaultpassword); 
	            	    EditText confirm_newpassfld = (EditText) addView.findViewById(R.id.change_vaultpassword2); 
	         	    
	            	    
	         	    String newpassword=newpassfld.getText().toString();
	         	    
	         	    String confirm_newpassword=confirm_newpassfld.getText().toString();
	           	  
	         	    
	         	    if((newpassword==null)||(newpassword.equals("")))
	         	    {
	         	    	   Toast.makeText(getApplicationContext(),
	         			         "New password not specified.",
	         			         Toast.LENGTH_SHORT).show();    
	         	    	   return;
	         	    }
	         	    
	         	    if((confirm_newpassword==null)||(confirm_newpassword.equals("")))
	         	    {
	                	   Toast.makeText(getApplicationContext(),
	        			         "Confirmation password not specified.",
	        			         Toast.LENGTH_SHORT).show();    
	        	    	   return; 
	         	    }
	           	  
	            	if(!(newpassword.equals(confirm_newpassword)))
				    {
	           		   Toast.makeText(context,
							         "Error:New Vault Password and Confirmation Password do not match!",
							         Toast.LENGTH_LONG).show();
	           		   return;
				    }
	           	    
	           	   // The shared password is replaced before the task runs, so the task works with
	           	   // the new value.
	           	   mainScreen.passwordStaticData.password=newpassword;
	           	   
	           	  new ChangeVaultPassTask().execute();
	         
	                 }
	             })
	     .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	     {
	         public void onClick(DialogInterface dialog, int id) 
	         {
	        	 Toast.makeText(getApplicationContext(),
	    	         "Action cancelled!",
	    	         Toast.LENGTH_SHORT).show();      
	           
	         }
	     })
	      .setView(addView).show();
  		    
 	   
    	
    }
    
    
    
    
    /**
     * doInBackground calls createPasswordFile and then parsePasswordFile, widening the parse
     * result to long; onPostExecute treats 0 as success.
     */
    private class ChangeVaultPassTask extends AsyncTask<Void, Integer, Long> 
    {
    	     @Override
			 protected Long doInBackground(Void... urls) 
    	     {
    	    	 mainScreen.passwordStaticData.createPasswordFile();
    	    	 
			     return (long)mainScreen.passwordStaticData.parsePasswordFile();
		     }
			 
    	     @Override
			 protected void onPreExecute() 
    	     {
    	    	 // Reuses the shared MyDialog field, so this task and the backup task both dismiss
    	    	 // whichever dialog was shown last.
    	    	 MyDialog = ProgressDialog.show(context, " ","Changing Vault Password. Please wait ... ", true);
    	     }
			 
			 @Override
			 protected void onPostExecute(Long result) 
			 {  
			     
				  if(MyDialog!=null)
				  {
				    	  try{MyDialog.dismiss();}catch(Exception e){};
				  }
			  
				  // A non-zero parse result closes the dialog and tells the user the change failed.
				  if(result!=0)
				  {
					  Toast.makeText(context,
					     "Error: Failed to change the Vault Password!",
					     Toast.LENGTH_LONG).show();
					  return ;
				  }
	        
				  Toast.makeText(context,
	     	         "Vault Password changed successfully!",
	     	         Toast.LENGTH_LONG).show();
			     	      
	     }
  }
}
