/*
 * Shows each storage root as a tappable list row, reports free and total space on the external
 * card, and routes the options menu to the app's other screens. onCreate binds the views, fills
 * the static font settings in MyConstants, installs the adapter over objList and starts
 * RefreshFileList; its worker-thread exploreFiles posts each root DirObj to handler, which appends
 * it to objList on the UI thread and redraws. Tapping a row opens FileExplorer with the root path.
 * A media pick that returns a MEDIAFILE extra goes to askRingTone, whose confirmed choice runs
 * setRingTone on a new thread and reports back through handler with TOAST_MSG. onDestroy clears
 * the saved FTP lists and password unless FTPSAVEPASSWD is set.
 */
package com.talnevan.net.android.storagereport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class FileExplorerRoot extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Message code that handler treats as a toast request, showing msg.obj as text; setRingTone
     * sets what to this value after obtaining its message.
     */
    static final int TOAST_MSG = 2;
    /**
     * Assigned to this activity in onCreate; RefreshFileList.onPreExecute needs it as the owner of
     * the progress dialog.
     */
    Context context=null;
     
     
	 
 
	 /**
	  * Request code shared by the ringtone pick and the preferences screen, so onActivityResult
	  * cannot tell the two apart by request code alone.
	  */
	 private static final int RESULT_SETTINGS = 1;
	     
	 /**
	  * Cached in onCreate, which runs before the framework asks for the options menu.
	  */
	 private MenuInflater inflater;
	/**
	 * Gets the parent attached ListView object
	 * @return ListView object
	 */
	 
	private ListView mListView;
	/**
	 * Looks up android.R.id.list once and caches it; the layout set in onCreate must contain a
	 * ListView with that id.
	 */
	protected ListView getListView() {
	    if (mListView == null) {
	        mListView =  (ListView) findViewById(android.R.id.list);
	    }
		return mListView;
	}
	/**
	 * set the parent attached List Adpater object
	 * @param adapter list adapter
	 */
	protected void setListAdapter(ListAdapter adapter) {
	   getListView().setAdapter(adapter);
	}
	
	/**
	 * get the parent attached List Adpater object
	 * @return ListAdapter
	 */
	protected ListAdapter getListAdapter() {
	   // Unwraps a HeaderViewListAdapter so callers get the inner adapter, as the list wraps its
	   // adapter in one when header or footer views are present.
	   ListAdapter adapter = getListView().getAdapter();
	   if (adapter instanceof HeaderViewListAdapter) {
	       return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
	   } else {
	       return adapter;
	   }
	}
	
	/**
	 * execute the onItenClick of the parent attached List View object
	 * @param l ListView object
	 * @param v View object
	 * @param position index of the item
	 * @param id ID
	 */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Forwards to the listener installed in onCreate; getOnItemClickListener returns null
        // until that listener is set.
        getListView().getOnItemClickListener().onItemClick(l, v, position, id);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
                inflater.inflate(R.menu.explorer_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The menu event is always reported as handled, whatever setResults returns.
	    if (setResults(item.getItemId())) { }
	    return true;
	}

	 
	/**
	 * Maps a menu item id to the screen or action it launches; returns true for every id,
	 * including ids with no case.
	 */
	private boolean setResults(int id) {
	    Intent intent = null;
	    switch (id) {
	 
	    // Launched for a result so the chosen file comes back through onActivityResult as the
	    // MEDIAFILE extra.
	    case R.id.rigntone:
	        intent = new Intent(this, FileReportByFilter.class);
	        intent.putExtra("FileType", "MEDIA");
	        intent.putExtra("FORRINGTONE", "YES");
		    startActivityForResult(intent, RESULT_SETTINGS);
		    break;
	    case R.id.media:
	            intent = new Intent(this, FileReportByFilter.class);
	            intent.putExtra("FileType", "MEDIA");
			    startActivity(intent);
			    break;
	     case R.id.image:
	    	   intent = new Intent(this, FileReportByFilter.class);
	    	 	intent.putExtra("FileType", "IMAGES");
	    		startActivity(intent);			
	    		break;
	     case R.id.jukebox:
	    		startActivity(new Intent(this, JukeBoxUI.class));
	    		break;
		 case R.id.file_r:
			    startActivity(new Intent(this, FileReport.class));
			    break;			
		 case R.id.search:
			    startActivity(new Intent(this, Search.class));
			    break;			
		
		 case R.id.file_rt:
			    startActivity(new Intent(this, FileReportLastModified.class));
			    break;			
		 
		 case R.id.dir:
			    startActivity(new Intent(this, DirectoryReport.class));
			    break;			
		 
		 case R.id.apps:
			    startActivity(new Intent(this, InstalledPackages.class));
			    break;			
		 case R.id.defaultapps:
			    startActivity(new Intent(this, DefaultPackages.class));
			    break;	
		 case R.id.vault:
			    startActivity(new Intent(this, mainScreen.class));
			    break;		 
		 case R.id.cacheclear:
			 cacheClear();
			    break;		
		 case R.id.ftp:
			    startActivity(new Intent(this, FTPManager.class));
			    break;						
		 case R.id.network:
             // Build.VERSION.SDK is a string, so it is parsed before comparing; on releases older
             // than FROYO this item does nothing.
             if(Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.FROYO)
			       startActivity(new Intent(this, netstats.class));
			    break;						
		 case R.id.bookmark:
			    startActivity(new Intent(this, BookmarkFolders.class));
			    break;					
		 case R.id.help:
			        intent = new Intent(this, StorageHelp.class);
			        intent.putExtra("RID", R.raw.sdcardapp_help_txt);
				    startActivity(intent);
				    break;
		 case R.id.adfree:
		       // startActivity throws when no app can open the market URI; the catch turns that
		       // into a long toast instead of a crash.
		       Uri marketURI = Uri.parse("market://details?id=com.talnevan.net.android.storagereportpro");
		       Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketURI);
		       try {
		          startActivity(marketIntent);
		       } catch (Exception e) {
		          Toast.makeText(getApplicationContext(),"Cannot start Android Market Application!! Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
			        
		       }
			    break;
		 case R.id.handymanapp:
		       marketURI = Uri.parse("market://details?id=com.talnevan.net.android.TimberAndLumberCalc");
		       marketIntent = new Intent(Intent.ACTION_VIEW, marketURI);
		       try {
		          startActivity(marketIntent);
		       } catch (Exception e) {
		          Toast.makeText(getApplicationContext(),"Cannot start Google play Application!! Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
			        
		       } 		    
			    break;						
		 case R.id.disclaimer:
		        intent = new Intent(this, StorageHelp.class);
		        intent.putExtra("RID", R.raw.disclaimer_sdcard);
			    startActivity(intent);
			    break;						

			 
		 // Returns through onActivityResult with the same request code as the ringtone pick, where
		 // the adapter is redrawn.
		 case R.id.prefs:
	            intent = new Intent(this, MyPreferenceActivity.class);
	            startActivityForResult(intent, RESULT_SETTINGS);
	            break;
	    }
	    return true;
	}

 
    /**
     * Picks a row icon from the file name's ending; branches are tested in order and the first
     * match wins. Most tests match only all-lower or all-upper endings and some lack a dot, so
     * "song.mp3" gives audio_img, "song.MP3" gives text_img and "notzip" gives zip_img. A name
     * that matches nothing keeps text_img. Returns null if loadIcons has not run yet.
     */
    Drawable getIcon4file(String fileExtention)
    {
            Drawable image=text_img;
            if(fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") || fileExtention.endsWith("GIF") || 
            		fileExtention.endsWith("gif") || fileExtention.endsWith("PNG") || fileExtention.endsWith("png") ||
            		fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")) {
                 image = image_img;
            } else if(fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") || fileExtention.endsWith("m4a") || fileExtention.endsWith("mp3") ||
            		  fileExtention.endsWith("mid") || fileExtention.endsWith("xmf") || fileExtention.endsWith("mxmf") ||
            		  fileExtention.endsWith("rtttl") || fileExtention.endsWith("rtx") || fileExtention.endsWith("ota") ||
            		  fileExtention.endsWith("imy") || fileExtention.endsWith("ogg") || fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")
            		) {
                 image = audio_img;
            } else if(fileExtention.endsWith("zip")) {
                 image = zip_img;
            } else if(fileExtention.endsWith("rar")) {
                image = zip_img;
           } else if(fileExtention.endsWith(".apk")) {
                 image = android_img;
            } else if(fileExtention.endsWith("htm") || (fileExtention.endsWith("html")) ) {
                 image = html_img;
            } else if(fileExtention.endsWith("xml")) {
                 image = xml_img;
            } else if(fileExtention.endsWith("pdf")) {
                 image = pdf_img;
            } else if(fileExtention.endsWith("swf")) {
                 image = swf_img;
            } else if(fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE")) {
                 image = database_img;
            } else if(fileExtention.endsWith(".tar")) {
                 image = tar_img;
            } else if(fileExtention.endsWith(".enc")) {
                 image = encrypt_img;
            }  else if(fileExtention.endsWith("xls") || fileExtention.endsWith("xll") || fileExtention.endsWith("xlm")
            		|| fileExtention.endsWith("xlw")) {
                 image = xls_img;
           } else if(fileExtention.endsWith("")) {
                image = text_img;
           }
            return image;
    }

	 Drawable android_img;
	 Drawable folder_img; 
	 Drawable text_img;
	 Drawable audio_img;
	 Drawable image_img;
	 Drawable html_img;
	 Drawable pdf_img;
	 Drawable swf_img;
	 Drawable zip_img;
	 Drawable tar_img;
	 Drawable xml_img;
	 Drawable database_img;
	 Drawable xls_img;
	 Drawable encrypt_img;
	 /**
	  * Loads the row icons read by getIcon4file and the adapter; onCreate calls it before any root
	  * row is added, since the rows arrive later through handler on the UI thread.
	  */
	 public void loadIcons() {
    	  android_img = getResources().getDrawable(R.drawable.android32x32);
    	  folder_img = getResources().getDrawable(R.drawable.folder32x32);
    	  text_img = getResources().getDrawable(R.drawable.file32x32);
    	  audio_img = getResources().getDrawable(R.drawable.audio32x32);
    	  image_img = getResources().getDrawable(R.drawable.image32x32);
    	  html_img = getResources().getDrawable(R.drawable.html32x32);
    	  pdf_img = getResources().getDrawable(R.drawable.pdf32x32);
    	  swf_img = getResources().getDrawable(R.drawable.swf32x32l);
    	  zip_img = getResources().getDrawable(R.drawable.zip32x32);
    	  tar_img = getResources().getDrawable(R.drawable.tar32x32);
    	  xml_img = getResources().getDrawable(R.drawable.xml32x32);
    	  database_img = getResources().getDrawable(R.drawable.database32x32);
    	  encrypt_img = getResources().getDrawable(R.drawable.encrypt32x32);
    	  xls_img = getResources().getDrawable(R.drawable.xls32x32);
	}
	  
	 Button delall_btn;
	 private ActionMode mode;
	Button back_btn,explore_btn;
	ListView dirListView;
	 /**
	  * Shown by RefreshFileList.onPreExecute, dismissed in onPostExecute and again in onDestroy.
	  */
	 ProgressDialog MyDialog=null;
	 ProgressBar pbarh;
	 TextView spaceView;
	 Button dropbox_btn,dropboxd_btn;
	 Button gdrive_btn,gdrived_btn;
	 Button sdrive_btn,sdrived_btn;
	 Button box_btn,boxd_btn;
	 Boolean isGridView=false; 
	 Boolean exploreMode=true; 

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 inflater = getMenuInflater();
 
		 ActionBar actionBar = getSupportActionBar(); 
		       actionBar.setTitle(getString(R.string.app_name));
		       // Opaque ARGB colour for the action bar background.
		       actionBar.setBackgroundDrawable(new ColorDrawable(0xFF663300));
		       actionBar.show(); 
			
	    setContentView(R.layout.explorerlist);
	    context=this;
	    
	    
	     getIntent().getExtras();
	    
	    
	    delall_btn = (Button) findViewById(R.id.multidel);	    
	    dropbox_btn = (Button) findViewById(R.id.dropbox);	    
	    dropbox_btn.setOnClickListener(this);

	    dropboxd_btn = (Button) findViewById(R.id.dropboxdownload);	    
	    dropboxd_btn.setOnClickListener(this);
	    
	    gdrive_btn = (Button) findViewById(R.id.gdrive);	    
	    gdrive_btn.setOnClickListener(this);
	    
	    gdrived_btn = (Button) findViewById(R.id.gdrivedownload);	    
	    gdrived_btn.setOnClickListener(this);

	    sdrive_btn = (Button) findViewById(R.id.sdrive);	    
	    sdrive_btn.setOnClickListener(this);
	    
	    sdrived_btn = (Button) findViewById(R.id.sdrivedownload);	    
	    sdrived_btn.setOnClickListener(this);

	    box_btn = (Button) findViewById(R.id.boxnet);	    
	    box_btn.setOnClickListener(this);

	    boxd_btn = (Button) findViewById(R.id.boxnetdownload);	    
	    boxd_btn.setOnClickListener(this);
	    
	    // Every cloud button is hidden even though it has a click listener; onClick reacts only to
	    // back_btn.
	    gdrive_btn.setVisibility(View.GONE);
	    gdrived_btn.setVisibility(View.GONE);
	    sdrive_btn.setVisibility(View.GONE);
	    sdrived_btn.setVisibility(View.GONE);
	    box_btn.setVisibility(View.GONE);
	    boxd_btn.setVisibility(View.GONE);
	    dropbox_btn.setVisibility(View.GONE);
	    dropboxd_btn.setVisibility(View.GONE);
        
	    delall_btn.setVisibility(View.GONE);
	   
	    explore_btn = (Button) findViewById(R.id.exploremode);
	    explore_btn.setText(getString(R.string.storagereport_actionmode));
	    exploreMode=true; 
	    explore_btn.setVisibility(View.GONE);
		back_btn = (Button) findViewById(R.id.back);	    
		back_btn.setOnClickListener(this);
		dirTxt = (TextView) findViewById(R.id.txtDir);
		dirTxt.setVisibility(View.GONE);
		spaceView = (TextView) findViewById(R.id.explorer_space_stats);
		pbarh = (ProgressBar) findViewById(R.id.explorer_progressbar_Horizontal);
	    
		
		
 
	    
	  delall_btn.setOnClickListener(this);
	  explore_btn.setOnClickListener(this);
	  	       
	  showAd();
	    
	  // objList backs aa; only handler adds to it, on the UI thread, and each add is followed by
	  // notifyDataSetChanged.
	  objList = new ArrayList<DirObj>();
  
  		aa = new myArrayAdapter<DirObj>(this,R.layout.diritem,objList);
	  
  		setListAdapter(aa);
	  
	  loadIcons(); 
	
	     // Copies font settings into the static MyConstants that getView reads for every row. If
	     // fontsize fails to parse, for example "abc", colour and size fall back to black and 20
	     // while fontFamily keeps whatever value it had before.
	     SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
         try {
            MyConstants.fontColor = sharedPrefs.getInt("color_pickerv2", Color.BLACK);
            MyConstants.fontSize = Float.parseFloat(sharedPrefs.getString("fontsize", "20"));
            MyConstants.fontFamily = MyPreferenceActivity.getFontFamily(sharedPrefs.getString("fontfamily", "DEFAULT_BOLD"));
         } catch(Exception e) {
        	MyConstants.fontColor = Color.BLACK;
   	        MyConstants.fontSize = 20;
         }	   
         
  			// Row taps go to myonListItemClick; onListItemClick forwards to this same listener.
  			getListView()
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View v,
						int position, long id) {
					   myonListItemClick(position,id);
				}
			});
  			 
		// The empty argument is passed through exploreFiles unused and returned to onPostExecute,
		// which writes it into the hidden dirTxt.
		new RefreshFileList().execute("");
			sdpath = Environment.getExternalStorageDirectory();
	 
		// clear copy/paste state and pending FTP upload/download lists
		    SharedPreferences settings = getSharedPreferences("COPYPASTE", MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit(); 
		    editor.clear();
		    editor.commit(); 
		    
		    settings = getSharedPreferences("FTPCONFIG",MODE_PRIVATE);
		    editor = settings.edit(); 
		    // Writing null with putString removes the key, so later readers find no pending FTP
		    // lists.
		    editor.putString("FTPUPLOADLIST",null);
            editor.putString("FTPDOWNLOADLIST",null);
		    editor.commit(); 
 	 
	}
    /**
     * Executes when an item in list is clicked
     * @param position index of the item
     * @param id ID
     */
    public void myonListItemClick(int position, long id) {
           // position indexes aa directly, which holds because no header views are added to the
           // list; the name is a root path ending in the separator.
           DirObj dirobj = aa.getItem(position);
           String dirname=dirobj.name;
           
           Intent intent = new Intent(this,FileExplorer.class);
           intent.putExtra("ObjName", dirname);
           this.startActivity(intent);
    }

	File sdpath;
	
	@Override
	protected void onStart() {  
		super.onStart();
		    String state = Environment.getExternalStorageState();
		    boolean mExternalStorageAvailable;
		    // This local shadows the sdpath field.
		    File sdpath = Environment.getExternalStorageDirectory();
		    boolean mExternalStorageWriteable;
		    // Mounted means readable and writable, mounted read-only means readable only, and any
		    // other state means neither, giving the warning toasts below.
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		
		    	mExternalStorageAvailable = mExternalStorageWriteable = true;
		    	
		    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		        // We can only read the media
		    	mExternalStorageAvailable = true;
		        mExternalStorageWriteable = false;
		    } else {
		        // Something else is wrong. It may be one of many other states, but all we need
		        //  to know is we can neither read nor write
		    	mExternalStorageAvailable = mExternalStorageWriteable = false;
		    }
		    	
		    if(!mExternalStorageAvailable) {
		    	  Toast.makeText(getApplicationContext(),"WARNING: External storage media not mounted!!",Toast.LENGTH_LONG).show();
		    } else if(!mExternalStorageWriteable) {
		    	  Toast.makeText(getApplicationContext(),"WARNING: External storage media is not mounted in writable mode!!",Toast.LENGTH_LONG).show();
		     } else {
				// Get total and free space of the external storage
				StatFs stat = new StatFs(sdpath.getAbsolutePath());
				
				// Casting to double before multiplying keeps the byte count exact past the int
				// range, since both factors are ints; 15,000,000 blocks of 4096 bytes is about 61
				// billion.
				double totalSize  = (double) stat.getBlockCount() * stat.getBlockSize();
				double freeSpace  = (double) stat.getAvailableBlocks() * stat.getBlockSize();
				
				//Convert totals to GB
				totalSize  /= (1024*1024*1024);
				// Divides by 1024 cubed, 1,073,741,824, to get GB.
				freeSpace  /= (1024*1024*1024);
				

				// Truncates to two decimals rather than rounding: 14.837 becomes 14.83.
				totalSize = Math.floor(totalSize*100) /100;
				freeSpace = Math.floor(freeSpace*100) /100;
				
				double usedSize=totalSize-freeSpace;
				
				// Uses the truncated values: total 14.83 and free 3.2 give used 11.63 and 78.42
				// percent, stored as 78. A zero total yields NaN, which the int cast turns into 0.
				int used_percent=(int)((usedSize/totalSize)*100.0);
				
				pbarh.setProgress(used_percent);
				
				String totalSize_str=Double.toString(totalSize)+"GB";
			
				String freeSpace_str=Double.toString(freeSpace)+"GB";
			
				String space_str="SD CARD Storage: Total ="+totalSize_str+" Free ="+freeSpace_str;  
				spaceView.setText(space_str);
		}
	}

	 
	
	  ArrayList < DirObj > objList; 
	  myArrayAdapter<DirObj> aa;  

	TextView dirTxt;
	 
 	
	  
	  
    @Override
    public void onClick(View v) {
       // Only the back button is handled; it ends the activity with RESULT_CANCELED.
       if (v == back_btn) {
    	   setResult(RESULT_CANCELED);
    	   finish(); 
       }   
    }

 

	

	/**
	 * Created with the activity on the UI thread, so messages sent from worker threads are handled
	 * there. TOAST_MSG shows its text; any other code except CLOSE_PBAR must carry a DirObj, which
	 * is appended. Every message, CLOSE_PBAR included, ends in notifyDataSetChanged.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == TOAST_MSG) {
				Toast.makeText(getApplicationContext(), msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
			} else if(msg.what!=CLOSE_PBAR) {
				objList.add((DirObj) msg.obj);
			}
			
			
			aa.notifyDataSetChanged();
			 
		}
	};
	/**
	 * Sent by exploreFiles when it posted no rows; handler then only redraws the list.
	 */
	static final int CLOSE_PBAR = 10;
	
 	/**
 	 * Shows the progress dialog on the UI thread, runs exploreFiles on a worker thread, then
 	 * dismisses the dialog and writes the returned string into dirTxt on the UI thread.
 	 */
 	private class RefreshFileList extends AsyncTask<String, Integer, String> {

 		  @Override
 		  protected String doInBackground(String... dirstr) {
 			  exploreFiles(dirstr[0]);
 		     return dirstr[0];
 		  }

 		  @Override
 		  protected void onPreExecute() {
		            MyDialog = ProgressDialog.show(context, "File Report", "Generating report. Please wait ... ",
				                   true);	
                         
	 	  }	  

 		  @Override
 		  protected void onPostExecute(String result) {
 			  // Any exception from dismiss is ignored so onPostExecute still reaches the dirTxt
 			  // update.
 			  if(MyDialog!=null)
 			  {
 				 try { 
		                MyDialog.dismiss();
 				 } catch(Exception e)
 				 {
 					 
 				 }
 			  }
 			 dirTxt.setText(result);
 		  }
 		}	 
	
	/**
	 * Calls StorageDiscover.determineStorageOptions only while its count is zero or less, ignoring
	 * any failure. With no discovered volumes it yields one row for the primary external storage
	 * directory; otherwise one row per entry of paths up to count. Each row is a directory named
	 * by its absolute path plus the separator, with size 0. Rows are built in a local list and
	 * handed to handler one message each, so objList is only touched on the UI thread.
	 */
	public void exploreFiles(String dummy) {
	  if(StorageDiscover.count <= 0) {
		  try {
			  StorageDiscover.determineStorageOptions();
		  }catch(Exception e) {}
	  }
	  
	  ArrayList<DirObj> thObjList =  new ArrayList<DirObj>();
	  try {
	         
		  		if(StorageDiscover.count <=0) {
			        DirObj dobj=new DirObj(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator,0,true);	  
					thObjList.add(dobj);
		  		} else {

		  	  	for(int i=0;i<StorageDiscover.count; i++) {
					  	File file=new File(StorageDiscover.paths[i]);
				        DirObj dobj=new DirObj(file.getAbsolutePath()+File.separator,0,true);	  
						thObjList.add(dobj);
		  		   }
		  		}

	     boolean msgsent =false;
		 for (DirObj tmpobj : thObjList) {
				Message msg = handler.obtainMessage(1, tmpobj);
				handler.sendMessage(msg);
				msgsent = true;
		 } // end of for loop

       // msgsent stays false only when thObjList is empty.
       if(!msgsent) {		
		   Message msg = handler.obtainMessage(CLOSE_PBAR);
		   handler.sendMessage(msg);
		}
	  } catch(Exception e) {
		  e.printStackTrace();
	  }
	}

	 
	/**
	 * Lists the direct children of dir without recursing; an unreadable directory returns null
	 * from listFiles and adds nothing. Files keep their byte length and, when isImageFile matches,
	 * a thumbnail from decodeFile as their icon; subdirectories get the separator appended and
	 * File.length of the directory as size.
	 */
	void getExplorerDirSize(File dir, ArrayList<DirObj> thObjList) {
	      if(dir.isDirectory()) {
	    	  long size;
	    	  File[] subFiles=dir.listFiles();
	    	  if(subFiles!=null) {
	    	     for(File file : subFiles) {
	    	    	 
	    	    	 if(file.isFile()) {
	    	    		   size=file.length();
	    				   DirObj dobj=new DirObj(file.getName(),size,false);
	    				   if(isImageFile(file.getName())) {
	    					    Bitmap bm=decodeFile(file);
	    					    if(bm !=null)
	    					       dobj.icon=new BitmapDrawable(bm);
	    				   }
	    				   thObjList.add(dobj);
	    		    } else {
	    		    	   size=file.length();
		  	    		   DirObj dobj=new DirObj(file.getName()+File.separator,size,true);	  
			  		       thObjList.add(dobj);
	    		    }
	    	     }
	    	  }
	     }
	}
	
	
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   // See which child activity is calling us back.
   super.onActivityResult(requestCode, resultCode, data);
   
   // Redraws the rows for either child screen, whatever the result code, so they are drawn again
   // with the current MyConstants fonts.
   if (requestCode == RESULT_SETTINGS) 
	  aa.notifyDataSetChanged();

   switch (requestCode) {
   // Returning from preferences also lands here. That is harmless
   // without MEDIAFILE, but a null data Intent with RESULT_OK would throw.
   case RESULT_SETTINGS:
	   if (resultCode == RESULT_OK) {

			// MEDIAFILE may be missing; askRingTone does nothing for a null or empty name.
			askRingTone(this, data.getStringExtra("MEDIAFILE"), handler);
	   }
	   break;

	}
}

