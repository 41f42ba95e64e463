/*
 * Lets the user pick local files for a later upload and saves their paths. onCreate sets up a
 * multiple-choice list and starts a worker thread running getFileReport. That method walks
 * external storage through getDirSize, sorts the found files newest first and posts each one to
 * the main-thread handler, which appends it to objList and refreshes the adapter. The close
 * button's onClick joins the checked absolute paths with newlines, stores them under FTPUPLOADLIST
 * in the FTPCONFIG preferences and finishes with RESULT_OK, or RESULT_CANCELED when nothing is
 * checked.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectFileListForFTP extends ListActivity 
                                        implements View.OnClickListener
{
  
  Button close;
  ListView listView;
  TextView spaceView;
  ProgressBar pbar;
  ProgressBar pbarh;
  TextView dirTxtView;
  ListView dirListView;
  Button songselectall_close;
  ArrayList<DirObj>objList;
  myArrayAdapter<DirObj> aa;
  String srcDir;
  /**
   * These are the only codes handler tests for; a message with any other what is taken to carry a
   * DirObj.
   */
  static final int CLOSE_PBAR = 10;
  static final int TOAST_MSG = 20;

  /**
   * Runs on the main thread: a TOAST_MSG only shows its text, while every other message hides the
   * loading text and progress bar, appends msg.obj unless it is CLOSE_PBAR, and refreshes the
   * adapter.
   */
  Handler handler = new Handler()
  {
    @Override
        public void handleMessage( Message msg )
        {
          if( msg.what == TOAST_MSG )
                  Toast.makeText(getApplicationContext()
                                   ,msg.obj.toString()
                                   ,Toast.LENGTH_LONG)
                                  .show();
          else
          {
            dirTxtView.setVisibility(View.GONE);
            pbar.setVisibility(View.GONE);
            if(msg.what != CLOSE_PBAR)objList.add((DirObj)(msg.obj));
            aa.notifyDataSetChanged();
          }
        }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) 
   { 
      super.onCreate(savedInstanceState);
      setContentView(R.layout.songselection);
      dirTxtView = (TextView)findViewById(R.id.multichoice_txt);
      close = (Button)findViewById(R.id.close);
      
      close.setText("Select File List For Upload");
      
      // The second button of the shared songselection layout is hidden; only close is used on this
      // screen.
      songselectall_close = (Button)findViewById(R.id.songselectall_close);
      songselectall_close.setVisibility(View.GONE);
      pbar=(ProgressBar)findViewById(R.id.progressbar_multichoice);
      close.setOnClickListener(this);
                  
      objList = new ArrayList<DirObj>();
      aa = new myArrayAdapter<DirObj>(this
                      ,R.layout.checkable_objitem
                      ,objList);

      setListAdapter(aa);
      listView = getListView();
      listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      listView.setItemsCanFocus(false);

        
      // The storage walk runs off the main thread, and entries reach objList only through handler.
      Thread feedThread = new Thread( new Runnable()
        {
              @Override
              public void run()
              {
                getFileReport();
              }
        });
      feedThread.start();
   }
   @Override
   protected void onStart()
   {
          super.onStart();
   }
   public void onClick(View v)
   {
          if(v==close)
          {
              //get all selected items
              SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

              if( checkedItems == null )
              {
                   Toast.makeText(this,"File list not selected!", Toast.LENGTH_LONG).show();
                   finish();
              }
              else
              {
                int checkedItemsCount = checkedItems.size();

                StringBuffer sb = new StringBuffer(512);
                boolean filesSelected = false;
                
                for ( int i = 0; i < checkedItemsCount; i++ ) 
                {
                   // Positions match objList indexes because entries are appended in the order
                   // getFileReport sends them; unchecked positions can remain in the array with
                   // false, hence the isChecked test.
                   int position = checkedItems.keyAt( i );
                   boolean isChecked = checkedItems.valueAt( i );
                   if ( isChecked ) 
                   {
                    DirObj dirobj = objList.get(position);
                    sb.append(dirobj.name + "\n" );
                    filesSelected = true;
                   }
                }
                if(filesSelected)
                {
                   SharedPreferences settings = getSharedPreferences( "FTPCONFIG", MODE_PRIVATE );
                   SharedPreferences.Editor edit = settings.edit();
      
                   // Stores the absolute local paths, each followed by a newline, replacing any
                   // earlier upload list; commit writes before finish returns the result.
                   edit.putString( "FTPUPLOADLIST", sb.toString());

                   edit.commit();
                   setResult(Activity.RESULT_OK);
                }
                else
                {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
              }
        }
   }
   private class myArrayAdapter<T> extends ArrayAdapter<T>
       {
             int resource;

             public myArrayAdapter( Context context
                                     , int _resource
                                     , List<T> items) 
             {
                 super(context, _resource, items);
                 resource = _resource;
             }

             @Override
             public View getView( int position
                                    , View convertView
                                    , ViewGroup parent)  
             {
                   View newView;

                   if (convertView == null) 
                   {
                           String inflater = Context.LAYOUT_INFLATER_SERVICE;
                           LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
                           newView = vi.inflate(resource, null);
                   } 
                   else 
                      newView = convertView;

                   TextView dirnameView = (TextView) newView.findViewById(R.id.dirname); 
                  CheckBox box  = (CheckBox) newView.findViewById(R.id.itemCheckBox);
                   TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize); 

                   DirObj dirobj =
                           (DirObj) getItem(position);         

                   // Names are already absolute paths from getDirSize, so getAbsolutePath returns
                   // them unchanged.
                   File file = new File(dirobj.name);

                   // Set the text of the TextView 
                   dirnameView.setText(file.getAbsolutePath());
                   dirsizeView.setVisibility(View.GONE);
                                
                   return newView;
            }

            @Override
            public boolean hasStableIds()
            {
                return true;
            }
     }
   /**
    * Collects every non-hidden file under external storage, sorts the list and posts each entry;
    * an exception anywhere in the walk or the posting is printed and ends the run.
    */
   public void getFileReport()
   {
      ArrayList<DirObj> thFileList = new ArrayList<DirObj>();

      try
      {
                File sdpath = Environment.getExternalStorageDirectory();

                getDirSize(sdpath,thFileList);
                
                	// Sort, most recently modified first
                	try
                	{
                		// Sorts descending by lastModified, so times 300, 100, 200 come out as
                		// 300, 200, 100; if the sort throws, the error is ignored and the unsorted
                		// order is posted.
                		Collections.sort( thFileList, new Comparator(){
                		public int compare( Object o1, Object o2 )
                		{
                			if(((DirObj)o2).lastModified > ((DirObj)o1).lastModified)
                				return 1;
                			else if(((DirObj)o2).lastModified < ((DirObj)o1).lastModified)
                				return -1;
                			else 
                				return 0;
                		}});
                	}
                	catch(Exception e)
                	{
                	}
                		// Sort ends
                
                boolean msgsent = false;
                Message msg;
                
                for(DirObj tmpobj : thFileList)
                {
                 // what is 1, which is neither TOAST_MSG nor CLOSE_PBAR, so handler appends
                 // tmpobj.
                 msg = handler.obtainMessage(1, tmpobj);
                 handler.sendMessage(msg);
                 msgsent = true;
                }
                // An empty walk still sends CLOSE_PBAR so the loading indicators are hidden.
                if(msgsent == false)
               {
                 msg = handler.obtainMessage(CLOSE_PBAR);
                 handler.sendMessage(msg);
               }
      }catch(Exception e){ e.printStackTrace(); }
   }
   /**
    * Recursively adds each non-hidden regular file as a DirObj with its absolute path, length and
    * modification time, and returns the total bytes found. Hidden files, and hidden folders with
    * all their contents, are skipped. A folder holding a.txt of 100 bytes, .cache of 50 and
    * sub/b.txt of 20 returns 120 and adds a.txt and b.txt.
    */
   long getDirSize(File dir,ArrayList<DirObj> thFileList)
   {
      long size = 0;
      long filesize;
      long lastModified;

      if (dir.isFile() && dir.isHidden() == false)
      {
         size = dir.length();
         lastModified = dir.lastModified();
         DirObj dobj = new DirObj( 
                                   dir.getAbsolutePath(), 
                                   size,
                                   lastModified);
         thFileList.add(dobj);
      } 
      else 
      if(dir.isDirectory() && dir.isHidden() == false)
      {
        File[] subFiles = dir.listFiles();
         // listFiles gives null for a folder it cannot read, which then counts as 0 bytes and adds
         // nothing.
         if (subFiles == null) return 0;

         for (File file1 : subFiles) 
         {
            if( (file1.isFile() == true) && 
                (file1.isHidden() == false )
              )  
           {
                   filesize = file1.length();
                   lastModified = file1.lastModified();
                   size += filesize;
                  DirObj dobj = new DirObj(
                                                   file1.getAbsolutePath(), 
                                                   filesize,
                                                  lastModified);
                  thFileList.add(dobj);
           }
           else 
            size +=  getDirSize(file1,thFileList);
        }
      }
      return size;
   }
}
