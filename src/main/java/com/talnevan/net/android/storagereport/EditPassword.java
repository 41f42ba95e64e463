/*
 * Edits one entry of the shared password list in mainScreen.passwordStaticData, or creates a new
 * one, and writes the whole list to disk. The caller passes POSITION, where a negative value means
 * a new entry, and CATEGORYPOS for the spinner's first selection. onCreate fills the fields from
 * the existing entry, and onClick handles close, generate or show password, save, and confirmed
 * delete. Save and delete change the shared list on the UI thread. An AsyncTask then writes and
 * re-parses the password file off that thread and finishes with RESULT_OK.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditPassword extends Activity implements View.OnClickListener {
	
	EditText descriptionfld, userfld, passfld, commentsfld;
	/**
	 * position indexes passwordStaticData.passwordList, or is negative for a new entry;
	 * InputCategory indexes categoryList.
	 */
	int position=-1, InputCategory=-1;
	/**
	 * category is set only by the spinner's selection listener, and it is the value that save
	 * stores.
	 */
	String description, userid, password, comments=null, category=null;
	Button save_btn,close_btn, delete_btn, genpass_btn;
	Spinner spin;
	ArrayAdapter<String> aa;
	passwordEelem gpassElem=null;
	ProgressDialog MyDialog=null;
	
	/**
	 * Static reference to the current activity, used as the owner of the progress dialogs.
	 */
	static Context context=null;

	static final int CLOSE_DIALOG=1;
	static final int TOAST_MSG=2;

	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The caller must supply extras. A missing int key reads as 0, which selects the first
		// entry rather than a new one.
		position = extras.getInt("POSITION");
		InputCategory = extras.getInt("CATEGORYPOS");

		setContentView(R.layout.editpassword);
		context=this;

		save_btn=(Button)findViewById (R.id.newpasssave);
		close_btn=(Button)findViewById (R.id.newpassclose);
		delete_btn=(Button)findViewById (R.id.newpassdelete);
		genpass_btn=(Button)findViewById (R.id.genpass);

		close_btn.setOnClickListener (this);
		save_btn.setOnClickListener (this);
		delete_btn.setOnClickListener (this);
		genpass_btn.setOnClickListener (this);

		descriptionfld=(EditText)findViewById (R.id.description);
		userfld=(EditText)findViewById (R.id.userid);
		passfld=(EditText)findViewById (R.id.password);
		commentsfld=(EditText)findViewById (R.id.comments);

		// New entries hide Delete and keep the generate button. Existing entries relabel that
		// button Show and mask the password text.
		if (position <0) {	delete_btn.setVisibility(View.GONE); } 
		else { genpass_btn.setText("Show");
		passfld.setTransformationMethod(PasswordTransformationMethod.getInstance()); }

		spin=(Spinner) findViewById (R.id.cat_spinner);
		// Each selection, including those made by setSelection below, sets category from
		// categoryList at the same index.
		spin.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
			public void onItemSelected (AdapterView<?> arg0,View arg1, int position, long arg3) {
				category= mainScreen.passwordStaticData.categoryList.get(position);
			}		
			public void onNothingSelected (AdapterView<?> arg0) {	}
		});

		aa= new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, mainScreen.passwordStaticData.categoryList);
		aa.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter (aa);

		// Preselects the caller's category when the index is non-negative and not above the list
		// size.
		if (InputCategory >=0 && mainScreen.passwordStaticData.categoryList.size() >=InputCategory)
		{	spin.setSelection (InputCategory); }

		//If Password exists in the passwordList then populate the class-level variables and GUI fields
		if (position >=0) {
			if (mainScreen.passwordStaticData.passwordList.size() >=position) {
				passwordEelem passElem=	mainScreen.passwordStaticData.passwordList.get(position);
				if (passElem !=null) {
					descriptionfld.setText (passElem.description);
					userfld.setText (passElem.userid);
					passfld.setText (passElem.password);
					commentsfld.setText (passElem.comments);

					//get password's category into mainScreen.passwordStaticData.categoryList and select position
					int catindex=0;
					// Finds the index of the entry's category by string equality, stopping at the
					// first match. Selecting it overrides the CATEGORYPOS choice.
					for (catindex=0; catindex <mainScreen.passwordStaticData.categoryList.size(); catindex++)
					{ if (passElem.category.equals(mainScreen.passwordStaticData.categoryList.get(catindex))) {	break; }	}
					spin.setSelection(catindex);
				}
			}
		}
	}   

	/**
	 * CLOSE_DIALOG dismisses the progress dialog, TOAST_MSG shows msg.obj as a long toast, and
	 * other codes are ignored.
	 */
	Handler handler=new Handler(){
		public void handleMessage (Message msg) {
			switch (msg.what) {
			case CLOSE_DIALOG:
				if (MyDialog !=null)
				{   try {	MyDialog.dismiss();  } catch (Exception e) {}   }
				break;
			case TOAST_MSG:
				Toast t=Toast.makeText (getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG);
				t.show();
				break;
			default: //Do nothing
			}
		}
	};

	protected void onStart()
	{
		super.onStart();
		// Registers this activity as the shared data's context. If screenoff is set, the screen
		// closes with a toast and RESULT_CANCELED, so the caller sees the edit as cancelled.
		mainScreen.passwordStaticData.context=this;
		if (mainScreen.passwordStaticData.screenoff==true)
		{	Toast.makeText (getApplicationContext(), "Auto LogOff due to inactivity", Toast.LENGTH_SHORT).show();	
		setResult (RESULT_CANCELED);	finish();	}	
	}

	public void onItemSelected (AdapterView<?> parent, View v, int position, long id)
	{	category=mainScreen.passwordStaticData.categoryList.get(position);  }

	
	@Override
	public void onClick (View v) {
		if (v==close_btn)
		{
			setResult (RESULT_CANCELED);
			finish();
		}
		else if (v==genpass_btn)
		{
			if (position < 0)
			{	
				// Builds a password from the hex digits of a random long whose top bit is set, so it
				// always has 16 digits; characters 2 through 11 are copied into a 30-char buffer and
				// trim removes the trailing NUL padding, leaving 10 random hex characters.
				String autopass=Long.toHexString (new SecureRandom().nextLong() | Long.MIN_VALUE);
				if (autopass.length() >=14)
				{	char[] chdata=new char[30]; autopass.getChars (2, 12, chdata, 0);
				autopass=String.copyValueOf (chdata,0,chdata.length).trim(); 
				}
				// The generated text only goes into the field; nothing is stored until Save is
				// pressed.
				passfld.setText (autopass);
			}
			else if (mainScreen.passwordStaticData.passwordList.size() >=	position)
			{
				passwordEelem passElem=	mainScreen.passwordStaticData.passwordList.get(position);
				if (passElem !=null) {
					// Removes the mask and reloads the stored password, which overwrites any
					// unsaved text in the field.
					passfld.setTransformationMethod(null);
					passfld.setText (passElem.password);
				}		
			}
		}
		else if (v==save_btn)
		{			description=descriptionfld.getText().toString();
		userid=userfld.getText().toString();
		password=passfld.getText().toString();
		comments=commentsfld.getText().toString();


		// Description and password are required. If either is empty, a toast is shown and the
		// screen stays open without saving.
		if (description ==null || description.equals("") )
		{ Toast t=Toast.makeText (getApplicationContext(), "Description field cannot be empty!", Toast.LENGTH_LONG);
		t.show();	}
		else if (password ==null || password.equals("") )
		{ Toast t=Toast.makeText (getApplicationContext(), "Password field cannot be empty!", Toast.LENGTH_LONG);
		t.show();	}
		else {
			// Blank optional fields are stored as a single space instead of an empty string.
			if (userid ==null || userid.equals(""))	{	userid=" "; }
			if (comments ==null || comments.equals(""))	{	comments=" "; }

			// An existing index updates that element in place and stamps modifydate; otherwise a
			// new element carrying today's date is appended.
			if (position >=0 ) {
				if (mainScreen.passwordStaticData.passwordList.size() >=position)
				{
					if (mainScreen.passwordStaticData.passwordList.get (position)!=null) {
						mainScreen.passwordStaticData.passwordList.get (position).description=description;
						mainScreen.passwordStaticData.passwordList.get (position).userid=userid;
						mainScreen.passwordStaticData.passwordList.get (position).password=password;
						mainScreen.passwordStaticData.passwordList.get (position).comments=comments;
						mainScreen.passwordStaticData.passwordList.get (position).category=category;

						// Dates are stored as year-month-day text, with the four-digit year first.
						SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");    
						mainScreen.passwordStaticData.passwordList.get (position).modifydate=ft.format(new Date());
					}

				}
				else { //Insert at the end of list
					SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");    				
					passwordEelem passElem=new passwordEelem (category, description, userid, password, comments, ft.format(new Date()));
					mainScreen.passwordStaticData.passwordList.add (passElem);	//add at the end of password list						
				}
			} else {                                                          //Insert at the end of list
				SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");    
				passwordEelem passElem=new passwordEelem (category, description, userid, password, comments, ft.format(new Date()));
				mainScreen.passwordStaticData.passwordList.add (passElem);
			}
			// The shared list is already changed when the task starts; CreatePassTask saves it and
			// then closes this screen.
			new CreatePassTask().execute(); 		//Save to disk
		}
		}
		else if (v==delete_btn && position >=0 && mainScreen.passwordStaticData.passwordList.size() >=position
				&& mainScreen.passwordStaticData.passwordList.get (position)!=null)
		{

			// Removal happens only when Yes is pressed; Cancel just shows a toast and keeps the
			// screen open.
			AlertDialog.Builder dialog = new AlertDialog.Builder (this);
			dialog.setMessage("Are you sure you want to delete Password ?").setCancelable(true)
			.setPositiveButton ("Yes", new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int id)
				{	
					//Do delete action
					mainScreen.passwordStaticData.passwordList.remove (position); 		//Delete the password object at the given position
					new DeletePassTask().execute();				//Save to disk
				}
			}).setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Toast t=Toast.makeText (getApplicationContext(), "Delete Action cancelled!!", Toast.LENGTH_LONG);
					t.show();	
				} 
			});
			dialog.show();

		}
	}


	/**
	 * With a modal dialog showing, calls createPasswordFile and then parsePasswordFile on a worker
	 * thread after the element was removed. When done, it closes the screen with RESULT_OK.
	 */
	private class DeletePassTask extends AsyncTask <Void,Integer,Long>  {
		protected Long doInBackground (Void... urls) {
			long ret=0;
			mainScreen.passwordStaticData.createPasswordFile();	 	mainScreen.passwordStaticData.parsePasswordFile();
			return ret;
		}

		protected void onPreExecute() {
			MyDialog= ProgressDialog.show (context, " ", "Deleting Password. Please wait ... ", true);    }

		protected void onPostExecute (Long result) {
			if (MyDialog !=null)
			{   try {	MyDialog.dismiss();  } catch (Exception e) {}   }			
			setResult(RESULT_OK);	finish();	
		}
	}

	
	/**
	 * Runs the same write-then-parse sequence as DeletePassTask for saves, and ends with a toast
	 * and RESULT_OK.
	 */
	private class CreatePassTask extends AsyncTask <Void,Integer,Long>  {
		protected Long doInBackground (Void... urls) {
			long ret=0;
			mainScreen.passwordStaticData.createPasswordFile();
			mainScreen.passwordStaticData.parsePasswordFile();
			return ret;
		}

		protected void onPreExecute() {
			MyDialog= ProgressDialog.show (context, " ", "Saving Password. Please wait ... ", true);    } 

		protected void onPostExecute (Long result) {
			if (MyDialog !=null)
			{   try {	MyDialog.dismiss();  } catch (Exception e) {}   }
			Toast.makeText (getApplicationContext(), "Password information Saved to Disk!", Toast.LENGTH_LONG).show();				
			setResult(RESULT_OK);	 finish();			
		}
	}
}
