/*
 * Signs in to the Live service and lists the files kept in one app folder, which it finds or
 * creates under the drive root, plus three fixed drive folders, in a multiple-choice list with
 * type icons and sizes. On confirmation it hands the checked entries to a SkyDriveDownload task.
 * Sign-in calls back onAuthComplete, which starts RefreshFileList; that background task posts each
 * found file to the handler, which appends it to the adapter's list on the main thread. The
 * download task is kept across configuration changes by detaching it in
 * onRetainNonConfigurationInstance and reattaching it in onCreate. Local size and delete helpers
 * report back through the same handler and share the one progress dialog field.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for both buttons and as the listener for the sign-in result.
 */
public class FileReportSDriveDownload extends BaseListActivity implements View.OnClickListener, LiveAuthListener {

	/**
	 * Message codes read by the handler: CLOSE_ACTIVITY finishes with RESULT_OK,
	 * CLOSE_ACTIVITY4DELETE finishes with RESULT_CANCELED.
	 */
	static final int CLOSE_ACTIVITY = 1;
	static final int CLOSE_ACTIVITY4DELETE = 3;
	/**
	 * FILE_ELEM carries one DirObj to append to the list, and TOAST_MSG carries text to show in a
	 * toast.
	 */
	static final int FILE_ELEM = 4;
	static final int CLOSE_PBAR = 20;
	static final int TOAST_MSG = 30;
	String srcDir;
	Activity mActivity = null;
	/**
	 * Id of the app folder. It is static, so once createFolder sets it, later instances in the
	 * same process reuse it; null means it has not been found yet.
	 */
	static String mRootDirId = null;
	
	private static final String TAG = "SD Card Storage Optimizer Pro";

	private static final String PREF_ACCOUNT_NAME = "accountName";

	/**
	 * Null until loadIcons runs; getIcon4file and the adapter hand these out.
	 */
	Drawable android_img=null,folder_img=null,audio_img=null,image_img=null,
		html_img=null,pdf_img=null,swf_img=null,zip_img=null,tar_img=null,xml_img=null,
		text_img=null,database_img=null,encrypt_img=null, xls_img=null;

	@SuppressWarnings("rawtypes")
	myArrayAdapter<DirObj> aa;
	ArrayList<DirObj> fileList;
	
	ListView listView;
	Context context;
	Button login_btn;
	Button download_btn;
	
	private LiveConnectClient client = null;

	private static Uri fileUri;
	private SkyDriveDownload task = null;
	
  private final String PHOTO_DIR;

  public FileReportSDriveDownload(){
  	PHOTO_DIR ="/";
  }
  /**
   * Picks an icon by testing the end of the name, case-sensitively and in this order, with the
   * first match winning. For example "song.MP3" matches no audio test, because those check
   * lowercase only, and falls through to text_img. "archive.gz" also gets text_img.
   */
  Drawable getIcon4file(String fileExtention){
  	Drawable image;

  	if( (fileExtention.endsWith("jpg")) || (fileExtention.endsWith("JPG")) ||
						(fileExtention.endsWith("GIF")) || (fileExtention.endsWith("gif")) ||
						(fileExtention.endsWith("PNG")) || (fileExtention.endsWith("png")) ||
						(fileExtention.endsWith("BMP")) || (fileExtention.endsWith("bmp")) ){
  		image = image_img;
  	}
  	else if( (fileExtention.endsWith("3gp")) || (fileExtention.endsWith("mp4")) || (fileExtention.endsWith("m4a")) ||
						(fileExtention.endsWith("mp3")) || (fileExtention.endsWith("mid")) || (fileExtention.endsWith("xmf")) ||
						(fileExtention.endsWith("mxmf")) || (fileExtention.endsWith("rtttl")) || (fileExtention.endsWith("rtx")) ||
						(fileExtention.endsWith("ota")) || (fileExtention.endsWith("imy")) || (fileExtention.endsWith("ogg")) ||
						(fileExtention.endsWith("wav")) || (fileExtention.endsWith("m4a"))
		){
  		image = audio_img;
  	}
		else if(fileExtention.endsWith("zip")){
			image = zip_img;
		}
		else if(fileExtention.endsWith("rar")){
			image = zip_img;
		}
  	else if( (fileExtention.endsWith("htm")) || (fileExtention.endsWith("html")) ){
  		image = html_img;
  	}
  	else if(fileExtention.endsWith("xml")){
  		image = xml_img;
  	}
  	else if(fileExtention.endsWith("pdf")){
  		image = pdf_img;
  	}
  	else if( (fileExtention.endsWith("swf")) ){
  		image = swf_img;
  	}
  	else if( (fileExtention.endsWith("sqlite")) || (fileExtention.endsWith("SQLITE")) ){
  		image = database_img;
  	}
		else if( (fileExtention.endsWith(".tar")) ){
  		image = tar_img;
  	}
		else if( (fileExtention.endsWith(".enc"))){
  		image = encrypt_img;
  	}
  	else if( fileExtention.endsWith("xls") || fileExtention.endsWith("xll")
				|| fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw")
				){
  		image = xls_img;
  	}
  	else{
  		image = text_img;
  	}
  	return image;
  }
  /**
   * Loads every type icon once. The list stays empty until RefreshFileList posts entries, so the
   * icons are loaded before getView needs them.
   */
  public void loadIcons(){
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
	
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multidropboxdownload);

