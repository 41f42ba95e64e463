/*
 * Shows the entries of one directory as a checkable list and deletes the checked ones on request.
 * onCreate reads the directory path from the intent, then RefreshFileList lists it on a worker
 * thread. exploreFiles sorts the entries with directories first and posts each one to the handler,
 * which appends it to objList on the UI thread and refreshes myArrayAdapter. When a delete is
 * confirmed, the checked names are joined into one newline-separated string and a new thread hands
 * them to deleteObj, which removes each path recursively through deleteObj2 and deleteObj_int.
 * Worker threads change no views directly: results, toasts and closing go through handler
 * messages, and MyDialog is the single progress dialog shared by listing and deletion.
 */
package com.talnevan.net.android.storagereport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The activity is also the click listener for its two buttons; onClick tells them apart by
 * comparing the clicked view against the close and del_btn fields.
 */
public class FileExplorerMultiDel extends BaseFragmentActivity implements View.OnClickListener{
    private ListView mListView;
	Drawable folder_img; 
	Drawable android_img;
	Drawable text_img; 
	Drawable image_img;
	Drawable html_img;
	Drawable pdf_img;
	Drawable swf_img;
	Drawable zip_img;
	Drawable tar_img;
	Drawable xml_img;
	Drawable database_img;
	Drawable encrypt_img;
	Drawable xls_img;
	Drawable  audio_img;
	  
	/**
	 * Both are created in onCreate only when the path is an existing directory, so they stay null
	 * otherwise.
	 */
	myArrayAdapter<DirObj> aa;
	ArrayList<DirObj> objList;
	
	 /**
	  * Values for Message.what that handler switches on; CLOSE_ACTIVITY and CLOSE_ACTIVITY4DELETE
	  * are handled the same way, and any value without a case falls to the default and is ignored.
	  */
	 static final int CLOSE_ACTIVITY = 1;
	 static final int TOAST_MSG = 2;
	 static final int CLOSE_ACTIVITY4DELETE = 3;
	 static final int FILE_ELEM = 4;
	 static final int CLOSE_PBAR = 10;
	 
	 /**
	  * One progress dialog reused for listing and deletion. Whichever code shows a new dialog
	  * stores it here, and the handler, onPostExecute, onCancelled and onDestroy dismiss whatever
	  * it holds.
	  */
	 ProgressDialog MyDialog = null;
	 /**
	  * Directory being shown, taken from the "ObjName" extra; deleteObj builds each target path by
	  * appending a selected name to it.
	  */
	 String srcDir = null;
	 TextView dirTxt = null;
	 Context context = null;
	 
	 Button close,del_btn;
	 ListView listView;
	 
	 /**
	  * Looks up the view with the platform id android.R.id.list once and caches it, giving
	  * ListActivity-style access; listView refers to the same view.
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
	     * Returns the adapter set on the list, unwrapping it when header or footer views made the
	     * list wrap it in a HeaderViewListAdapter.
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
	     * Forwards to the list's own item-click listener, so it relies on one having been set.
	     */
	    protected void onListItemClick(ListView l, View v, int position, long id) {
	        getListView().getOnItemClickListener().onItemClick(l, v, position, id);
	    }
	    
	    
	    private MenuInflater inflater;
	    /**
	     * Created as a field while the activity is constructed, so it binds to the main thread's
	     * looper; every message from the worker threads is handled on the UI thread, in the order
	     * sent.
	     */
	    Handler handler = new Handler (){
     	   public void handleMessage(Message msg) {
     		   switch (msg.what){
     		   		
     		   		case CLOSE_ACTIVITY:{
     		   			 // Any exception from dismiss is swallowed so that closing still goes
     		   			 // ahead.
     		   			 if (MyDialog != null)
     		   		    	{
     		   		    		try{
     		   		    			MyDialog.dismiss();
     		   		    			
     		   		    		} catch (Exception e){
     		   		    			
     		   		    		}
     		   		    		
     		   		    	}
     		   			// The result is RESULT_CANCELED even after a delete, so the caller cannot
     		   			// tell from the result code whether anything was removed.
     		   			FileExplorerMultiDel.this.setResult(RESULT_CANCELED);
     		   			finish();
     		   			break;
     		   		}
     		   		case TOAST_MSG:{
     		   			Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
     		   			break;
     		   		}
     		   		case CLOSE_ACTIVITY4DELETE:{
     		   			 if (MyDialog != null)
     		   		    	{
     		   		    		try{
     		   		    			MyDialog.dismiss();
     		   		    			
     		   		    		} catch (Exception e){
     		   		    			
     		   		    		}
     		   		    		
     		   		    	}
     		   			FileExplorerMultiDel.this.setResult(RESULT_CANCELED);
     		   			finish();
     		   			break;
     		   		}
     		   	case FILE_ELEM:{
     		   		// objList is changed only here, on the UI thread, which keeps it in step with
     		   		// what the adapter reports to the list.
     		   		objList.add((DirObj) msg.obj);
     		   		aa.notifyDataSetChanged();
       		   		break;
       		   	}
     		   	default:{
     		   		break;
     		   	   }
     		   }
     	   }
        };
        