/**
 * Asks whether to set mediaFile as the ringtone and sets it once confirmed. FileExplorer's
 * ringtone pick uses it too; handler shows the TOAST_MSG messages.
 */
static void askRingTone(final Context context, final String mediaFile, final Handler handler) {
			// Null or empty names return without a dialog. The confirmed set runs on a new thread,
			// off the UI thread, and its outcome comes back as a toast through handler; Cancel is
			// already on the UI thread and toasts directly.
			if (mediaFile != null && !mediaFile.equals("")) {
				
				AlertDialog.Builder localAlert = new AlertDialog.Builder(context);
				localAlert
						.setMessage(
								"Are you sure you want set " + mediaFile+ " as Ringtone ?")
						.setCancelable(true)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog,
											final int id) {

										Thread ringThread = new Thread(
												new Runnable() {
													public void run() {
														setRingTone(context, mediaFile, handler);
													}
												});

										ringThread.start();

									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog,
											final int id) {
									
										Toast.makeText(context.getApplicationContext(),"Action cancelled!",Toast.LENGTH_SHORT).show();

									}
								});
				/* Alert Dialog box */
				localAlert.show();
			}
}

/**
 * Marks the file as a ringtone only in a MediaStore row, makes that row the default ringtone and
 * writes its URI into Settings.System.RINGTONE. Any exception, including a null newUri reaching
 * toString, sends a failure toast; the finally block sends the success toast only when no
 * exception was caught.
 */
