/*
 * Searches every name under the external storage directory for a case-insensitive regular
 * expression and lists the matches with their size or a directory marker. A button tap clears the
 * old results and starts a background thread that walks the tree, collects every match, then posts
 * them one by one to a handler that appends them on the main thread and hides the busy indicator.
 * Only the thread named in feedThread may post matches, so a new search silences the one before
 * it. Tapping a match opens an action screen whose result can delete, rename, explore or view that
 * entry.
 */
package com.talnevan.net.android.storagereport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Search extends BaseListActivity implements View.OnClickListener
{
  EditText searchEdit;
  Button searchBtn;
  ListView searchListView;
  java.lang.String searchString;
  java.lang.String srcDir;
  // The search thread last started; a search that a later one replaced posts no more matches.
  volatile Thread feedThread;

  /**
   * Handler used to show toast notifications for exceptions 
   * or to remove progress bar on completion of feed operation
   * (mainly required for the case when there are no feeds)
   */
  static final int CLOSE_PBAR = 10;
  /**
   * Matches travel as messages with what 1; CLOSE_PBAR only hides the busy views, for a search
   * that found nothing or failed, and PRINT_TOAST carries text to show.
   */
  static final int PRINT_TOAST = 11;
  /**
   * Runs on the main thread, so this is where objList grows during a search. Every message that is
   * not a toast hides the busy text and spinner, and each one other than CLOSE_PBAR adds its
   * DirObj. The handler object is also the lock that orders changes to feedThread against match
   * sends.
   */
  Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg) 
    {  
      if (msg.what == PRINT_TOAST) {
        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
      }
      else {
        searchTxtView.setVisibility(View.GONE);
        pbar.setVisibility(View.GONE);

        if (msg.what != CLOSE_PBAR) //Normal case
        {
          objList.add((DirObj) msg.obj);
        }

        aa.notifyDataSetChanged();
      }
    }
  };

  TextView searchTxtView;
  ProgressBar pbar;
  TextView searchView;
  ProgressBar pbarh;

  /**
   * Shared by the adapter and the handler; the handler, onClick and onActivityResult change it on
   * the main thread.
   */
  ArrayList<DirObj> objList;
  myArrayAdapter<DirObj> aa;

  @Override
  public void onCreate(Bundle icicle) 
  {
    super.onCreate(icicle);
    setContentView(R.layout.searchlist);
    searchTxtView = (TextView)findViewById(R.id.search_txt);
    searchBtn = (Button)findViewById(R.id.searchbtn);
    pbar = (ProgressBar)findViewById(R.id.progressbar_search);
    pbar.setVisibility(ProgressBar.GONE); 
    searchTxtView.setVisibility(View.GONE);
    searchView = (TextView)findViewById(R.id.search_space_stats);
    pbarh = (ProgressBar)findViewById(R.id.search_progressbar_Horizontal);
    searchEdit = (EditText)findViewById(R.id.search_edit);
    showAd();

    searchBtn.setOnClickListener(this);

    objList = new ArrayList<DirObj>();
    aa = new myArrayAdapter<DirObj>(this,R.layout.diritem, objList);
    setListAdapter(aa);
  }

  @Override
  public void onListItemClick( ListView lview, View v, int position, long id) 
  { 
    // The position goes out with the request and comes back in the result, so onActivityResult can
    // find the row to change.
    DirObj dirobj = aa.getItem(position);
    java.lang.String dirname = dirobj.name;
    Intent intent = new Intent(this, ObjectAction.class);
    intent.putExtra("ObjName", dirname);
    intent.putExtra("POSITION", position);
    startActivityForResult(intent, 1);
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
  {
    super.onActivityResult( requestCode, resultCode, data );

    // We always check result code at beginning.
    if( resultCode == RESULT_OK )
    {
      if( requestCode == 1 ) 
      {
        Boolean imageViewer = data.getBooleanExtra("IMAGE_VIEWER", false);
        Boolean webViewer = data.getBooleanExtra("WEB_VIEWER", false);
        Boolean mediaViewer = data.getBooleanExtra("MEDIA_VIEWER", false);
        int position = data.getIntExtra("POSITION", -1);
        java.lang.String delstr = data.getStringExtra("DELETE");
        // Delete comes before every other action, and the position is checked against the current
        // size, since a search can still be adding rows while the action screen is open.
        if (position >= 0 && (delstr != null && delstr.equalsIgnoreCase("true")) && objList.size() > position ) 
        {
          objList.remove(position);
          aa.notifyDataSetChanged();
        }
        else if (objList.size() > position && position >= 0)
        {
          // A result runs only one action, taken in this order: rename, explore, image viewer,
          // media viewer, web viewer.
          java.lang.String renstr = data.getStringExtra("RENAME");
          if (renstr != null && renstr.equalsIgnoreCase("true"))
          {
            java.lang.String renfile = data.getStringExtra("RENAME_FILE");
            DirObj dirobj = objList.get(position);
            if (dirobj != null)
            {
              // Only the shown name changes; the entry's size and directory flag stay as they
              // were.
              dirobj.name = renfile;
              aa.notifyDataSetChanged();
            }
          }
          else if ( data.getStringExtra("EXPLORE").equalsIgnoreCase("true") && objList.size() >= position )
          {
            Intent intent = new Intent(this, FileExplorer.class);
            intent.putExtra("ObjName", objList.get(position).name);
            startActivity(intent);
          }
          else if (imageViewer)
          {
            java.lang.String file2view = data.getStringExtra("ViewerObj");
            Intent intent = new Intent(this, ViewImage.class);
            intent.putExtra("ObjName", file2view);
            startActivity(intent);	

          }
                  else if (mediaViewer)
                  {
                    java.lang.String file2view = data.getStringExtra("ViewerObj");
                    Intent intent = new Intent(this, PlayMedia.class);
                    intent.putExtra("ObjName", file2view);
                    startActivity(intent);	
          
                  }
                  else if (webViewer)
          {
            java.lang.String file2view = data.getStringExtra("ViewerObj");
            Intent intent = new Intent(this, StorageWebKit.class);
            intent.putExtra("ObjName", file2view);
            startActivity(intent);	
          }
        }
      }
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    //print space information of SD card
    java.lang.String state = Environment.getExternalStorageState();
    File sdpath = Environment.getExternalStorageDirectory();

    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    if (Environment.MEDIA_MOUNTED.equals(state)) 
    {
        // We can read and write the media
        mExternalStorageAvailable = mExternalStorageWriteable = true;
    } 
    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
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

    // Storage that is missing or read-only ends here with a toast, leaving the space bar and text
    // as they were.
    if (mExternalStorageAvailable == false) {
      Toast.makeText(getApplicationContext(), "WARNING: External storage media not mounted!!", Toast.LENGTH_LONG).show();
      return;
    }
    else if (mExternalStorageWriteable == false) {
      Toast.makeText(getApplicationContext(), "WARNING: External storage media is not mounted in writable mode!!", Toast.LENGTH_LONG).show();
      return;
    }

    //Code to get SD card actual stats
    final StatFs stat = new StatFs(sdpath.getAbsolutePath());

    // The cast to double comes before the multiply, so block count times block size is not done in
    // int arithmetic.
    double totalSize = (double)stat.getBlockCount() * stat.getBlockSize();
    double freeSpace = (double)stat.getAvailableBlocks() * stat.getBlockSize();
    double longsize = 1024*1024*1024;
    totalSize = totalSize/longsize;
    freeSpace = freeSpace/longsize;

    /*
     * truncate the values after 2 decimal places
     */
    totalSize = Math.floor(100*totalSize)/100;
    freeSpace = Math.floor(100*freeSpace)/100;

    double usedSize = totalSize - freeSpace;
    // With a total of 7.45 GB and 3.21 GB free, used is 4.24 and 4.24/7.45*100 is 56.9, cut to 56
    // for the bar.
    int used_percent = (int) ((usedSize/totalSize)*100);
    pbarh.setProgress(used_percent);

    java.lang.String totalSize_str = Double.toString(totalSize) + "GB";
    java.lang.String freeSpace_str = Double.toString(freeSpace) + "GB";
    java.lang.String space_str = "SD CARD Storage: Total =" + totalSize_str + " Free =" + freeSpace_str; 
    searchView.setText(space_str);

  }


  @Override
  public void onClick(View v) 
  {
    if (v == searchBtn )
    {
      searchString = searchEdit.getText().toString().trim();
      // A blank entry, or the literal hint text in any case, is refused before any thread starts.
      if (searchString.equalsIgnoreCase("") || searchString.equalsIgnoreCase("Pattern to search") ) {
        Toast.makeText(getApplicationContext(), "Error: Specify pattern to search", Toast.LENGTH_LONG).show();
      }
      else {
        searchTxtView.setVisibility(View.VISIBLE);
        pbar.setVisibility(ProgressBar.VISIBLE);  
        // The old results, and matches an earlier search still has queued, are cleared before the
        // thread starts, so results from this run are appended to an empty list.
        // A search still between its check and its send finishes the send before this.
        synchronized (handler) { feedThread = null; }
        objList.clear();
        // Only queued matches, which carry what 1, are removed here; messages with other codes
        // stay queued.
        handler.removeMessages(1);
        aa.notifyDataSetChanged();

        // Every search starts from the external storage root.
        srcDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Drop out and run in background
        feedThread = new Thread(new Runnable() {
          public void run() {
            exploreFiles(srcDir, searchString);
          }
        });
        feedThread.start();
      }
    }
  }

  /**
   * Runs on the search thread: compiles the pattern, walks the whole tree into a local list, then
   * sends each match, so nothing reaches the screen until the walk ends. A bad pattern sends a
   * toast with the regex error description and then CLOSE_PBAR, and any other exception still
   * sends CLOSE_PBAR so the spinner goes away.
   */
  public void exploreFiles(java.lang.String srcDir, java.lang.String searchString)
  {
    ArrayList<DirObj> thObjList = new ArrayList<DirObj>();

    try
    {
      File srcDirFile = new File(srcDir);
      // Matching uses find(), so the pattern may hit anywhere in a name: "jpg" matches
      // "IMG_1.JPG".
      Pattern searchPattern = Pattern.compile(searchString, Pattern.CASE_INSENSITIVE);
      Message msg;
      getExplorerDirSize(srcDirFile, thObjList, searchPattern);
      boolean msgsent = false;
      for(DirObj tmpobj : thObjList)
      {
        msg = handler.obtainMessage(1, tmpobj);
        synchronized (handler) {
          // Testing and sending under the handler lock means that once onClick has cleared
          // feedThread, a replaced thread cannot send one more match after the list is emptied; it
          // returns at once.
          if (Thread.currentThread() != feedThread) return;
          handler.sendMessage(msg);
        }
        msgsent = true;
      }
      // With no matches the handler still needs one message to hide the spinner.
      if (msgsent == false)
      {
        msg = handler.obtainMessage(CLOSE_PBAR);
        handler.sendMessage(msg);
      }
    }
    catch (PatternSyntaxException exception)
    {
      // Syntax error in the regular expression
      Message msg = handler.obtainMessage(1, "Error: Invalid regular expression pattern: " + exception.getDescription() );
      // The message is obtained with code 1 and then switched to PRINT_TOAST, so the handler shows
      // the text instead of casting it to DirObj.
      msg.what = PRINT_TOAST;
      handler.sendMessage(msg);
      msg = handler.obtainMessage(CLOSE_PBAR);
      handler.sendMessage(msg);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      Message msg = handler.obtainMessage(CLOSE_PBAR); //Close it always
      handler.sendMessage(msg);
    }
    
  }	
  /**
   * Walks the tree depth first, testing only the last part of each entry's name. The starting
   * directory's own name is never tested. A child file is tested once, while a child that is not a
   * file is tested, added with a trailing separator and the directory flag, and then walked. A
   * directory that cannot be listed gives a null array and is skipped.
   */
  void getExplorerDirSize(final File dir, ArrayList<DirObj> thObjList, Pattern searchPattern)
  {
    // A file is reached here only when the path passed in is itself a file.
    if  ( dir.isFile() )
    {
      Matcher m = searchPattern.matcher(dir.getName());
      if ( m.find() )
      {
        DirObj dobj = new DirObj(dir.getAbsolutePath(),dir.length(), false);
        thObjList.add(dobj);
      }
    }
    else if  ( dir.isDirectory() )
    {
      File[] subFiles = dir.listFiles();
      if (subFiles != null){
        for (File file : subFiles) 
        {
          // Recursive call if it's a directory
          if(file.isFile())
          {
            Matcher m = searchPattern.matcher(file.getName());
            if ( m.find() )
            {
              DirObj dobj = new DirObj(file.getAbsolutePath(),file.length(), false);
              thObjList.add(dobj);
            }
          }
          else
          {
            Matcher m = searchPattern.matcher(file.getName());
            if ( m.find() )
            {
              // The trailing separator marks the path as a directory in the list.
              DirObj dobj = new DirObj(file.getAbsolutePath() + File.separator,file.length(), true);
              thObjList.add(dobj);
            }
            // A child that is neither file nor directory matches neither branch in the recursive
            // call, which then adds nothing.
            getExplorerDirSize(file.getAbsoluteFile(), thObjList, searchPattern);
          }
        }
      }
    }
  }

  /**
   * Custom adapter to display the matched objects with their size,
   * 	or a directory marker for directories.
   */
  private class myArrayAdapter<T> extends ArrayAdapter<T>
  {
    int resource;

    public myArrayAdapter(Context context, int _resource, ArrayList<T> items) {
      super(context, _resource, items);
      resource = _resource;
    }
    /**
     * Rows show the full path. A file row shows its size divided by 1024 with a KB suffix, and a
     * directory row shows a marker, with ".." given the parent label.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
      LinearLayout newView;
      if (convertView == null) 
      {  
        // if it's not recycled, initialize some attributes
        newView = new LinearLayout(getContext());
        java.lang.String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
        vi.inflate(resource,newView,true);
      } 
      else 
      {
        newView = (LinearLayout)convertView;
      }

      TextView dirnameView = (TextView)newView.findViewById(R.id.dirname);
      TextView dirsizeView = (TextView)newView.findViewById(R.id.dirsize);

      DirObj dirobj = (DirObj)getItem(position);
      dirnameView.setText(dirobj.name);

      if (dirobj.isDir == false)
      {
        double sizeinKB = dirobj.size/1024;
        java.lang.String size_str = Double.toString(sizeinKB)+" KB";
        dirsizeView.setText(size_str); 
      }
      else 
      {
        if (dirobj.name.equalsIgnoreCase(".."))
        {
          dirsizeView.setText("<PARENT DIR>");
        }
        else {
          dirsizeView.setText("<DIR>");
        }
      }

      // The name and size views get the same font size, colour and typeface from MyConstants.
      dirnameView.setTextSize(MyConstants.fontSize); 
      dirnameView.setTextColor(MyConstants.fontColor);
      dirnameView.setTypeface(MyConstants.fontFamily);
      dirsizeView.setTextSize(MyConstants.fontSize); 
      dirsizeView.setTextColor(MyConstants.fontColor);
      dirsizeView.setTypeface(MyConstants.fontFamily);

      return newView;
    }
  }

}
