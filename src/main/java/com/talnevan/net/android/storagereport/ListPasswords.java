/*
 * Shows a list of password entries taken from the shared
 * mainScreen.passwordStaticData.passwordList, filtered by the CATEGORY and SEARCH_STRING extras.
 * Each load runs listPasswords on a new thread, which sorts a copy of the shared list and posts
 * every matching entry to the handler; the handler appends rows to objList on the UI thread. The
 * loadCount field tags each load so the handler can ignore rows from an older load. Tapping a row
 * or the create button opens EditPassword for a result, and a RESULT_OK return reloads the list.
 */
package com.talnevan.net.android.storagereport;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListPasswords extends BaseListActivity implements View.OnClickListener{

	myArrayAdapter<passwordEelem> aa;
	Drawable android_img;
	ArrayList<passwordEelem> objList;
	TextView dirTxtView;
	Button close;
	Button createpass;
	Button sortbydate_btn;
	TextView spaceView;
	ProgressBar pbar, pbarh;
	static final int CLOSE_PBAR = 10;
	ListView dirListView;
	/**
	 * Read by the comparator on the worker thread; once the sort button sets it to true, it stays
	 * true for every later reload of this activity.
	 */
	Boolean sortByDate = false;
	/**
	 * The value "ALL" turns off category filtering; any other value keeps only entries whose
	 * category equals it exactly.
	 */
	String category = "ALL";
	Boolean isGridView = false;
	/**
	 * Null means no text search; otherwise an entry is kept only if one of its description,
	 * userid, password or comments fields contains this text, case-sensitively.
	 */
	String searchstr = null;
	// Counts the reloads; rows posted by an earlier load than the latest are dropped.
	int loadCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.passwordlist);
		Bundle extras = getIntent().getExtras(); 
		// getExtras is called on the launching intent, so the caller must always pass extras.
		category = extras.getString("CATEGORY");
		searchstr = extras.getString("SEARCH_STRING");
		
		dirTxtView = (TextView)findViewById(R.id.explorer_txt);
		close = (Button)findViewById(R.id.close);
		createpass = (Button)findViewById(R.id.createpass);
		sortbydate_btn = (Button)findViewById(R.id.sortbydate);
		pbar = (ProgressBar)findViewById(R.id.progressbar_explorer);	
		close.setOnClickListener(this);
		createpass.setOnClickListener(this);
		sortbydate_btn.setOnClickListener(this);
		
		showAd();
		// Initialize the ArrayList that will contain the data for the ListView
		objList = new ArrayList<passwordEelem>();

		// Set our custom array adapter as the ListView's adapter.
		aa = new myArrayAdapter<passwordEelem>(this, R.layout.passitem, objList);
		setListAdapter(aa);
		 
		// Create and start the thread that loads the password list
		Thread feedThread = new Thread(new Runnable(){
			public void run() {
				listPasswords();
			}
		});
		feedThread.start();
	} 
	
	public void onListItemClick(ListView lview, View v, int position, long id) {
		// The row's index is its position in the shared passwordList, not its position in this
		// filtered list, so EditPassword edits the shared entry directly.
		passwordEelem tmpElem = aa.getItem(position);
		Intent intent = new Intent(ListPasswords.this, EditPassword.class); 
		intent.putExtra("POSITION", tmpElem.index );	
		intent.putExtra("CATEGORYPOS", -1 );	
		startActivityForResult(intent, 1);
	}
	
 	 
	// Called when a started activity returns; reloads the list on success.
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);

	   if (resultCode==RESULT_OK) {
		   // Create and start the thread that loads the password list
		   Thread feedThread = new Thread(new Runnable(){
			public void run() {
				listPasswords();
			}
		   });
		   // The list is cleared and loadCount bumped before the thread starts, so the new load
		   // reads the new count and rows still arriving from the previous load are dropped by the
		   // handler.
		   objList.clear();
		   loadCount++;
		   aa.notifyDataSetChanged();  
		   feedThread.start(); 
	   }
	 }	
	 
	 @Override
		protected void onStart() {
			super.onStart();
			// Registers this activity in the shared static data; if the screen-off flag is set, it
			// finishes with RESULT_CANCELED so the caller does not treat this as a successful
			// return.
			mainScreen.passwordStaticData.context = this;
			if(mainScreen.passwordStaticData.screenoff) {
				Toast.makeText(getApplicationContext(), "Auto LogOff due to inactivity", Toast.LENGTH_SHORT).show(); 
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	
	public void onClick(View v) {
		if (v == close) {
				finish();
		}
		else if ( v == sortbydate_btn) {
			// Switches to newest-first date order, then reloads the list the same way
			// onActivityResult does.
			sortByDate = true;
			Thread feedThread = new Thread(new Runnable(){
				      public void run() {
				    	  listPasswords();
				      }
			});
		objList.clear();
		loadCount++;
		aa.notifyDataSetChanged();  
		feedThread.start();
		}
		else if ( v == createpass) {
			Intent intent = new Intent(ListPasswords.this, EditPassword.class); 
			intent.putExtra("POSITION", -1 );
			
			// Finds the current category's position in categoryList. For example, with
			// categoryList [Work, Home] and category "Home", catindex becomes 1. A null category,
			// "ALL" or a name that is not found sends -1 instead.
			int catindex = 0;
			boolean catfound = false;
			if(category != null) {
				if(!category.equals("ALL")) {
					for(catindex=0; catindex<mainScreen.passwordStaticData.categoryList.size(); catindex++) {
						if(mainScreen.passwordStaticData.categoryList.get(catindex).equals(category)) {
							catfound = true;
							break;
						}
					}
				}
			}
			
			if(catfound) {
				intent.putExtra("CATEGORYPOS", catindex );	
			}
			else {
				intent.putExtra("CATEGORYPOS", -1 );	
			}
			
			startActivityForResult(intent, 1);
		}
	}
	 
	public void listPasswords() {
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// The load number is read once at the start, so every message from this run carries the
		// same tag.
		int load = loadCount;
		ArrayList<passwordEelem> thObjList = new ArrayList<passwordEelem>();
	 
		// Sorting works on a new ArrayList, so the order of the shared passwordList is left
		// untouched; the entry objects themselves are shared.
		thObjList.addAll(mainScreen.passwordStaticData.passwordList);
		
		try {
			try{
				// In name mode, entries are ordered by description ascending, with the result of
				// String.compareTo reduced to -1, 0 or 1. In date mode, modifydate is parsed as
				// yyyy-MM-dd and the later date sorts first. If a date cannot be parsed, the pair
				// compares as equal and a toast is shown for each failed comparison.
				Collections.sort(thObjList, new Comparator() {
    				public int compare(Object o1, Object o2) { 
    					if (!sortByDate) {
        					passwordEelem d1 = (passwordEelem)o1; 
        					passwordEelem d2 = (passwordEelem)o2;
        					return d1.description.compareTo(d2.description)==0?0:d1.description.compareTo(d2.description)<0?-1:1; 
    					}
    					else {
    						// Sort based on last modification Date
    						try {
    						Date d1 = formatter.parse(((passwordEelem)o1).modifydate);
    						Date d2 = formatter.parse(((passwordEelem)o2).modifydate);
    						
    						return d1.compareTo(d2)==0?0:d1.compareTo(d2)<0?1:-1; 
    						}
    						catch(final Exception E) {
    							// This comparator runs on the worker thread, so the toast is shown
    							// from the UI thread.
    							runOnUiThread(new Runnable() {
    								public void run() {
    									Toast.makeText(getApplicationContext(), "Error: Failed to sort by date. " + E.getMessage(), Toast.LENGTH_LONG).show();
    								}
    							});
    							return 0;
    						}
    					}
    				}});
			
			}
			catch(Exception e) {
				
			}
			// Records whether any row was posted; if none was, a CLOSE_PBAR message is still sent
			// so the progress bar gets hidden.
			boolean msgsent = false;
			int index = 0;
    		try {
				for (passwordEelem tmpobj : thObjList) {
					if (category.equals("ALL") || category.equals(tmpobj.category) ) {
						// The fields are checked in this order: description, userid, password,
						// comments. The entry is skipped only when none of them contains
						// searchstr.
						if(searchstr != null) {
							// Check if the search string exists in the object.
							// If it does then add it to the list else skip it.
							if (!(searchstr != null && tmpobj.description.contains(searchstr))) {
								if (!(tmpobj.userid.contains(searchstr))) {
									if (!(tmpobj.password.contains(searchstr))) {
										if (!(tmpobj.comments.contains(searchstr))) {
									        index++;
									        continue;
										}
									}
								}
							}
						}
							
				        // arg1 carries this run's load number, which the handler compares with the
				        // current loadCount.
				        Message msg = handler.obtainMessage(1, load, 0, tmpobj);
				        handler.sendMessage(msg);
				        msgsent = true;
					}
					index++;
				}
				if (!msgsent) {
					Message msg1 = handler.obtainMessage(CLOSE_PBAR, load, 0);
			        handler.sendMessage(msg1);
				}
    		} catch (Exception e) {
                e.printStackTrace();
            }				
		} 
		finally {
			
		}
	}
	
	// Need handler for callbacks to the UI thread
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Drops messages from a superseded load. For example, if a load tagged 2 is still
			// posting when the sort button raises loadCount to 3, its messages are ignored.
			if (msg.arg1 != loadCount) {
				return;
			}
			// Any accepted message hides the loading text and progress bar; a CLOSE_PBAR message
			// does only this and adds no row.
			dirTxtView.setVisibility(View.GONE);
			pbar.setVisibility(View.GONE);
			if (msg.what == CLOSE_PBAR) {
				
			}
			else {
				objList.add((passwordEelem)msg.obj);
			}
			aa.notifyDataSetChanged();
		}
	};
	
		
	
	/**
	 * Builds each row from passitem, reading the text through the entry's index into the shared
	 * list.
	 */
	private class myArrayAdapter<E> extends ArrayAdapter<E> {
		int resource;
		
		
		public myArrayAdapter(Context _context, int _resource, ArrayList<E> items) {
			super(_context, _resource, items);
			resource = _resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout newView;

			if (convertView == null) {
				// inflate a new view
				newView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(inflater);

				// With attach set to true, the inflated layout is added inside the new
				// LinearLayout wrapper, which is what gets returned and reused later.
				vi.inflate(resource, newView, true);
			} else {
				// reuse the existing view
				newView = (LinearLayout) convertView;
			}

			TextView descView = (TextView)newView.findViewById(R.id.description);
			TextView modDateView = (TextView)newView.findViewById(R.id.modDate);
			
			passwordEelem passElem = (passwordEelem) getItem(position);
			// The description and date are read from the shared passwordList at the entry's index,
			// so the row shows the shared entry's current values.
			descView.setText(mainScreen.passwordStaticData.passwordList.get(passElem.index).description);
			modDateView.setText(mainScreen.passwordStaticData.passwordList.get(passElem.index).modifydate);
			return newView;
		}
	}
}