static void setRingTone(Context context, String mediastr, Handler handler) {
	boolean error=false;
	Message msg=null;
	try {
	    File k = new File(mediastr);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, k.getName());
        values.put(MediaStore.MediaColumns.SIZE, k.length());
        values.put(MediaStore.Audio.Media.ARTIST, "");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
       
        // Rows with the same DATA path are removed first so repeated picks of one file leave a
        // single row.
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { k.getAbsolutePath() });       
        
        Uri newUri = context.getContentResolver().insert(uri, values);

        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, newUri.toString());

	   } catch(Exception e) {
			msg = handler.obtainMessage(1,"Failed to set media file "+mediastr +" as Ringtone Error: "+e.getMessage());			 
			msg.what=TOAST_MSG;
			handler.sendMessage(msg);
		    error=true;
	   } finally {
		   if(!error) {   
		      msg = handler.obtainMessage(1,"Ringtone set successfully!");
			  msg.what=TOAST_MSG;
	           handler.sendMessage(msg);
	       }
	   } 

}
 
 
    /**
	 * Decodes image and scales it to reduce memory consumption
	 * @param f file object 
	 * @return bitmap Bitmap
	 */
 		private Bitmap decodeFile(File f){
 			// Decodes in two passes: the first reads only the bounds, the second decodes at a
 			// power-of-two sample size so the longer side lands near 48 pixels. For a 1000 by 800
 			// image, log(48/1000)/log(0.5) is about 4.38, rounded to 4, so the sample size is 16
 			// and the result is about 62 by 50. Images no larger than 48 on both sides, or whose
 			// bounds cannot be read, decode at full size; a missing file gives null.
 			Bitmap b = null; 
			Bitmap _my_bitmap=null;
			final int IMAGE_MAX_SIZE=48;
		   
 				try {
  					if(!f.exists())
 					  return _my_bitmap;
 					
 					//Decode image size
 					BitmapFactory.Options o = new BitmapFactory.Options();
 					o.inJustDecodeBounds = true;
 					BitmapFactory.decodeStream(new FileInputStream(f), null, o);
 					int scale = 1;
 					if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
 						scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
 					}
 		            //Decode with inSampleSize
 					BitmapFactory.Options o2 = new BitmapFactory.Options();
 					o2.inSampleSize = scale;
 					b = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
 					_my_bitmap = b;
 				} catch (FileNotFoundException e) {
 					_my_bitmap=null;
 				}
 				return _my_bitmap;
 		}

        /**
         * Thumbnails are made only for these endings, all-lower or all-upper; GIF files get the
         * generic image icon from getIcon4file instead.
         */
        boolean isImageFile(String fileExtention) {
        	if(fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") || 
            			fileExtention.endsWith("PNG") || fileExtention.endsWith("png") || 
            			fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")) {
        	     return true;
        	} else 
        		 return false;
        }
        