	    context = this;
	    mActivity = this;
	    // Requires an ObjName extra; it is kept and later passed, with the activity, to the
	    // download task.
	    srcDir =  getIntent().getExtras().getString("ObjName");
		// The auth client is shared and created only once per process.
		if(MyConstants.sky_auth == null) {
			MyConstants.sky_auth = new LiveAuthClient(this, "YOUR_LIVE_CLIENT_ID");
		}
	    listView = (ListView)findViewById(android.R.id.list);
	    login_btn = (Button)findViewById(R.id.login);
	    login_btn.setOnClickListener(this);
	    download_btn = (Button)findViewById(R.id.download);
	    download_btn.setOnClickListener(this);
	    login_btn.setText("Change Account");
	    login_btn.setVisibility(View.GONE);
	    showAd();
		fileList = new ArrayList<DirObj>();
		// The adapter is backed by fileList, so the handler's appends show after
		// notifyDataSetChanged.
		aa = new myArrayAdapter<DirObj>(this,R.layout.multidel_item,fileList);
		setListAdapter(aa);
		listView = getListView();
	    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    listView.setItemsCanFocus(false);
		// A task retained from before a configuration change is reattached to this new instance.
		task = (SkyDriveDownload) getLastNonConfigurationInstance();
		if (task != null) {
			task.attach(this);
		}
	    loadIcons();
		// request the sign-in, basic profile and SkyDrive read/write scopes
		Iterable<String> scopes = Arrays.asList("wl.signin", "wl.basic", "wl.skydrive", "wl.skydrive_update");
		// Sign-in runs last, and its result arrives in onAuthComplete or onAuthError.
		MyConstants.sky_auth.login(this, scopes, this);
	 }

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
        // Only a connected session builds the client and starts the listing; in every other case
        // client is left null.
        if (status == LiveStatus.CONNECTED) {
            showToast("Signed in.");
            client = new LiveConnectClient(session);
		    new RefreshFileList().execute();
        } else {
            showToast("Not signed in.");
            client = null;
        }
    }

    @Override
    public void onAuthError(LiveAuthException exception, Object userState) {
        showToast("Error signing in: " + exception.getMessage());
        client = null;
    }
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	}
	
	/**
	 * Posts to the UI thread, so the background code in RefreshFileList and getFileReport can call
	 * it.
	 */
	public void showToast(String toast) {
	    runOnUiThread(new Runnable() {
	        @Override
			public void run() {
		        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
	        }
	    });
	}
  	/**
  	 * Detaches the task so it holds no reference to the activity being torn down, and returns it
  	 * for onCreate to reattach. The return is null if no download was started.
  	 */
  	public Object onRetainNonConfigurationInstance() {
 		if (task != null) {
  			task.detach();
  		}
 		return(task);
 	}
    
    @Override
    public void onClick(View v) {

		if (v==login_btn) {
		}
        else if(v == download_btn) {
			// Keys are list positions and values are their checked state; unchecked entries can
			// appear with false, so each value is tested.
			SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
			// A null array means the list has no choice state; the activity then closes with
			// RESULT_CANCELED.
			if(checkedItems == null) {
			 	// no file selected
			 	Toast.makeText(this, "Files not selected for upload!", Toast.LENGTH_LONG).show();
			 	setResult(RESULT_CANCELED);finish();
			}
			else {
				int i,checkedItemsCount = checkedItems.size();
	        	final StringBuffer sb =new StringBuffer(512);
				boolean filesSelected = false;
				final ArrayList<DirObj> files2download = new ArrayList<DirObj>();
				for(i=0;i<checkedItemsCount;i++) {
					int position = checkedItems.keyAt(i);
					boolean isChecked = checkedItems.valueAt(i);

					if(isChecked) {
						// The position indexes fileList directly, because the adapter shows that
						// same list.
						DirObj dirobj = fileList.get(position);
						files2download.add(dirobj);

						sb.append(dirobj.name).append("\n");
						filesSelected = true;
					}
				}

				// With nothing checked, no dialog appears and nothing happens.
				if(filesSelected) {
					new AlertDialog.Builder(this)
		    		.setMessage("Are you sure you want to download files from SkyDrive ?")
		    		.setCancelable(true)
		    		.setPositiveButton(getString(R.string.layout_yes), new DialogInterface.OnClickListener() {
		       					public void onClick(DialogInterface dialog, int whichButton) {
									// On confirmation the selection is copied to an array and a
									// task is built with the current client and app folder id. It
									// is stored in task before execute, so a rotation during the
									// download retains it.
									DirObj[] files = files2download.toArray(new DirObj[files2download.size()]);
		       						SkyDriveDownload download = new SkyDriveDownload(context, client, mRootDirId, files);
								    download.AsyncTaskActivity(mActivity, srcDir);
						            task=download;
					    			download.execute();
		       					}
		    		})
		    		.setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() {
		       					public void onClick(DialogInterface dialog, int whichButton) {
		       					}
		    		}).show();
				}
			}
        }
    }

    /**
     * Needs a signed-in client. It makes sure the app folder id is known, then GETs dirID +
     * "/files" and reads the "data" array. Folder entries are skipped, not descended into, and
     * each file becomes a DirObj labelled dirName/name, for example "Pictures/a.jpg". An error
     * stops that folder only, and entries added before it stay in thFileList.
     */
    public void getFileReport(ArrayList<DirObj> thFileList, String dirID, String dirName) {

		try {
	       	if(mRootDirId == null) {
	       		createFolder();
	       		// If the app folder can't be found or made, no folder is listed, not even the
	       		// fixed ones.
	       		if(mRootDirId == null) {
	       		    showToast("ERROR: Failed to get App_StorageOptimizerPro folder information");
	       			return;
	       		}
	        }	

            String result = client.get(dirID + "/files").getRawResult();
			JSONObject resultJSON = new JSONObject(result);
				
			JSONArray dataarr = resultJSON.getJSONArray("data");		  // get the array			
			for(int i = 0; i < dataarr.length(); i++)
			{
				JSONObject json_data = dataarr.getJSONObject(i);
				String type = json_data.getString("type");
				if((type !=null) && type.contains("folder")) {

				}
				else {
					String disname = dirName + File.separator + json_data.getString("name");
	  				String name = json_data.getString("name");
	  				String id = json_data.getString("id");
        			// The size is parsed from its string form. A non-numeric value throws, and the
        			// catch below ends this folder's loop.
        			long size = Long.valueOf(json_data.getString("size").toString());
					DirObj dobj = new DirObj(disname, name, null, id, size);
  					thFileList.add(dobj);
	  			}
			}
		}
		catch (LiveOperationException e){
            showToast("Error: " + e.getMessage());
            e.printStackTrace();
		}
		catch (Exception e) {
	        e.printStackTrace();
	    }

    }


    /**
     * Lists the drive root and takes the id of the first entry named App_StorageOptimizerPro. If
     * no match is found, or the listing's JSON fails to parse, it creates that folder by POST and
     * stores the new id. A reply carrying an "error" object is shown as code:message and leaves
     * mRootDirId unchanged.
     */
    private void createFolder() throws LiveOperationException {

		try {
            String result = client.get("me/skydrive/files").getRawResult();
			JSONObject resultJSON = new JSONObject(result);
				
			JSONArray dataarr = resultJSON.getJSONArray("data");		  // get the array			
			for(int i = 0; i < dataarr.length(); i++)
			{
				JSONObject json_data = dataarr.getJSONObject(i);
				String name = json_data.getString("name");
				if( (name != null) && (name.equals("App_StorageOptimizerPro")) ) {
						mRootDirId = json_data.getString("id");
						if(mRootDirId != null) {
		 					return;
						}
				}
			}
		}
		catch (JSONException e){
		}
		catch (LiveOperationException e){
			// Rethrown so the caller can report it to the user.
			throw e;
		}

		// Folder "App_StorageOptimizerPro" not found. Create one.
		Map<String, String> folder = new HashMap<String, String>();
		folder.put("name", "App_StorageOptimizerPro");
		folder.put("description", "SD Card Storage Optimizer App folder");

		JSONObject result = client.post("me/skydrive/", new JSONObject(folder)).getResult();
		if (result.has("error")) {
			JSONObject error = result.optJSONObject("error");
			String message = error.optString("message");
			String code = error.optString("code");
		    showToast(code + ":" + message);
		} else {
			mRootDirId = result.optString("id");
		}
    }


    /**
     * Runs the network listing off the main thread and shows a progress dialog in the meantime.
     */
    private class RefreshFileList extends AsyncTask<Void, Integer, Long> {

        @Override
        protected Long doInBackground(Void... urls) {
          long ret=0;
       		// The same find-or-create step as in getFileReport, done here so one failure returns
       		// early with a single toast.
       		if(mRootDirId == null) {
       			try {
       				createFolder();
                } catch (LiveOperationException e) {
                    showToast("Error: " + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
			        e.printStackTrace();
		        }
       			if(mRootDirId == null) {
       			    showToast("ERROR: Failed to get App_StorageOptimizerPro folder information");
       				return ret;
       			}
       		}
	  //get file report of App_StorageOptimizerPro folder
      ArrayList<DirObj> thFileList = new ArrayList<DirObj>();
	  // Lists the four folders in a fixed order, so the app folder's files come first, then
	  // Document, Pictures and Public.
	  getFileReport(thFileList, mRootDirId, "App_StorageOptimizerPro");
      getFileReport(thFileList, "me/skydrive/my_documents", "Document");
      getFileReport(thFileList, "me/skydrive/my_photos", "Pictures");
      getFileReport(thFileList, "me/skydrive/public_documents", "Public");

      Message msg;
      boolean msgsent = false;
      // Each file goes in its own message, so fileList is only changed on the main thread by the
      // handler.
      for(DirObj tmpobj : thFileList) {
        msg = handler.obtainMessage(CLOSE_ACTIVITY,tmpobj);
        // The what given to obtainMessage is replaced here, so only FILE_ELEM picks the handler
        // branch.
        msg.what=FILE_ELEM;
        handler.sendMessage(msg);
    	msgsent = true;
      }
      // Sent only when all four listings found no files.
      if(!msgsent) {
        msg = handler.obtainMessage(CLOSE_PBAR);
        handler.sendMessage(msg);
      }
      // ret is never changed from 0, and onPostExecute does not read it.
      return ret;
        }

        @Override
        protected void onPreExecute() {
          // The dialog goes in the shared MyDialog field, which the handler, the delete helpers
          // and onDestroy also dismiss.
          MyDialog =  ProgressDialog.show(context, "File Report", "Generating report. Please wait ... ", true);
        }
        @Override
        protected void onPostExecute(Long result) {
          // Dismissal is wrapped because the dialog's window may already be gone.
          if(MyDialog != null) {
            try {
                MyDialog.dismiss();
            } catch (Exception e) {
            }
          }
        }
        @Override 
        protected void onCancelled(Long result) {
                super.onCancelled(result);
                if(MyDialog != null) {
                  try {
                      MyDialog.dismiss();
                  } catch (Exception e) {
                  }
                }
        }
    }

	/**
	 * Sums file sizes below dir by recursion and adds a DirObj for each regular file. For example,
	 * a dir holding a.txt (100 bytes) and sub/b.txt (50 bytes) returns 150 and adds two entries.
	 * An unreadable directory, where listFiles gives null, adds 0.
	 */
	long getDirSize(File dir, ArrayList<DirObj> thFileList)
	{
		long size = 0;

		try {

			if(dir.isFile())
			{
				size = dir.length();
				DirObj dobj = new DirObj(dir.getAbsolutePath(), size);
				thFileList.add(dobj); 
			}

			else
			if(dir.isDirectory())
			{

				File[] subFiles = dir.listFiles();

				if(subFiles == null)
				{
				}
				else
				{

					for(File file : subFiles)
					{

						if(file.isFile())
						{
         					long filesize = file.length();
        					size += filesize;
							DirObj dobj = new DirObj(file.getAbsolutePath(), filesize);
							thFileList.add(dobj);

						}

						else
						{
							size+= getDirSize(file, thFileList);
						}
					}
				}
			}	

		}
		catch (OutOfMemoryError e) {
        	// On a memory or stack error a toast message is posted and the size counted so far is
        	// returned.
        	Message msg = handler.obtainMessage(CLOSE_ACTIVITY,"Out of memory error. Error: " + e.getMessage());
        	msg.what=TOAST_MSG;
        	handler.sendMessage(msg);
		}
		catch (StackOverflowError e) {
        	Message msg = handler.obtainMessage(CLOSE_ACTIVITY,"Stack Overflow error. Error: " + e.getMessage());
        	msg.what=TOAST_MSG;
        	handler.sendMessage(msg);
		}

		return size;
	}

          ProgressDialog MyDialog=null;
          /**
           * Uses the looper of the thread that builds the activity, the main thread, so each case
           * may touch views and the list.
           */
          Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
              switch (msg.what) {
                case CLOSE_ACTIVITY:
                  if(MyDialog != null) {
                            try {
                                MyDialog.dismiss();
                            } catch (Exception e) {
                            }
                  }
                  setResult(RESULT_OK);finish();
                  break;
                case CLOSE_ACTIVITY4DELETE:
                  if(MyDialog != null) {
                            try {
                                MyDialog.dismiss();
                            } catch (Exception e) {
                            }
                  }
                  setResult(RESULT_CANCELED);finish();
                  break;
                case TOAST_MSG:
                  Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                  break;
				case FILE_ELEM:
				  // Appends one posted file and refreshes the view right away.
				  fileList.add((DirObj)(msg.obj));
				  aa.notifyDataSetChanged();
				  break;
              }
          }
          };

 	 /**
 	  * Fills each row with the name, a type icon and a size, or a folder icon in place of the size
 	  * for directories.
 	  */
 	 @SuppressWarnings("rawtypes")
 	  private class myArrayAdapter<T> extends ArrayAdapter<T> {
    
         int resource;
		public myArrayAdapter(Context context, int _resource, List<T> items) {
             super(context, _resource, items);
             resource = _resource;
      }
   
      @SuppressWarnings("unchecked")
	@Override
         public View getView(int position, View convertView, ViewGroup parent) {
             View newView;
             // Reuses a recycled row when one is given and inflates the item layout only
             // otherwise.
             if (convertView == null) {
                 String inflater = Context.LAYOUT_INFLATER_SERVICE;
                 LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
                 newView = vi.inflate(resource, null);
             } else {
                 newView = convertView;
             }
             TextView dirnameView = (TextView) newView.findViewById(R.id.dirname);
             TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize);
             CheckBox box = (CheckBox)newView.findViewById(R.id.itemCheckBox);
             //set the compound drawables to NULL always
             dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
             dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
             DirObj dirobj = (DirObj)getItem(position);
   				 //set the Text
             dirnameView.setText(dirobj.displayname);      		
	           if(dirobj.isDir == false) {
							//file : set the icon based on the extention
              Drawable icon;
              // An icon set on the DirObj takes priority over the one chosen from the name.
              if(dirobj.icon != null) {
                    icon = dirobj.icon;
              }
              else {
              		icon = getIcon4file(dirobj.name);
              }
              if(icon != null) {
                  dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
              }
             //This is a file. Set the file size
	           	double sizeinKB = dirobj.size;
		        String size_str = fixFileSize(sizeinKB);
	           	dirsizeView.setText(size_str);
	           }else {
							//This is a folder. So, set the folder icon instead of size
              if(folder_img != null) {
                  dirsizeView.setText("");
		             	  dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img, null, null, null);
              }
              else
               dirsizeView.setText("<DIR>");
	           }  

     	     return newView;
       	}
 	    
 	   @Override
 	    public boolean hasStableIds() {
 	     return true;
 	   }

       /**
        * Divides by the largest unit the value reaches: 2^30 for GB, 2^20 for MB, 1024 for KB,
        * otherwise bytes. For example 1572864 / 1048576 gives "1.5MB", and 500 gives "500.0B",
        * because the double is printed with String.valueOf.
        */
       String fixFileSize(double sizeinKB) {
         String sizestr;
	       double prec=1073741824.0;
	       if(sizeinKB >= prec) {
		          sizestr = String.valueOf(roundTwoDecimals(sizeinKB/prec))+"GB";
	       }
 	       else if(sizeinKB >= (prec/1024.0)) {
                sizestr = String.valueOf(roundTwoDecimals(sizeinKB/(prec/1024.0)))+"MB";
 	       }
  	     else if(sizeinKB >= 1024.0)
            sizestr = String.valueOf(roundTwoDecimals(sizeinKB/1024.0))+"KB";
  	     else
            sizestr = String.valueOf(roundTwoDecimals(sizeinKB))+"B";
  	     return sizestr;
       }
       /**
        * Rounds to at most two decimals by formatting with "#.##" and parsing back, so 1.456 gives
        * 1.46. The separator is forced to '.' so Double.valueOf can parse the text in any locale;
        * if parsing fails, d is returned unrounded.
        */
       double roundTwoDecimals(double d) {
          double ret = d;
          DecimalFormatSymbols symbols = new DecimalFormatSymbols();
          symbols.setDecimalSeparator('.');
          DecimalFormat twoDForm = new DecimalFormat("#.##", symbols);
          try{
              ret = Double.valueOf(twoDForm.format(d));
          }catch (Exception e) {

          }
          return ret;
       }
   }
  double maxFileSizeinKB=0;
  /**
   * Deletes each newline-separated path in turn and then finishes the activity with RESULT_OK
   * through the handler.
   */
  public void deleteObj(String filelst) {
	    String fileList[] = filelst.split("\n");
	    
	    if(fileList != null) {
	      //Delete each obj
	    	for(String filestr : fileList) {
	    		deleteObj2(filestr);
	    	}
	    }
	    handler.sendEmptyMessage(CLOSE_ACTIVITY);
  }
  /**
   * Chooses the dialog text on the calling thread and posts the dialog to the UI thread. It then
   * deletes synchronously on the calling thread, so the dialog may appear after deletion has
   * begun.
   */
  public void deleteObj2(String obj2delete) {
	    boolean isFile=false;
	    File tmpFile = new File(obj2delete);
	    if(tmpFile.isFile())
	      isFile=true;
	    final boolean isFileFinal = isFile;
            final String obj2deleteFinal = obj2delete;
	    runOnUiThread(new Runnable() {
	        public void run() {
			// The dialog of the path before is closed as this one takes its place.
			if(MyDialog != null) MyDialog.dismiss();
			if(isFileFinal) {
		            MyDialog =  ProgressDialog.show(context, " ", " Deleting file " + obj2deleteFinal + ". Please wait ... ", true);
			}
			else {
		            MyDialog =  ProgressDialog.show(context, " ", " Deleting folder " + obj2deleteFinal + ". Please wait ... ", true);
			}
	        }
	    });
            deleteObj_int(obj2delete);
  }
  /**
   * Deletes depth-first: for dir/a.txt and dir/sub/b.txt it removes a.txt, recurses to remove
   * b.txt and sub, then removes dir. Each result is posted as a toast. A path that does not exist
   * does nothing.
   */
  public void deleteObj_int(String obj2delete) {
      File fileobj = new File(obj2delete);
      if(fileobj.exists()) {
 	    if(fileobj.isFile()) {
	      //delete the file
	      if(fileobj.delete()) {
	                Message msg = handler.obtainMessage(CLOSE_ACTIVITY,fileobj.getName()+" deleted.");
	                msg.what=TOAST_MSG;
	                handler.sendMessage(msg);
	      }
	      else {
	                Message msg = handler.obtainMessage(CLOSE_ACTIVITY,"Failed to delete file "+fileobj.getName());
	                msg.what=TOAST_MSG;
	                handler.sendMessage(msg);
	      }
 	    }
	    else if(fileobj.isDirectory()) {
	    	 //Delete the folder by deleting the all objects into it
	    	 File[] filelist = fileobj.listFiles();
	    	 if(filelist != null) {
	    	   for(File file : filelist) {
	    		 if(file != null) {
	    		   if(file.isFile()) { 
	    			  if(file.delete()) {
	    		                Message msg = handler.obtainMessage(CLOSE_ACTIVITY,file.getName()+" deleted.");
	    		                msg.what=TOAST_MSG;
	    		                handler.sendMessage(msg);
	    			  }
	    			  else {
	    		                Message msg = handler.obtainMessage(CLOSE_ACTIVITY,"Failed to delete file "+file.getName());
	    		                msg.what=TOAST_MSG;
	    		                handler.sendMessage(msg);
				        // The first file that can't be deleted ends this directory's loop, but
				        // removing the directory itself is still attempted below.
				        break;
	    			  }
	    		   }
				// Its a folder : recursive 
	    		   else  deleteObj_int(file.getAbsolutePath());
				// If the folder is already deleted no need to continue
				if(fileobj.exists() == false)
					break;
	    		 }
	    	   }//for
	    	 }//if
			// May be the folder is already deleted, double check
			if(fileobj.exists()) {
				if(fileobj.delete()) {
		                	Message msg = handler.obtainMessage(CLOSE_ACTIVITY,obj2delete+" deleted.");
		                	msg.what=TOAST_MSG;
		                	handler.sendMessage(msg);
				}
				else {
		        		Message msg = handler.obtainMessage(CLOSE_ACTIVITY,"Failed to delete " + obj2delete);
		        		msg.what=TOAST_MSG;
		        		handler.sendMessage(msg);
					// After the failure toast, which is queued first, the activity also finishes
					// with RESULT_OK.
					handler.sendEmptyMessage(CLOSE_ACTIVITY);
				}

			}
    	}//if dir
    }//outer-if
  }
   /**
    * Dismisses any progress dialog still showing so it does not outlive the activity's window;
    * errors from dismissing are ignored.
    */
   @Override
   protected void onDestroy()
   {		
             super.onDestroy();
             if(MyDialog != null) {
                    try {
                       MyDialog.dismiss();
		               } catch (Exception e) {
                   }
             }
   }
}
