/*
 * Lists the entries of one directory and lets the user walk the tree, open an entry's action
 * screen, create folders, clear cache and reach other screens from the menu. Every directory
 * change follows the same steps: it clears objList, adds a ".." row unless the target is the
 * external storage root, and starts RefreshFileList. That task's background exploreFiles scans the
 * folder, sorts directories first and posts each entry to handler, which appends it to objList on
 * the UI thread and refreshes the adapter. srcDir holds the current folder and is shared by the
 * click handlers, the child screens started with RESULT_SETTINGS and onActivityResult, which
 * relists afterwards.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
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
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileExplorer extends BaseFragmentActivity  implements View.OnClickListener {

	/**
	 * Rows backing the adapter aa; it is changed only on the UI thread, by the handler, the click
	 * paths and onActivityResult.
	 */
	ArrayList<DirObj> objList;
	/**
	 * Absolute path of the folder being shown; each navigation path rewrites it before or while
	 * starting a new scan.
	 */
	String srcDir;
	Button back_btn, explore_btn;
	Button delall_btn;
	Button dropbox_btn, gdrive_btn,sdrive_btn, box_btn; 
	Button dropboxd_btn, gdrived_btn,sdrived_btn, boxd_btn; 
	ProgressBar pbarh;
	Drawable text_img, audio_img, image_img, html_img, pdf_img, folder_img,swf_img, zip_img,tar_img, xml_img, database_img, encrypt_img, xls_img, android_img;
	TextView dirTxt, spaceView;
	ListView dirListView;
	/**
	 * The adapter is built on objList, so clearing or appending to objList and then calling
	 * notifyDataSetChanged is how rows change.
	 */
	myArrayAdapter<DirObj> aa;
	Context context = null;
	/**
	 * Progress dialog shown by RefreshFileList for the current scan; onPostExecute and onDestroy
	 * dismiss it.
	 */
	ProgressDialog MyDialog = null;
	Boolean isGridView = Boolean.valueOf(false);
	/**
	 * True means tapping a directory opens it; false means every tap goes to the ObjectAction
	 * screen.
	 */
	Boolean exploreMode = true;
	private MenuInflater inflater;
	private ActionMode mode;
	
	/**
	 * One request code shared by every child screen started for a result, so onActivityResult
	 * tells them apart by their extras.
	 */
	private static final int RESULT_SETTINGS = 1;

	/**
	 * Looks up the list lazily by android.R.id.list, so it must first be called after
	 * setContentView has run.
	 */
	protected ListView getListView() {
		if (mListView == null) {
			mListView = (ListView) findViewById(android.R.id.list);
		}
		return mListView;
	}
	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	/**
	 * Hands back the adapter set here even if the list wrapped it in a HeaderViewListAdapter for
	 * headers or footers.
	 */
	protected ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		} else {
			return adapter;
		}
	}
	/**
	 * Forwards to the item listener installed in onCreate, so calling it before that listener
	 * exists fails.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		getListView().getOnItemClickListener().onItemClick(l, v, position, id);
	}

    private ListView mListView;
	
	/**
	 * Picks an icon by the end of the whole name, case-sensitively for the spellings listed, and
	 * the first matching group wins. For example, "song.mp3" gets audio_img, while "song.MP3" and
	 * "photo.Jpg" fall through to text_img.
	 */
	Drawable getIcon4file(String fileExtention) {
		Drawable image = null;

		if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG")
			|| fileExtention.endsWith("GIF")
			|| fileExtention.endsWith("gif")
			|| fileExtention.endsWith("PNG")
			|| fileExtention.endsWith("png")
			|| fileExtention.endsWith("BMP")
			|| fileExtention.endsWith("bmp"))
			image = image_img;
		else if (fileExtention.endsWith("3gp")
			|| fileExtention.endsWith("mp4")
			|| fileExtention.endsWith("m4a")
			|| fileExtention.endsWith("mp3")
			|| fileExtention.endsWith("mid")
			|| fileExtention.endsWith("xmf")
			|| fileExtention.endsWith("mxmf")
			|| fileExtention.endsWith("rtttl")
			|| fileExtention.endsWith("rtx")
			|| fileExtention.endsWith("ota")
			|| fileExtention.endsWith("imy")
			|| fileExtention.endsWith("ogg")
			|| fileExtention.endsWith("wav")
			|| fileExtention.endsWith("m4a"))
			image = audio_img;
		else if (fileExtention.endsWith("zip"))
			image = zip_img;
		else if (fileExtention.endsWith("rar"))
			image = zip_img;
		else if (fileExtention.endsWith(".apk"))
			image = android_img;
		else if (fileExtention.endsWith("htm")
			|| fileExtention.endsWith("html"))
			image = html_img;
		else if (fileExtention.endsWith("xml"))
			image = xml_img;
		else if (fileExtention.endsWith("pdf"))
			image = pdf_img;
		else if (fileExtention.endsWith("swf"))
			image = swf_img;
		else if (fileExtention.endsWith("sqlite")
			|| fileExtention.endsWith("SQLITE"))
			image = database_img;
		else if (fileExtention.endsWith(".tar"))
			image = tar_img;
		else if (fileExtention.endsWith(".enc"))
			image = encrypt_img;
		else if (fileExtention.endsWith("xls")
			|| fileExtention.endsWith("xll")
			|| fileExtention.endsWith("xlm")
			|| fileExtention.endsWith("xlw"))
			image = xls_img;
		else
			image = text_img;

		return image;
	}

	/**
	 * Loads the shared icon drawables used by getIcon4file and getView; onCreate runs it before
	 * the first scan, so rows drawn from that scan have their icons.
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
	
	/**
	 * Also sent when a scan yields no entries; the handler then only refreshes the list, and
	 * RefreshFileList.onPostExecute is what closes the dialog.
	 */
	static final int CLOSE_PBAR = 10; // used for hadling progressbar messages
	static final int TOAST_MSG = 2; // used for toast messages

	// Create Handler to handle messages from the thread that updates the file
	// size.
	Handler handler = new Handler() {
		// TOAST_MSG (from setting the ringtone) is shown; any other message but CLOSE_PBAR must
		// carry a DirObj in obj, since it is added to the list unchecked; every message ends with
		// a list refresh.
		public void handleMessage(Message msg) {

			// A Toast cannot be shown from a worker thread, so callers send TOAST_MSG here
			// instead.
			if (msg.what == TOAST_MSG) {
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
			} else if (msg.what != CLOSE_PBAR) {
				// Scan results arrive with what set to 1 and reach this branch, one row per
				// message.
				objList.add((DirObj) msg.obj);
			}
			aa.notifyDataSetChanged();
		} // handleMessage
	}; // Handler		
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The menu inflater is cached here for onCreateOptionsMenu.
		super.onCreate(savedInstanceState);
		inflater = getMenuInflater();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.app_name));
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFF663300));
		actionBar.show();		
		setContentView(R.layout.explorerlist);

		context = this;

		Intent intent = getIntent();
		// The launching intent must carry the directory path as the "ObjName" extra.
		srcDir = intent.getExtras().getString("ObjName"); 

		delall_btn = (Button) this.findViewById(R.id.multidel);
		
		dropbox_btn = (Button) this.findViewById(R.id.dropbox);
		dropbox_btn.setOnClickListener(this);
		
		dropboxd_btn = (Button) this.findViewById(R.id.dropboxdownload);
		dropboxd_btn.setOnClickListener(this);
		
		gdrive_btn = (Button) this.findViewById(R.id.gdrive);
		gdrive_btn.setOnClickListener(this);
		
		gdrived_btn = (Button) this.findViewById(R.id.gdrivedownload);
		gdrived_btn.setOnClickListener(this);
		
		sdrive_btn = (Button) this.findViewById(R.id.sdrive);
		sdrive_btn.setOnClickListener(this);
		
		sdrived_btn = (Button) this.findViewById(R.id.sdrivedownload);
		sdrived_btn.setOnClickListener(this);
		
		box_btn = (Button) this.findViewById(R.id.boxnet);
		box_btn.setOnClickListener(this);
		
		boxd_btn = (Button) this.findViewById(R.id.boxnetdownload);
		boxd_btn.setOnClickListener(this);
		
		// hide the drive buttons below SDK 8

        if (android.os.Build.VERSION.SDK_INT < 8){
			// These cloud buttons are removed from the layout, not just disabled, on API levels
			// below 8.
			gdrive_btn.setVisibility(View.GONE);
			gdrived_btn.setVisibility(View.GONE);
			sdrive_btn.setVisibility(View.GONE);
			sdrived_btn.setVisibility(View.GONE);
        }		
		
		explore_btn = (Button) this.findViewById(R.id.exploremode);		
		// The button shows the mode a click switches to, so with exploreMode starting true it
		// reads as the action-mode label.
		explore_btn.setText(getString(R.string.storagereport_actionmode));
		exploreMode = true;			
		
		back_btn = (Button) this.findViewById(R.id.back);
		back_btn.setOnClickListener(this);		
		
		dirTxt = (TextView) this.findViewById(R.id.txtDir);
		dirTxt.setText(srcDir);

		spaceView = (TextView) this.findViewById(R.id.explorer_space_stats);

		/* Retrieve a reference to the ProgressBar. */
		pbarh = (ProgressBar) this.findViewById(R.id.explorer_progressbar_Horizontal);

		delall_btn.setOnClickListener(this);
		explore_btn.setOnClickListener(this);		
		showAd();

		File fileobj = new File(srcDir);

		// A missing or non-directory path ends the screen with RESULT_CANCELED before objList and
		// the adapter are created.
		if (!fileobj.exists()) {
			Toast.makeText(getApplicationContext(),	"Error: Directory "+srcDir+" no longer exist!!", Toast.LENGTH_LONG)	.show();
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		} else if (!fileobj.isDirectory()) {
			Toast.makeText(getApplicationContext(),	"Error: "+srcDir+" is not a directory!!",Toast.LENGTH_LONG).show();
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		} else {
			objList = new ArrayList<DirObj>();
			
			// Should be updated by refresh
			if(!srcDir.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				DirObj dobj = new DirObj("..", 0, true);
				objList.add(dobj);
			}
			
			aa = new myArrayAdapter<DirObj>(this, R.layout.diritem, objList);
			setListAdapter(aa);

			loadIcons();	
			
			// Taps go through myonListItemClick, which needs both the position and the adapter's
			// item.
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					myonListItemClick(position, id);
				}
			});			
			
			RefreshFileList fr = new RefreshFileList();
			// The first listing is scanned off the UI thread; rows appear as the handler receives
			// them.
			fr.execute(new String[] { srcDir });
		}
	} // onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflater.inflate(R.menu.explorer_menu, menu);
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// setResults always returns true, so every menu item counts as handled.
		if(setResults(id)) {
		}
		return true;
	}

	/**
	 * Maps a menu item id to a screen or action. The ringtone and preferences entries use
	 * startActivityForResult with RESULT_SETTINGS, so their answers come back through
	 * onActivityResult, which also relists srcDir; the other entries start screens without waiting
	 * for a result.
	 */
	private boolean setResults(int id) {
		switch (id) {
			case R.id.image: {
				Intent sdintent = new Intent(this,	FileReportByFilter.class);
				sdintent.putExtra("FileType","IMAGES");
				startActivity(sdintent);
			} break;
			
			case R.id.dir: {
				startActivity( new Intent(this, DirectoryReport.class));
			} break;

			case R.id.file_r: {
				startActivity(new Intent(this, FileReport.class));
			} break;

			// Asks for confirmation first; the cache request itself runs only on "yes".
			case R.id.cacheclear: { cacheClear();
			} break;

			case R.id.defaultapps: {
				startActivity(new Intent(this, DefaultPackages.class));
			} break;				
	
			case R.id.apps: {
				startActivity(new Intent(this, InstalledPackages.class));
			} break;				
	
			case R.id.create_folder: {
				createFolder();
			} break;				
	
			case R.id.media: {
				Intent sdintent = new Intent(this,	FileReportByFilter.class);
				sdintent.putExtra("FileType","MEDIA");
				startActivity(sdintent);
			} break;
	
			case R.id.jukebox: {
				startActivity(new Intent(this, JukeBoxUI.class));
			} break;
	
			case R.id.file_rt: {
				startActivity(new Intent(this, FileReportLastModified.class));
			} break;
	
			case R.id.prefs: {
				Intent myIntent = new Intent(this, MyPreferenceActivity.class);
				startActivityForResult(myIntent, RESULT_SETTINGS);
			} break;
	
			case R.id.vault: {
				startActivity(new Intent(this, mainScreen.class));
			} break;

			case R.id.rigntone: {
				Intent sdintent = new Intent(this,	FileReportByFilter.class);
				sdintent.putExtra("FileType","MEDIA");
				sdintent.putExtra("FORRINGTONE","YES");
				startActivityForResult(sdintent, RESULT_SETTINGS);
			} break;
			
			case R.id.ftp: {
				Intent myIntent = new Intent(this, FTPManager.class);
				startActivity(myIntent);
			} break;
			
			case R.id.network: {
                //only applicable to Android SDK 8 and higher
                if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 8){
				Intent sdintent = new Intent(this, netstats.class);
				startActivity(sdintent);
                }
			} break;
	
			case R.id.search: {
				startActivity( new Intent(this, Search.class));
			} break;
	
			case R.id.bookmark: {
				Intent sdintent = new Intent(this, BookmarkFolders.class);
				startActivity(sdintent);
			} break;
	
			case R.id.help: {
				Intent sdintent = new Intent(this, StorageHelp.class);
				sdintent.putExtra("RID",R.raw.sdcardapp_help_txt);
				startActivity(sdintent);
			} break;

			case R.id.adfree: {
				 // Both store entries catch a failing startActivity, which happens when no app
				 // handles the URI, and report it in a Toast instead.
				 Uri marketURI = Uri.parse("market://details?id=com.talnevan.net.android.storagereportpro");
				 Intent marketIntent = new Intent(Intent.ACTION_VIEW,    marketURI);
				 try {
					startActivity(marketIntent);
				 } catch(Exception e) {
					Toast.makeText(getApplicationContext(), "Cannot start Android Market Application!! Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
				 }
				} break;



			case R.id.handymanapp: {
				 Uri marketURI2 = Uri.parse("market://details?id=com.talnevan.net.android.TimberAndLumberCalc");
				 Intent marketIntent2 = new Intent(Intent.ACTION_VIEW,    marketURI2);
				 try {
					startActivity(marketIntent2);
				 } catch(Exception e) {
					Toast.makeText(getApplicationContext(), "Cannot start Google play Application!! Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
				 }
				
			} break;

			case R.id.disclaimer: {
				Intent sdintent = new Intent(this, StorageHelp.class);
				sdintent.putExtra("RID",R.raw.disclaimer_sdcard);
				startActivity(sdintent);
			} break;				

		}

		return true;
	} 
	
	
    		
	//Folder Creation
	public void createFolder() {
		// Asks for a folder name and creates that folder inside srcDir.
		AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
		localAlert.setTitle("Create new Folder ");
		localAlert.setMessage("Folder Name(Example: pictures):");
		final EditText folderView = new EditText(this);
		localAlert.setView(folderView);
		localAlert.setCancelable(true).setPositiveButton("Create", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
                     String newFolderName = folderView.getText().toString();
                     File fileobj = new File(srcDir);
                     if(newFolderName != null) {
                    	// getParent is null only when srcDir is the file-system root; the name is
                    	// then used without srcDir in front.
                    	String parentdir = fileobj.getParent();
                    	
                    	if(parentdir != null) 
                    		newFolderName = srcDir + File.separator + newFolderName;
                    	
                    	File rfile = new File(newFolderName);
                    	try {
	                       	// mkdir creates one level only and returns false if the folder already
	                       	// exists or the parent is missing, which leads to the failure Toast.
	                       	if(rfile.mkdir()) {
	                      		   DirObj dobj = new DirObj(rfile.getName(), 0, true);	                      		   
		                      	   // The new row is inserted at the head of the list without a
		                      	   // rescan, so it shows at once.
		                      	   objList.add(0, dobj);								
	                         	   aa.notifyDataSetChanged();	                         	   
								   Toast.makeText(getApplicationContext(), "Created new folder "+newFolderName, Toast.LENGTH_LONG).show();
	                          } else
		                    	   	Toast.makeText(getApplicationContext(), "Failed to create folder "+newFolderName, Toast.LENGTH_LONG).show();
                       	} catch (Exception e) {
	                    	Toast.makeText(getApplicationContext(), "Failed to create folder "+newFolderName + " Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
                    	}
                     }
			     }
		});
		localAlert.setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {     // Do nothing!!
         }}).create();
		localAlert.show();			
		
	}	

	
	/**
	 * Handles a row tap. A ".." row moves up a folder, and at the file-system root it finishes
	 * with RESULT_CANCELED. In explore mode a directory row reloads the list for that folder. Any
	 * other tap, including every tap in action mode, opens ObjectAction for the entry's full path.
	 */
	public void myonListItemClick(int position, long id) {
		DirObj dirobj= aa.getItem(position);
		String dirname= dirobj.name;
		// Directory rows already end with a separator, so the joined path has a trailing
		// separator; the File built from it gives the clean absolute path used as the new srcDir.
		dirname = srcDir + File.separator + dirname;

		if(dirobj.name.equalsIgnoreCase("..")) {
			File tmpFile = new File(srcDir);
			
			String mCWdir = tmpFile.getParent();

			if(mCWdir == null) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else {						
				// Both objList and the adapter are cleared so the old rows are gone before the new
				// scan posts its rows.
				objList.clear();	
				aa.clear();
				
				if(!mCWdir.equalsIgnoreCase(Environment
						.getExternalStorageDirectory()
						.getAbsolutePath())) {
					DirObj dobj = new DirObj("..", 0,
							true);
					objList.add(dobj);				
				}
	
				aa.notifyDataSetChanged();				
				
				// srcDir changes before the scan starts, so later taps join names onto the new
				// folder.
				srcDir = mCWdir;
				RefreshFileList fr = new RefreshFileList();
				fr.execute(new String[] { srcDir });
			}
		} else {
			
			if(exploreMode) {
				File tmpfile = new File(dirname);
				if(tmpfile.isDirectory()) {
					String dir2explore = tmpfile.getAbsolutePath();
					srcDir = dir2explore;  //set current dir
					objList.clear();	
					aa.clear();
					if(!dir2explore.equalsIgnoreCase(Environment
							.getExternalStorageDirectory()
							.getAbsolutePath())) {
						DirObj dobj = new DirObj("..", 0,
								true);
						objList.add(dobj);
					}
		
					aa.notifyDataSetChanged();				
					RefreshFileList fr = new RefreshFileList();
					fr.execute(new String[] { dir2explore });
					// The early return keeps a directory tap in explore mode from also opening the
					// action screen.
					return;
				}
			}
			
			Intent confirm_activity = new Intent(this,
					ObjectAction.class);
			confirm_activity.putExtra("ObjName", dirname);
			// The position goes along with the path, so the action screen knows which row was
			// chosen.
			confirm_activity.putExtra("POSITION", position);
			startActivityForResult(confirm_activity, RESULT_SETTINGS);
		}
	} 
	


	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Defaults to the current folder, so any result without an "EXPLORE" request relists
		// srcDir, including cancelled ones and those without data.
		String dir2explore = srcDir;

		super.onActivityResult(reqCode, resultCode, data);

		// Several child screens share request code RESULT_SETTINGS, so the extras decide what to
		// do; the cloud downloads answer RESULT_OK without data, and the ringtone pick answers
		// MEDIAFILE without "EXPLORE", which is set as FileExplorerRoot does.
		if (resultCode == Activity.RESULT_OK && reqCode == RESULT_SETTINGS && data != null) {
			FileExplorerRoot.askRingTone(this, data.getStringExtra("MEDIAFILE"), handler);
			String explorestr = data.getStringExtra("EXPLORE");
			// The viewer flags are checked only when "EXPLORE" is not "true", and in this order:
			// image, media, web.
			Boolean webViewer = data.getBooleanExtra("WEB_VIEWER",false);
			Boolean imageViewer = data.getBooleanExtra("IMAGE_VIEWER",false);
			Boolean mediaViewer = data.getBooleanExtra("MEDIA_VIEWER",false);
			
			if ("true".equalsIgnoreCase(explorestr)) {
				dir2explore = data.getStringExtra("DIR2EXPLORE");
	
				if (dir2explore != null) {
	
					// For "..", srcDir moves to the parent, which is listed below.
					if(dir2explore.equalsIgnoreCase("..")) {
						File tmpFile = new File(srcDir);
						dir2explore = tmpFile.getParent();
						if(dir2explore == null) {
							setResult(Activity.RESULT_CANCELED);
							finish();
							return;
						}		
						// Both branches move srcDir to the chosen folder before the checks below
						// run.
						srcDir = dir2explore;
					} else
						srcDir = dir2explore;
	
					File tmpdir = new File(dir2explore);
					// A folder that is gone or is a file ends the method with a Toast and skips
					// the relisting below.
					if (!tmpdir.exists()) {
						Toast.makeText(
								getApplicationContext(),
								"Error: Directory " + dir2explore
										+ " no longer exist!!",
								Toast.LENGTH_LONG).show();
						return;
					} 
					
					if (!tmpdir.isDirectory()) {
						Toast.makeText(
								getApplicationContext(),
								"Error: " + dir2explore
										+ " is not a directory!!",
								Toast.LENGTH_LONG).show();
						return;
					}
				}
			} else if (imageViewer) {
				String file2view = data.getStringExtra("ViewerObj");

				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				File file = new File(file2view);

				// The MIME type comes from the file name, so the system chooses a viewer app; if
				// none is found, the catch shows a Toast.
				myIntent.setDataAndType(Uri.fromFile(file), DirObj.getMimeType(file.getName()));
			
				try {
					startActivity(myIntent);
				} catch (Exception e2) {
					Toast.makeText(this, "Cannot find app to view " + file2view,
										Toast.LENGTH_LONG).show();
				}
				
			} else if (mediaViewer) {
				String file2view = data.getStringExtra("ViewerObj");

				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				File file = new File(file2view);

				myIntent.setDataAndType(Uri.fromFile(file), DirObj.getMimeType(file.getName()));
			
				try {
					startActivity(myIntent);
				} catch (Exception e3) {
					Toast.makeText(this, "Cannot find app to view " + file2view,
										Toast.LENGTH_LONG).show();
				}
				
			} else if (webViewer) {
				String file2view = data.getStringExtra("ViewerObj");
				// HTML-like files open in this app's own web viewer, not in an outside app.
				Intent myIntent = new Intent(this, StorageWebKit.class);
				myIntent.putExtra("ObjName", file2view);
				startActivity(myIntent);
			}
		} 
		
		// Reached after every result that did not return early; the list is rebuilt for
		// dir2explore.
		objList.clear();
		aa.clear();

		if(!dir2explore.equalsIgnoreCase(Environment
				.getExternalStorageDirectory()
				.getAbsolutePath())) {
			DirObj dobj = new DirObj("..", 0,
					true);
			objList.add(dobj);
		}
		aa.notifyDataSetChanged();

		RefreshFileList fr = new RefreshFileList();
		fr.execute(new String[] { dir2explore });
	}

	@Override
	protected void onStart() {
		super.onStart();
	
		// Reads the state of the external storage and, when it is writable, shows its size and
		// usage in the bar and text.
		String state = Environment.getExternalStorageState();
		File sdpath = Environment.getExternalStorageDirectory();

		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		if (!mExternalStorageAvailable) {
			Toast.makeText(getApplicationContext(),	"WARNING: External storage media not mounted!!",			Toast.LENGTH_LONG).show();
		} else if(!mExternalStorageWriteable) {
			Toast.makeText(getApplicationContext(),	"WARNING: External storage media is not mounted in writable mode!!",	Toast.LENGTH_LONG).show();
		} else {

			StatFs stat = new StatFs(sdpath.getAbsolutePath());

			// Casting the block count to double before the multiply keeps large volumes from
			// overflowing int arithmetic.
			double totalSize = (double) stat.getBlockCount() * stat.getBlockSize();
			double freeSpace = (double) stat.getAvailableBlocks() * stat.getBlockSize();

			double GB = 1024 * 1024 * 1024;

			totalSize = totalSize / GB;
			freeSpace = freeSpace / GB;

			// Sizes are cut down, not rounded, to two decimals, so 14.736 GB shows as 14.73.
			totalSize = Math.floor(100d * totalSize) / 100;
			freeSpace = Math.floor(100d * freeSpace) / 100;

			double usedSize = totalSize - freeSpace;			
			// For example, total 14.73 and free 3.2 give used 11.53 and 78 percent. A zero total
			// gives NaN, which the int cast turns into 0.
			int used_percent = (int) ((usedSize / totalSize) * 100.0); 				
			pbarh.setProgress(used_percent);
			
			String totalSize_str = Double.toString(totalSize) + "GB";
			String freeSpace_str = Double.toString(freeSpace) + "GB";
			String my_space_str = "SD CARD Storage: Total =" + totalSize_str	+ " Free =" + freeSpace_str;
			spaceView.setText(my_space_str);
		}
	}

	/**
	 * Builds rows from the resource layout, placed inside a LinearLayout wrapper, and fills them
	 * from DirObj entries.
	 */
	private class myArrayAdapter<E> extends ArrayAdapter<E> {
		int resource;

		public myArrayAdapter(Context context, int _resource,	ArrayList<E> items) {
			super(context, _resource, items);
			resource = _resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout newView;

			// Recycled rows are reused as they are; only new rows inflate the layout.
			if (convertView == null) {
				newView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(resource, newView, true);
			} else {
				newView = (LinearLayout) convertView;
			}

			TextView dirnameView = (TextView) newView.findViewById(R.id.dirname);
			TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize);
        
			//Reset the icon so that it won't get populated when vertical scrolling
			dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
			dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

			DirObj dirobj = (DirObj) getItem(position);
			dirnameView.setText(dirobj.name);

			if (!dirobj.isDir) {

				Drawable icon = null;

				// A thumbnail decoded during the scan takes precedence over the icon for the file
				// type.
				if(dirobj.icon != null)
					icon = dirobj.icon;
				else
					icon = getIcon4file(dirobj.name);

				if(icon != null)
					dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

				// The value is the byte count from File.length, despite the variable's name.
				double sizeinKB = dirobj.size;

				String size_str;
				
				size_str = fixFileSize( sizeinKB);

				dirsizeView.setText(size_str);
			} else {
				
				// ".." rows show a parent label, and other directories show the folder icon, or a
				// "<DIR>" label if that icon is null.
				if(dirobj.name.equalsIgnoreCase("..")) {
					dirsizeView.setText("<PARENT DIR>");					
				} else if(folder_img != null) {
					dirsizeView.setText(""); 
					dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img, null, null, null);
				} else 
					dirsizeView.setText("<DIR>");
			}			
			
			//Set font size
			dirnameView.setTextSize(MyConstants.fontSize);
			dirnameView.setTextColor(MyConstants.fontColor);
			dirnameView.setTypeface(MyConstants.fontFamily);

			dirsizeView.setTextSize(MyConstants.fontSize);
			dirsizeView.setTextColor(MyConstants.fontColor);
			dirsizeView.setTypeface(MyConstants.fontFamily);			

			return newView;
		}

	    /**
	     * Picks the largest unit the byte count reaches with binary steps. For example, 1536
	     * becomes 1.5KB and 2,500,000 becomes 2.38MB; counts below 1024 keep the B suffix.
	     */
	    String fixFileSize( double sizeinKB) {
	    	String sizestr;
	    	
	        if(sizeinKB >= 1073741824) 
	        	sizestr = String.valueOf(roundTwoDecimals(sizeinKB/1073741824)) + "GB"; 
	        else if(sizeinKB >= 1048576)
	        	sizestr = String.valueOf(roundTwoDecimals(sizeinKB/1048576)) + "MB";
	        else if(sizeinKB >= 1024)
	        	sizestr = String.valueOf(roundTwoDecimals(sizeinKB/1024)) + "KB";
	        else
	        	sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "B";
	        
	        return sizestr;
	    }
	    
	    /**
	     * Formats with at most two decimals and parses the result back. The '.' separator is
	     * forced so that Double.valueOf can read the text under any locale. If parsing fails, the
	     * value comes back unrounded.
	     */
	    double roundTwoDecimals(double d) {   
	    	DecimalFormatSymbols symbols = new DecimalFormatSymbols();   
	    	symbols.setDecimalSeparator('.'); 	    	
	    	DecimalFormat twoDForm = new DecimalFormat("#.##", symbols);   
	    	   
	    	try {
		    	d =  Double.valueOf(twoDForm.format(d));   
		    	} catch (Exception e) {
		    	  // nothing to do
		    	}
	       
	    	return d;
	    }     				
	} // myArrayAdapter

	
	public void onClick(View v) {
		String dir2explore = srcDir;
		
		// Back at the external storage root leaves the screen. Otherwise it moves to the parent
		// folder, but finishes instead if there is no parent or the parent is missing or not
		// writable.
		if (v == back_btn) {
			if(srcDir.equalsIgnoreCase(Environment
					.getExternalStorageDirectory()
					.getAbsolutePath())) {
				setResult(Activity.RESULT_CANCELED);
				this.finish();
				return;
			} else {
				File tmpFile = new File(srcDir);
				dir2explore = tmpFile.getParent();
				if(dir2explore == null) {
					setResult(Activity.RESULT_CANCELED);
					this.finish();
					return;
				}				

				File rootf = new File(dir2explore);

				if(!rootf.exists() || !rootf.canWrite()) {
					setResult(Activity.RESULT_CANCELED);
					this.finish();
					return;
				}
			
				objList.clear();
				aa.clear();

				if(!dir2explore.equalsIgnoreCase(Environment
						.getExternalStorageDirectory()
						.getAbsolutePath())) {	
					DirObj dobj = new DirObj("..", 0,
							true);
					objList.add(dobj);
				}
				
				aa.notifyDataSetChanged();
				// Here srcDir changes after the list is cleared but before the scan starts.
				srcDir = dir2explore;
			
				RefreshFileList fr = new RefreshFileList();
				fr.execute(new String[] { srcDir });
			}			
		} else if (v == delall_btn) {
			// The multi-delete screen works on the current folder, and its result relists srcDir.
			Intent sdintent = new Intent(this, FileExplorerMultiDel.class);
			sdintent.putExtra("ObjName", srcDir);
			startActivityForResult(sdintent, RESULT_SETTINGS);	
		} else if(v == dropbox_btn) {

			// Both of these buttons open only the offer for the paid app.
			AppRater.getPaidApp(this);

		} else if(v == dropboxd_btn) {

			AppRater.getPaidApp(this);

		} else if(v == gdrive_btn) {

			// Each cloud upload or download screen gets srcDir as "ObjName"; the shared request
			// code makes onActivityResult relist the folder when it returns.
			Intent myIntent = new Intent(this, FileExplorerMultiGDrive.class);
			myIntent.putExtra("ObjName", srcDir);
			startActivityForResult(myIntent,RESULT_SETTINGS);

		} else if(v == gdrived_btn) {

			Intent myIntent = new Intent(this, FileReportGDriveDownload.class);
			myIntent.putExtra("ObjName", srcDir);
			startActivityForResult(myIntent,RESULT_SETTINGS);	        	

		} else if(v == sdrive_btn) {

			Intent myIntent = new Intent(this, FileExplorerMultiSDrive.class);
			myIntent.putExtra("ObjName", srcDir);
			startActivityForResult(myIntent,RESULT_SETTINGS);		    		

		} else if(v == sdrived_btn) {

			Intent myIntent = new Intent(this, FileReportSDriveDownload.class);
			myIntent.putExtra("ObjName", srcDir);
			startActivityForResult(myIntent,RESULT_SETTINGS);	        	

		} else if(v == box_btn) {
		      	Intent myIntent = new Intent(this, FileExplorerMultiBox.class);
		      	myIntent.putExtra("ObjName", srcDir);
		      	startActivityForResult(myIntent,	RESULT_SETTINGS);	        			

		} else if(v == boxd_btn) {
		      	Intent myIntent = new Intent(this, FileReportBoxDownload.class);
		      	myIntent.putExtra("ObjName", srcDir);
		      	startActivityForResult(myIntent,	RESULT_SETTINGS);	        			

		} else if(v == explore_btn) {
			Button btn = (Button)v;
			
			// The mode is read from the button's label, not from exploreMode, so the label and the
			// flag must change together.
			if(!btn.getText().equals(getString(R.string.storagereport_actionmode))) {
				exploreMode =  true;
				btn.setText(getString(R.string.storagereport_actionmode));
				Toast.makeText(getApplicationContext(),	"Explore Mode Set!",			Toast.LENGTH_LONG).show();
			} else {
				exploreMode =  false;
				btn.setText(getString(R.string.storagereport_exploremode));
				Toast.makeText(getApplicationContext(),	"Action Mode Set!",			Toast.LENGTH_LONG).show();
			}
		}
		
	}	
	/**
	 * Runs one folder scan: the dialog opens on the UI thread, exploreFiles runs in the
	 * background, and onPostExecute closes the dialog and shows the scanned path.
	 */
	private class RefreshFileList extends AsyncTask<String, Integer, String> {

		// Do the long-running work in here
		protected String doInBackground(String... dirstr) {
			// Rows reach the list through handler messages sent by exploreFiles, not through this
			// return value, which carries only the path.
			exploreFiles(dirstr[0]);
			return dirstr[0];
		}

		@Override
		protected void onPreExecute() {
		getListView().refreshDrawableState();			// Show a progressbar to user
			MyDialog = ProgressDialog.show(context, "File Report",
					"Generating report. Please wait ... ", true);

		}

		// This is called when doInBackground() is finished
		@Override
		protected void onPostExecute(String result) {
			// Stop showing the progressbar
			if (MyDialog != null)
				try {
					MyDialog.dismiss();
				} catch (Exception e2) {
				}

			// The path label shows the folder that was scanned, which is the argument given to
			// execute.
			dirTxt.setText(result);
			
			getListView().refreshDrawableState();
		}

	} // RefreshFileList



	/**
	 * Builds entries into a local list and hands them to the UI thread one message at a time, so
	 * objList is never touched from the background thread. The parameter hides the srcDir field.
	 */
	public void exploreFiles(String srcDir) {
		ArrayList<DirObj> thObjList = new ArrayList<DirObj>();
		Boolean msgsent = false;
		try {
			try {
				File thSrcFile;

				thSrcFile = new File(srcDir);
				getExplorerDirSize(thSrcFile, thObjList);

				try {
					// directories first
					Collections.sort(thObjList, new Comparator() {
						public int compare(Object o1, Object o2) {
							if (((DirObj) o1).isDir && ((DirObj) o2).isDir)
								return 0;
							else if (((DirObj) o1).isDir
									&& !((DirObj) o2).isDir)
								return -1;
							else if (!((DirObj) o1).isDir
									&& ((DirObj) o2).isDir)
								return 1;
							else
								return 0;
						}
					});
				} catch (Exception e) {
				}
				msgsent = false;
				for (DirObj tmpobj : thObjList) {
					// Sent with what set to 1, so the handler appends tmpobj as a row.
					Message msg = handler.obtainMessage(1, tmpobj);
					handler.sendMessage(msg);
					msgsent= true;
				}
				
				// set flag to tell progressbar to dismiss itself.
				
				if(!msgsent) {
					Message msg = handler.obtainMessage(CLOSE_PBAR);
					handler.sendMessage(msg);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		} finally {
		}
	} // exploreFiles

	/**
	 * Adds one DirObj per direct child; it does not descend into subfolders. An unreadable folder
	 * makes listFiles return null, which leaves the list empty.
	 */
	void getExplorerDirSize(File dir, ArrayList<DirObj> thObjList) {
		long size;
		if (dir.isDirectory()) {
			File[] subFiles = dir.listFiles();
			if (subFiles != null) {
				for (File file : subFiles) {
					if (file.isFile()) {
						// File size in bytes
						size = file.length();
						DirObj dobj = new DirObj(file.getName(), size, false);
						
						// Only jpg, png and bmp names get a decoded thumbnail; other images, such
						// as gif, keep the icon for their type.
						if(isImageFile(file.getName())) {
							Bitmap bm = decodeFile(file);

							if(bm != null) {
								Drawable icon = new BitmapDrawable(bm);
								dobj.icon = icon;
							}							
						}

						thObjList.add(dobj);
					} else {
						// It is a Directory.
						size = file.length();
						// Directory names get a trailing separator, which getView shows and which
						// the tap handler relies on when joining paths.
						DirObj dobj = new DirObj(file.getName()
								+ File.separator, size, true);
						thObjList.add(dobj);
					}

				}
			}
		}
	}
	
    /**
     * Decodes a small thumbnail in two passes: the first reads only the dimensions, and the second
     * decodes with a power-of-two sample size. For example, a 1000x800 image gives
     * log(48/1000)/log(0.5) of about 4.38, which rounds to 4, so the scale is 16 and the result is
     * about 62x50. An IOException returns null.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;
         // Decode image size
         
        int IMAGE_MAX_SIZE=48;  
        try {
        	if(!f.exists()) return b;
        	
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            
            FileInputStream fis = new FileInputStream(f);
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are loaded, which is why the file is opened again below.
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }            

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {
        }
        
        return b;

    }			
    boolean isImageFile(String fileExtention) {
		if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG")
			|| fileExtention.endsWith("PNG")
			|| fileExtention.endsWith("png")
			|| fileExtention.endsWith("BMP")
			|| fileExtention.endsWith("bmp"))
			return true; 
		
		return false;
	}    

	@Override
	  protected void onDestroy() {
	        super.onDestroy();
	        // A progress dialog still showing when the activity is destroyed is dismissed here, so
	        // it is not left attached to a dead window.
	        if (MyDialog != null) {
				try {
					MyDialog.dismiss();
				} catch (Exception e) {
				}
	        }
	    }	
				
	/**
	 * Asks for confirmation, then looks up "freeStorageAndNotify" by reflection among the methods
	 * declared on the PackageManager's class and invokes the first match.
	 */
	public void cacheClear() {

		AlertDialog.Builder buildr = new AlertDialog.Builder(this);
		buildr.setMessage("Are you sure you want to clear cache ?")
				.setCancelable(true)
				.setPositiveButton(getString(R.string.layout_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int id) {
								
								PackageManager pm = getPackageManager();
								Method[] methods = pm.getClass().getDeclaredMethods();
								for (Method m : methods) {
									if (m.getName().equals("freeStorageAndNotify")) {
										// Long.MAX_VALUE asks the system to free as much cache as
										// it can.
										long desiredFreeStorage = Long.MAX_VALUE; 
										try {
											// The last argument is the callback; passing null
											// means no completion notice comes back. From Android 6
											// on a volume id (null for the internal one) comes first.
											m.invoke(pm, m.getParameterTypes().length == 3 ? new Object[] { null, desiredFreeStorage, null } : new Object[] { desiredFreeStorage, null });
										} catch (Exception e) {
											Toast.makeText(getApplicationContext(), "Failed to clean cache!! Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
										}
										break;
									}
								}
								
								// This Toast appears even when no matching method was found or the
								// call failed.
								Toast.makeText(getApplicationContext(), "Task submitted!!", Toast.LENGTH_LONG).show();
							}
						})
				.setNegativeButton(getString(R.string.layout_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int id) {
							}
						}).show();					
	}			
}