/**
 * Row adapter over DirObj: getView reuses convertView when given one, otherwise inflates resource
 * into a new LinearLayout, then fills the name and size views.
 */
private class myArrayAdapter<E> extends ArrayAdapter<E> {

	public myArrayAdapter(Context context, int _resource, ArrayList<E> items) {
		super(context, _resource, items);
		resource = _resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout newView;

		if (convertView == null) {
			newView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(resource, newView, true);
		} else {
			newView = (LinearLayout) convertView;
		}


		TextView dirnameView = (TextView) newView.findViewById(R.id.dirname);
		TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize);
		// clear any previous icons
		dirnameView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
		// Reused rows keep the previous row's drawables, so both views are cleared before this row
		// sets its own.
		dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);

		DirObj dirobj = (DirObj) getItem(position);
		
		dirnameView.setText(dirobj.name);
		   if(!dirobj.isDir) {
			    Drawable icon=null;
			   	// A thumbnail set in getExplorerDirSize takes priority over the icon chosen from
			   	// the name.
			   	if(dirobj.icon!=null)
			   	   icon=dirobj.icon;
			   	else 
				   icon = getIcon4file(dirobj.name);
				
				if (icon != null) {
					dirnameView.setCompoundDrawablesWithIntrinsicBounds(null,
							null, icon, null);
				}
		 
				// dobj.size is a byte count; fixFileSize prints values under 1024 with a B suffix.
				double sizeinKB = dirobj.size;
				
				String size_str = fixFileSize(sizeinKB);
		
				dirsizeView.setText(size_str);
						
 
		     } else {
					   
			   	// A ".." entry shows a parent marker; other folders show the folder icon, or a DIR
			   	// label if icons are not loaded.
			   	if(dirobj.name.equalsIgnoreCase("..")) {
					    dirsizeView.setText("<PARENT DIR>");
 		   	  	}  else {
					if(folder_img != null) {
						dirsizeView.setText("");
						dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img,null,null,null);
	   	   			} else {
			   	   		dirsizeView.setText("<DIR>");
			   	  	}
                }
		   }//end of else
	    
		//set the color, font size and style of list elements 
		dirnameView.setTextSize(MyConstants.fontSize);
		// Fonts are applied on every bind, so a redraw picks up any change in MyConstants.
		dirnameView.setTextColor(MyConstants.fontColor);
		dirnameView.setTypeface(MyConstants.fontFamily);
		
		dirsizeView.setTextSize(MyConstants.fontSize);
		dirsizeView.setTextColor(MyConstants.fontColor);
		dirsizeView.setTypeface(MyConstants.fontFamily);

		
		return newView;
	}

	/**
	 * Picks the largest unit the value reaches, using 1024 steps: 1,572,864 is at least 1,048,576,
	 * so it becomes 1.5 and "1.5MB"; 1023 stays in bytes as "1023.0B".
	 */
	String fixFileSize(double sizeinKB) {
	    String sizestr="";
		if(sizeinKB >= (1024*1024*1024)) {
		   sizestr=String.valueOf(roundTwoDecimals(sizeinKB/(1024*1024*1024)))+"GB";
		} else if(sizeinKB >= (1024*1024)) {
		   sizestr=String.valueOf(roundTwoDecimals(sizeinKB/(1024*1024)))+"MB";
		}  else if(sizeinKB >= 1024) {
		   sizestr=String.valueOf(roundTwoDecimals(sizeinKB/1024.0))+"KB";
		} else {
		   sizestr=String.valueOf(roundTwoDecimals(sizeinKB))+"B";
		}
    return sizestr;
	}

	double roundTwoDecimals(double d) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
			// The decimal separator is forced to '.' so Double.valueOf can parse the formatted
			// text in any locale; 1.4567 formats as "1.46" and returns 1.46.
			DecimalFormat  twoDForm = new DecimalFormat("#.##", symbols);
			try {
		       d = Double.valueOf(twoDForm.format(d));
			} catch(Exception e){
				// return the same value if formatting fails
			}
			   return d;
		       
		}

	/**
	 * Layout id inflated by getView, set in the constructor.
	 */
	int resource;
	
	 
	}

	
	@Override
	protected void onDestroy(){ 
		 // clear FTP lists and password unless the user chose to save them
		    SharedPreferences settings = getSharedPreferences("FTPCONFIG",MODE_PRIVATE);
			// Unless FTPSAVEPASSWD is true, removes the upload and download lists and FTPPASS.
			Boolean isFTPSavePasswd=settings.getBoolean("FTPSAVEPASSWD",false);
		    if(!isFTPSavePasswd) {
			   SharedPreferences.Editor editor = settings.edit(); 
			   editor.putString("FTPUPLOADLIST",null);
               editor.putString("FTPDOWNLOADLIST",null);
			   editor.putString("FTPPASS",null);
 
               editor.commit(); 
		    }
 
 		super.onDestroy();
		  // Dismissing here keeps the progress dialog from outliving the activity; any exception
		  // from dismiss is ignored.
		  if(MyDialog!=null) {
			try {
		         MyDialog.dismiss();
			} catch(Exception e) {
			}
		  }	
	}

	/**
	 * Asks for confirmation, then finds freeStorageAndNotify among the methods declared by the
	 * PackageManager's runtime class and invokes it with Long.MAX_VALUE, asking for as much space
	 * as possible. A three-parameter form gets a null volume id first. An invoke failure shows an
	 * error toast, yet "Task submitted!!" is shown in every case, even when no such method is
	 * found.
	 */
	public void cacheClear() {
		  new AlertDialog.Builder(this)
		   .setMessage("Are you sure you want to clear cache ?")
	       .setCancelable(true)
		    .setPositiveButton(getString(R.string.layout_yes),
		    new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		      Method m;
		      PackageManager pm = getPackageManager();
		      Method[] methods = pm.getClass().getDeclaredMethods();
		      for (Method method : methods) {
		       if(method.getName().equals("freeStorageAndNotify"))
		       {
		        m = method;
		        long desiredFreeStorage = Long.MAX_VALUE;
		        try {
		         // From Android 6 on it takes a volume id first (null for the internal one).
		         m.invoke(pm, m.getParameterTypes().length == 3 ? new Object[] { null, desiredFreeStorage, null } : new Object[] { desiredFreeStorage, null });
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),"Failed to clean cache!! Error: " + e.getMessage(),Toast.LENGTH_LONG).show();
				}
		        break;
		       }
		      }
		      Toast.makeText(getApplicationContext(),"Task submitted!!",Toast.LENGTH_LONG).show();
		     }

		    })
		    .setNegativeButton(getString(R.string.layout_cancel),
		    new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		     }
		    }).show();

		   
		}

 
}