        /**
         * Matches only the end of the whole name, case-sensitively and mostly without a dot, and
         * the first matching branch wins. For example "song.MP3" finds no lowercase audio match
         * and gets text_img, "page.xhtml" gets html_img, and "a.gif" gets image_img. A name that
         * matches nothing, including one with no extension, falls back to text_img.
         */
        Drawable getIcon4file(String fileExtention){
    		Drawable image;
    		if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") 
    				|| fileExtention.endsWith("GIF") || fileExtention.endsWith("gif")
    				||fileExtention.endsWith("PNG") || fileExtention.endsWith("png")
    				|| fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")
    				){
    			image = image_img;
    		}else if (fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") 
    					|| fileExtention.endsWith("m4a") || fileExtention.endsWith("mp3")
    					|| fileExtention.endsWith("mid") || fileExtention.endsWith("xmf") 
    					|| fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl")
    					|| fileExtention.endsWith("rtx") || fileExtention.endsWith("ota")
    					|| fileExtention.endsWith("imy") || fileExtention.endsWith("ogg")
    					|| fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")
    					){
    			image = audio_img;
    		}
    		else if (fileExtention.endsWith("zip")){
    			 image = zip_img;
    		}
    		else if (fileExtention.endsWith("rar")){
    			image = zip_img;
    		}
    		else if (fileExtention.endsWith(".apk")){
    			image = android_img;
    		}else if (fileExtention.endsWith("htm")){
    			image = html_img;
    		}else if (fileExtention.endsWith("html")){
    			image = html_img;
    		}else if (fileExtention.endsWith("xml")){
    			image = xml_img;
    		}else if (fileExtention.endsWith("pdf")){
    			image = pdf_img;
    		}else if (fileExtention.endsWith("swf")){
    			image = swf_img;
    		}else if (fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE")){
    			image = database_img;
    		}else if (fileExtention.endsWith(".tar")){
    			image = tar_img;
    		}else if (fileExtention.endsWith(".enc")){
    			image = encrypt_img;
    		}else if (fileExtention.endsWith("xls") || fileExtention.endsWith("xll") 
    					|| fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw")){
    			image = xls_img;
    		}
    		else {
    			image = text_img;
    		}
        	return image;
        }
        
        /**
         * Loads each type icon once into a field; getIcon4file and getView hand these shared
         * Drawable objects to every row instead of loading one per row.
         */
        public void loadIcons(){
        	android_img = getResources().getDrawable( R.drawable.android32x32);
			folder_img = getResources().getDrawable( R.drawable.folder32x32);
			text_img = getResources().getDrawable( R.drawable.file32x32);
			audio_img = getResources().getDrawable( R.drawable.audio32x32);
			image_img = getResources().getDrawable( R.drawable.image32x32 );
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
        
	@Override
    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			inflater = getMenuInflater();
			final ActionBar actionBar = getSupportActionBar();
	        actionBar.setBackgroundDrawable(new ColorDrawable(0xFF663300));
	        actionBar.show();
	        setContentView(R.layout.multidel);
	        context = this;
	        // Assumes the launching intent carries extras with the directory path under "ObjName".
	        srcDir = getIntent().getExtras().getString("ObjName");
	        
	        close = (Button) findViewById(R.id.close);
	        del_btn = (Button)findViewById(R.id.multidel);
	        listView = (ListView)findViewById(android.R.id.list);
	        dirTxt = (TextView) findViewById(R.id.txtDir);
	        dirTxt.setText(srcDir);
	        showAd();
	        close.setOnClickListener(this);
	        del_btn.setOnClickListener(this);
	        
	        // finish() in the two error branches only schedules the close; onCreate still returns
	        // normally, with no adapter, icons or listing task set up.
	        File fileobj = new File(srcDir);
	        if (!fileobj.exists()){
	        	Toast.makeText(getApplicationContext(),"Error: Directory "+srcDir+" no longer exist!!",Toast.LENGTH_LONG).show();
	        	setResult(RESULT_CANCELED);
	        	finish();
	        }else if (!fileobj.isDirectory()){
	        	Toast.makeText(getApplicationContext(),"Error: "+srcDir+" is not a directory!!",Toast.LENGTH_LONG).show();
	        	setResult(RESULT_CANCELED);
        		finish();
	        }else {
	        	objList = new ArrayList<DirObj>();
	        	
	        	aa= new myArrayAdapter<DirObj>(this,R.layout.multidel_item,objList);
	        	setListAdapter(aa);
	        	// Multiple-choice mode makes the list track checked positions itself, which
	        	// onClick later reads through getCheckedItemPositions.
	        	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        	// Keeps focus off the widgets inside each row so that row taps reach the list and
	        	// toggle its checked state.
	        	listView.setItemsCanFocus(false);
	        	
	        	loadIcons();
	        	// Listing starts only after the adapter exists, because each FILE_ELEM message
	        	// appends to objList and notifies aa.
	        	new RefreshFileList().execute(new String[]{srcDir});
	        }
	}
	 
	 @Override
	 protected void onStart() {
		 super.onStart();
	 }
	 
	 @Override
	public void onClick(View v) {
		if(v==close) {
			this.setResult(RESULT_CANCELED);
			finish();
		}
		else if(v==del_btn) {
			// Positions that were checked and later unchecked stay in the array with the value
			// false, so each value is tested rather than just the keys.
			SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
			if(checkedItems==null) {
				Toast.makeText(this, "Files not selected for deletion!",
						Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			}
			else {
	
				final int checkedItemsCount = checkedItems.size();
				
				// Checked names are joined, each followed by a newline that deleteObj later splits
				// on; directory entries keep their trailing separator, such as "pics/".
				final StringBuffer sb = new StringBuffer(512);
				boolean filesSelected = false;
				for(int i=0;i<checkedItemsCount;i++) {
					final int position = checkedItems.keyAt(i);
					final boolean isChecked = checkedItems.valueAt(i);
					if(isChecked) {
						// Positions index objList directly, which works because the adapter shows
						// objList in order with no header rows.
						DirObj dirobj = objList.get(position);
						sb.append(dirobj.name);
						sb.append("\n");
						filesSelected = true;
					}
				}
				
				// With nothing checked, no dialog appears and the activity stays open.
				if(filesSelected) {
					new AlertDialog.Builder(this)
					.setMessage("Are you sure you want to delete")
					.setCancelable(true)
					.setPositiveButton(getString(R.string.layout_yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletion runs on its own thread so the file operations stay off the
							// UI thread; it reports back only through handler messages and
							// runOnUiThread.
							Thread delThread = new Thread(new Runnable(){
								public void run(){
									deleteObj(sb.toString());
								}
							});
							delThread.start();
						}
					})
					.setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.show()
					;
				}
			}
		}
	}
  
	 /**
	  * Runs on the AsyncTask worker thread. Entries are gathered into a local list and handed over
	  * one per message, so the UI-side objList is touched only by the handler.
	  */
	 public void exploreFiles (String srcDir){
		 ArrayList<DirObj> thObjList = new ArrayList<DirObj>();
		 try{
			 try{
				 File srcDirFile = new File(srcDir);
				 getExplorerDirSize(srcDirFile,thObjList);
				 try{
					// directories first
			     	Collections.sort(thObjList, new Comparator() {
			     	        public int compare(Object o1, Object o2) {
			     	        	if ( ((DirObj)o1).isDir == ((DirObj)o2).isDir)
			     	        		return 0;
			     	        	else if ( ((DirObj)o1).isDir && ((DirObj)o2).isDir == false )
			     	        		return -1;
			     	        	else
			     	        		return 1;
			     	        }
			     	});
			     }catch (Exception e){
			     	
			     }
				 for (DirObj tmpobj:thObjList){
					 // The message is obtained with CLOSE_ACTIVITY only to attach the entry; what
					 // is then replaced with FILE_ELEM, so the handler appends the entry instead
					 // of closing.
					 Message msg = handler.obtainMessage(CLOSE_ACTIVITY, tmpobj);
					 msg.what = FILE_ELEM;
					 handler.sendMessage(msg);
				 }
			 }catch (Exception e){
				 e.printStackTrace();
			 }
		 } finally{
		 }
	 }
	 
	 /**
	  * Lists only the direct children of dir, without going into subfolders; anything that is not
	  * a plain file is recorded as a directory whose name ends in a separator. A null from
	  * listFiles leaves the list empty.
	  */
	 void getExplorerDirSize(File dir, ArrayList<DirObj> thObjList){
		 if(dir.isDirectory()) {
		        File[] subFiles = dir.listFiles();
		        if(subFiles != null) {
		        	long size;
		            	for(File file : subFiles) {
		            		if(file.isFile()) {
		            			size = file.length();
		            			DirObj dobj = new DirObj(file.getName(),size,false);
			            		// Image entries get a scaled-down thumbnail as their own icon;
			            		// decoding happens here on the worker thread so getView only
			            		// reuses it.
			            		if (isImageFile(file.getName())){
			            			Bitmap bm = decodeFile(file);
			            			if (bm != null){
			            				dobj.icon = new BitmapDrawable(bm);
			            			}
			            		}
			            		thObjList.add(dobj);
		            		 }
		                else {
		                	// A directory's length is stored but not shown, since getView prints
		                	// no size for directory rows.
		                	size = file.length();
		                	DirObj dobj = new DirObj(file.getName()+File.separator,size,true);
		                	thObjList.add(dobj);
		                }
	                }
		        }
	                
		    }
	 }
	 
	 public void deleteObj(String filelst){
		 // String.split drops trailing empty strings, so the final newline adds no empty name;
		 // "a.txt\npics/\n" gives two paths.
		 String[] fileList = filelst.split("\n");
		 if (fileList != null){
			 for (String filestr:fileList){
				 deleteObj2(srcDir+File.separator+filestr);
			 }
		 }
		 
		 // Sent after every deletion has queued its toasts, so the handler processes them first,
		 // then dismisses the last progress dialog and closes.
		 handler.sendEmptyMessage(CLOSE_ACTIVITY);
	 }
	 
	 public void deleteObj2(String obj2delete){
		 File tmpFile = new File(obj2delete);
		 boolean isFile = false;
		 // Whether the path is a plain file only picks the dialog wording; deleteObj_int decides
		 // how the path is actually handled.
		 if (tmpFile.isFile())
			 isFile = true;
		 
		 final boolean isFileFinal = isFile;
		 final String obj2deleteFinal = obj2delete;
		 // The progress dialog is created on the UI thread while the deletion below continues on
		 // this worker thread. Each call dismisses the previous dialog before it assigns a new one
		 // to MyDialog, and the latest one is dismissed by the handler or onDestroy.
		 this.runOnUiThread(new Runnable(){
					  public void run(){
						  if (MyDialog != null) MyDialog.dismiss();
						  if (isFileFinal){
							  MyDialog = ProgressDialog.show(context, " ", " Deleting file "+ obj2deleteFinal+". Please wait ... ", true);
						  }else {
							  MyDialog = ProgressDialog.show(context, " ", " Deleting folder "+ obj2deleteFinal+". Please wait ... ", true);
						  }
					  }
					});
					        
		// Called at once on this worker thread, so deletion may begin before the dialog has
		// actually appeared.
		deleteObj_int(obj2delete);
	 }
	 
	 /**
	  * Deletes a file, or a directory depth-first: plain children are deleted one by one,
	  * subdirectories recurse, then the emptied directory itself is removed. Each success or
	  * failure becomes a TOAST_MSG, and a path that no longer exists is skipped without a message.
	  */
	 public void deleteObj_int(String obj2delete){
		 File fileobj = new File(obj2delete);
		 if (fileobj.exists()){
			 if (fileobj.isFile()){
					if (fileobj.delete()){
						Message msg = handler.obtainMessage(TOAST_MSG, fileobj.getName()+" deleted.");
						handler.sendMessage(msg);
					}else {
						Message msg = handler.obtainMessage(TOAST_MSG, "Failed to delete file "+fileobj.getName());
						handler.sendMessage(msg);
					}
			 
			 }else if (fileobj.isDirectory()){
				 File[] filelist = fileobj.listFiles();
				 if (filelist != null){
					 for (File file:filelist) {
						 if (file != null){
							 if (file.isFile()){
								 if (file.delete()){
									 Message msg = handler.obtainMessage(TOAST_MSG,file.getName()+" deleted.");
									 handler.sendMessage(msg);
								 }else {
									 Message msg = handler.obtainMessage(TOAST_MSG, "Failed to delete file "+file.getName());
									 handler.sendMessage(msg);
									 // After the first child file that cannot be deleted, the
									 // remaining children are skipped; the directory is then still
									 // non-empty, so its own delete below fails and reports that
									 // too.
									 break;
								 }
							 }
							 else {
								 deleteObj_int(file.getAbsolutePath());
							 }
						 }
						 // Ends the loop early once the directory itself has disappeared.
						 if (fileobj.exists() == false)
							 break;
					 }
				 }
				 if (fileobj.exists()){
					 if (fileobj.delete()){
						 // Directory messages carry the full path, while file messages carry only
						 // the name.
						 Message msg = handler.obtainMessage(TOAST_MSG,obj2delete+" deleted.");
						 handler.sendMessage(msg);
	        	
					 }
					 else {
						 Message msg = handler.obtainMessage(TOAST_MSG, "Failed to delete "+obj2delete);
						 handler.sendMessage(msg);
					 }
				 }
				 
			 }
		 }
	 }
	 
	 /**
	  * Works in two passes: the first reads only the image bounds, the second decodes with a
	  * power-of-two sample size chosen so the larger side ends near 48 pixels. Returns null for a
	  * missing file, an I/O error or data the decoder rejects.
	  */
	 private Bitmap decodeFile(File f){
	        Bitmap b = null;
	        int IMAGE_MAX_SIZE = 48;
	        try {
	            //Decode image size
	            if (!f.exists()){
	            	return null;
	            }
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            o.inJustDecodeBounds = true;

	            FileInputStream fis = new FileInputStream(f);
	            BitmapFactory.decodeStream(fis, null, o);
	            fis.close();

	            int scale = 1;
	            // The exponent is log base 2 of the larger side over 48, rounded. For 1000x800:
	            // ln(48/1000) / ln 0.5 ≈ 4.38, rounded to 4, so scale is 16 and the thumbnail is
	            // about 62x50. Images no larger than 48 on either side keep a scale of 1.
	            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	                scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
	                   (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	            }

	            //Decode with inSampleSize
	            BitmapFactory.Options o2 = new BitmapFactory.Options();
	            o2.inSampleSize = scale;
	            // The stream is reopened because the bounds pass has already consumed the first
	            // one.
	            fis = new FileInputStream(f);
	            b = BitmapFactory.decodeStream(fis, null, o2);
	            fis.close();
	        } catch (IOException e) {
	        }
	        return b;
	    }
	 
	 /**
	  * Unlike getIcon4file it has no gif check, so GIF files get no thumbnail and show the shared
	  * image_img icon instead.
	  */
	 boolean isImageFile(String fileExtention){
	    	if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") 
	    				 ||fileExtention.endsWith("PNG") || fileExtention.endsWith("png")
	    				|| fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")
	    				){
	    		return true;
	    	}
	    	else {
	    		return false;
	    	}
	    }
	 
	 @Override
	    protected void onDestroy() {
	    	// Dismisses any dialog still showing so it is not left attached to a destroyed window;
	    	// a delete thread that is still running keeps going.
	    	super.onDestroy();
	    	if (MyDialog != null){
	    		try{
	    			MyDialog.dismiss();
	    		}catch (Exception e){
	    			
	    		}
	    	}
	    	
	    }
	 
	 /**
	  * onPreExecute and onPostExecute run on the UI thread around doInBackground on a worker; the
	  * returned value is always 0 and onPostExecute only closes the dialog.
	  */
	 private class RefreshFileList extends AsyncTask<String,Integer,Long>{

	    		
			@Override
			protected Long doInBackground(String... dirstr) {
				long ret = 0L;
				exploreFiles(dirstr[0]);
				return ret;
			}
	    			
			@Override
	    	protected void onPreExecute(){
	    		// Stored in MyDialog so the handler or onDestroy can close it if the activity ends
	    		// first.
	    		MyDialog = ProgressDialog.show(context, "File Report", "Generating report. Please wait ... ", true);
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(Long result){
	    		// The entry messages were posted to the same main looper before this callback, so
	    		// they are already queued ahead of the dismissal.
	    		if (MyDialog != null){
	        		try{
	        			MyDialog.dismiss();
	        		}catch (Exception e){
	        			
	        		}
	        	}
	    	}
	    	
	    	@Override
	    	protected void onCancelled(Long result){
	    		super.onCancelled(result);
	    		if (MyDialog != null){
	        		try{
	        			MyDialog.dismiss();
	        		}catch (Exception e){
	        			
	        		}
	        	}
	    	}
	    	   	
	 }
	 
	 /**
	  * Builds each row from resource and the DirObj at that position, reusing recycled row views
	  * when the list supplies them.
	  */
	 private class myArrayAdapter<T> extends ArrayAdapter<T>{
		  int resource=0;
	        
	        public myArrayAdapter(Context _context, int _resource, List<T> items) {
	                super(_context, _resource, items);
	                resource = _resource;
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent){
	                View newView;
	                Drawable icon;
	                
	                if (convertView == null){
	                        // create a new view
	                        String inflater = Context.LAYOUT_INFLATER_SERVICE;
	                        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
	                        newView = vi.inflate(resource,  null);
	              
	                } else {
	                        // recycle existing view
	                        newView = convertView;
	                }
	     
	                // get text views
	                TextView dirnameView = (TextView) newView.findViewById(R.id.dirname);
	                TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize);
	                CheckBox box = (CheckBox) newView.findViewById(R.id.itemCheckBox);
	                // purge old image icons
	                dirnameView.setCompoundDrawablesWithIntrinsicBounds( null,null, null, null);
	                dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	     
	                // get this item
	                DirObj dirobj = (DirObj) getItem(position);
	     
	                dirnameView.setText( dirobj.name);
	              
	                
	                // File rows show the decoded thumbnail if there is one, otherwise the type
	                // icon, to the right of the name, plus a formatted size; directory rows show
	                // the folder icon at the left of an empty size field.
	                if((dirobj.isDir == false)) {
	                	if (dirobj.icon != null){
	                		 icon = dirobj.icon;
	                	}else {
	                		 icon = getIcon4file(dirobj.name);
	                	}
		                if (icon != null)
		                	dirnameView.setCompoundDrawablesWithIntrinsicBounds(null,null, icon, null);
		                
		                
		                // Despite the variable name, this is the byte count from File.length(),
		                // passed on unchanged.
		                double sizeinKB = dirobj.size;
		                
		                String size_str = fixFileSize(sizeinKB);
		                
		                dirsizeView.setText(size_str);
	                } else {
	                	if(folder_img != null) {
	                		dirsizeView.setText("");
							dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img, null,null,null);
	                	} else {
	                		dirsizeView.setText("<DIR>");
	                	}
	                }
	                
	                // Font settings are read from MyConstants on every bind, so a recycled row
	                // picks up the current values.
	                dirnameView.setTextSize(MyConstants.fontSize);
	        		dirnameView.setTextColor(MyConstants.fontColor);
	        		dirnameView.setTypeface(MyConstants.fontFamily);
	        		
	        		dirsizeView.setTextSize(MyConstants.fontSize);
	        		dirsizeView.setTextColor(MyConstants.fontColor);
	        		dirsizeView.setTypeface(MyConstants.fontFamily);
		               
	                
	                return newView;
	        }
	        
	        @Override
	        public boolean hasStableIds() {
	                return true;
	        }
	        
	        /**
	         * Scales a byte count by powers of 1024 and appends the unit. For example 500 gives
	         * "500.0B", 2048 gives "2.0KB", and 5,000,000 is 4.768 MB, shown as "4.77MB".
	         */
	        String fixFileSize(double sizeinKB){
	    		String sizestr;
	    		if (sizeinKB >= (double)1024*1024*1024){
	    			sizestr = String.valueOf(roundTwoDecimals(sizeinKB/(1024.0*1024.0*1024.0)))+"GB";
	    		}else if (sizeinKB >= (double)1024*1024){
	    			sizestr = String.valueOf(roundTwoDecimals(sizeinKB/(1024.0*1024.0)))+"MB";
	    		}else if (sizeinKB >= (double)1024){
	    			sizestr = String.valueOf(roundTwoDecimals(sizeinKB/1024.0))+"KB";
	    		}else {
	    			sizestr = String.valueOf(roundTwoDecimals(sizeinKB))+"B";
	    		}
	    		return sizestr;
	    		
	    	}
	        
	        /**
	         * Formats with at most two decimals and a fixed '.' separator so Double.valueOf can
	         * parse the text in any locale. Trailing zeros vanish, so 2.50 comes back as 2.5. If
	         * parsing fails, the unrounded value is returned.
	         */
	        double roundTwoDecimals(double d) {
	            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	            symbols.setDecimalSeparator('.');
	        	DecimalFormat twoDForm = new DecimalFormat("#.##",symbols);
	        	try{
	        		return Double.valueOf(twoDForm.format(d));
	        	}catch (Exception e) {
	        		return d;
				}
	        	
	        }
	        
	        
	}
	
}
