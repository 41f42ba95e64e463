/*
 * Lets the user pick files from the FTP server's work folder and saves their names for a later
 * download. onCreate reads the host, user, password and folder from the FTPCONFIG preferences and,
 * if all are set, starts a worker thread that runs exploreRemoteHostFiles. That method calls
 * ftpconnect and then getExplorerDirSize, and hands each listed file to the main thread as a
 * DATA_MSG. The main-thread handler is the only place that changes objList, the adapter's backing
 * list; it also shows toasts and dismisses the progress dialog that the worker opens through
 * runOnUiThread. The close button's onClick joins the checked names with newlines, stores them
 * under FTPDOWNLOADLIST and finishes with RESULT_OK or RESULT_CANCELED.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class SelectFileListForDownload extends ListActivity 
                                    implements View.OnClickListener
{

  /**
   * Connection settings, read once in onCreate from the FTPCONFIG preferences and afterwards read
   * by the worker thread.
   */
  String ftphost;
  String ftpuser;
  String ftppassword;
  String ftpRemoteWorkDir;
  Boolean isFTP = false;
  Boolean isSFTP = false;
  
  Button close;
  ListView listView;
  TextView spaceView;
  ProgressBar pbar;
  ProgressBar pbarh;
  TextView dirTxtView;
  ListView dirListView;
  ArrayList<DirObj>objList;
  myArrayAdapter<DirObj> aa;
  String srcDir;
  /**
   * Message codes for handler; CLOSE_PBAR has no case of its own, but like every message it still
   * goes through the common step that hides the progress bar and loading text.
   */
  static final int CLOSE_PBAR = 10;
  static final int TOAST_MSG = 20;
  static final int CLOSE_DIALOG = 30;
  static final int DATA_MSG = 40;
  /**
   * Progress dialog shown from the worker through runOnUiThread; each show replaces this
   * reference, so CLOSE_DIALOG dismisses the one shown last.
   */
  ProgressDialog MyDialog = null;
  Context context = null;
  
  /* Android images */
  Drawable android_img;
  Drawable folder_img;
  Drawable text_img;
  Drawable audio_img;
  Drawable image_img;
  Drawable html_img;
  Drawable pdf_img;
  Drawable swf_img;
  Drawable tar_img;
  Drawable zip_img;
  Drawable xml_img;
  Drawable database_img;
  Drawable encrypt_img;
  Drawable xls_img;
  
  /**
   * Created with the activity on the main thread, so its messages run there; the worker thread
   * never touches views or objList directly and only sends messages here.
   */
  Handler handler = new Handler()
  {
    @Override
        public void handleMessage( Message msg )
        {
    	  {
    			// Every message, including toasts and dialog closing, first hides the loading text
    			// and progress bar and refreshes the list.
    			dirTxtView.setVisibility(View.GONE);
                pbar.setVisibility(View.GONE);
                aa.notifyDataSetChanged();
                switch(msg.what)
                {
    	          case TOAST_MSG:
    	        	  Toast.makeText(getApplicationContext(),
    	                      msg.obj.toString(),
    	                      Toast.LENGTH_LONG)
    	                      .show();
    	        	  break;
                  case CLOSE_DIALOG:
                	  if(MyDialog != null)
                		  try{
                			  // Any exception from dismiss is discarded; several CLOSE_DIALOG
                			  // messages can arrive in one run, since ftpconnect and
                			  // exploreRemoteHostFiles each send at least one.
                			  MyDialog.dismiss();
                		  }catch(Exception e){}
                	  break;
    	          case DATA_MSG:
                  // The row is added after the common refresh, so the list is told again here.
                  objList.add((DirObj)(msg.obj));
                  aa.notifyDataSetChanged();
               }
             }  
        }
   };

   /**
    * Picks an icon by the name's ending; tests run in order, the first match wins and most are
    * case-sensitive. For example "song.mp3" gives audio_img, "photo.Jpg" matches no image test and
    * falls through to text_img, and "backup.tar.enc" fails the ".tar" test and gets encrypt_img.
    * The fields are null until loadIcons has run.
    */
   Drawable getIcon4file(String fileExtention)
   {
       Drawable image;
       
       if( fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG")  ||
           fileExtention.endsWith("GIF") || fileExtention.endsWith("gif") || 
           fileExtention.endsWith("PNG") || fileExtention.endsWith("png") ||
           fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")) 
          image = image_img;
        else if ( 
           fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") ||
           fileExtention.endsWith("m4a") || fileExtention.endsWith("mp3") ||
           fileExtention.endsWith("mid") || fileExtention.endsWith("xmf") ||
           fileExtention.endsWith("mxmf")|| fileExtention.endsWith("rtttl")||
           fileExtention.endsWith("rtx") || fileExtention.endsWith("ota") ||
           fileExtention.endsWith("imy") || fileExtention.endsWith("ogg") ||
           fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")
          ) 
         image = audio_img;
        else if(fileExtention.endsWith("zip")) 
      	  image = zip_img;
        else if( fileExtention.endsWith(".apk") )  
        	image = android_img;
        else if (fileExtention.endsWith("htm")||fileExtention.endsWith("html")) 
        	image = html_img ;
        else if(fileExtention.endsWith("xml")) 
        	image = xml_img ;
        else if(fileExtention.endsWith("pdf")) 
        	image = pdf_img;
        else if(fileExtention.endsWith("swf")) 
        	image = swf_img;
        else if( (fileExtention.endsWith("sqlite")) || (fileExtention.endsWith("SQLITE")) ) 
        	image = database_img;
        else if(fileExtention.endsWith(".tar")) 
        	image = tar_img;
        else if(fileExtention.endsWith(".enc")) 
        	image = encrypt_img;
        else if((fileExtention.endsWith("xls"))  || (fileExtention.endsWith("xll"))  ||
        		(fileExtention.endsWith("xlm"))  || (fileExtention.endsWith("xlw"))  ) 
        	image = xls_img;
        else image = text_img;
    	
   	return image;
   }

   /**
    * Fills the drawable fields that getIcon4file chooses from; it has to run before that method
    * returns a usable icon.
    */
   public void loadIcons()
   {
        android_img = getResources().getDrawable(R.drawable.android32x32);
        folder_img  = getResources().getDrawable(R.drawable.folder32x32);
        text_img    = getResources().getDrawable(R.drawable.file32x32);
        audio_img   = getResources().getDrawable(R.drawable.audio32x32);
        image_img   = getResources().getDrawable(R.drawable.image32x32);
        html_img    = getResources().getDrawable(R.drawable.html32x32);
        pdf_img     = getResources().getDrawable(R.drawable.pdf32x32);
        swf_img     = getResources().getDrawable(R.drawable.swf32x32l);   
        zip_img     = getResources().getDrawable(R.drawable.zip32x32);
        tar_img     = getResources().getDrawable(R.drawable.tar32x32);
        xml_img     = getResources().getDrawable(R.drawable.xml32x32);
        database_img= getResources().getDrawable(R.drawable.database32x32);
        encrypt_img = getResources().getDrawable(R.drawable.encrypt32x32);
        xls_img     = getResources().getDrawable(R.drawable.xls32x32);
    }

   @SuppressWarnings("unchecked")
   @Override
   public void onCreate(Bundle savedInstanceState) 
   { 
      super.onCreate(savedInstanceState);
      setContentView(R.layout.songselection);
      context = this;
      dirTxtView = (TextView)findViewById(R.id.multichoice_txt);
      close = (Button)findViewById(R.id.close);
      close.setText("Select File List For Download");
      pbar=(ProgressBar)findViewById(R.id.progressbar_multichoice);
      close.setOnClickListener(this);
      
      // Private preferences shared with the upload screen; the four strings default to null so a
      // missing key is caught below.
      SharedPreferences settings = getSharedPreferences( "FTPCONFIG", MODE_PRIVATE );
      ftphost = settings.getString( "FTPHOST", null);
      ftpuser = settings.getString( "FTPUSER", null);
      ftppassword = settings.getString( "FTPPASS", null);
      ftpRemoteWorkDir = settings.getString( "FTPREMWORKDIR", null);
      isFTP = settings.getBoolean( "ISFTP", false);
      isSFTP= settings.getBoolean( "ISSFTP", false);
      
      // Checks run in the order host, user, password, folder, so only the first missing value is
      // reported; each case cancels and finishes without starting the worker, leaving objList and
      // aa null.
      if(ftphost == null )
      {
        Toast.makeText(getApplicationContext()
                        ,"FTP Host information is not set! Save FTP Configuartion then click on 'Test connection' "
                        ,Toast.LENGTH_LONG)
                       .show();

        setResult(Activity.RESULT_CANCELED);
        finish();
      }
      else 
      if(ftpuser == null)
      {
        Toast.makeText(getApplicationContext()
                      ,"FTP User information is not set! Save FTP Configuartion then click on 'Test connection' "
                      ,Toast.LENGTH_LONG)
                    .show();

        setResult(Activity.RESULT_CANCELED);
        finish();
      }
      else 
      if(ftppassword == null)
      {
        Toast.makeText(getApplicationContext()
                        ,"FTP Password information is not set! Save FTP Configuartion then click on 'Test connection' "
                        ,Toast.LENGTH_LONG)
                       .show();

          setResult(Activity.RESULT_CANCELED);
          finish();
      }  
      else 
      if(ftpRemoteWorkDir == null)
        {
          Toast.makeText(getApplicationContext()
                        ,"FTP Remote Host Folder information is not set! Save FTP Configuartion then click on 'Test connection' "
                        ,Toast.LENGTH_LONG)
                       .show();

          setResult(Activity.RESULT_CANCELED);
          finish();
        }
    
      else
      {  
         // The adapter wraps objList directly, so rows the handler appends appear after
         // notifyDataSetChanged.
         objList = new ArrayList<DirObj>();
         aa = new myArrayAdapter<DirObj>(this,
                         R.layout.checkable_objitem, objList);
         setListAdapter(aa);

         listView = getListView();
         // Multiple choice lets the list track checked rows itself; onClick reads them back by
         // position.
         listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
         listView.setItemsCanFocus(false);
         
         // Network work runs off the main thread; results come back only through handler and
         // runOnUiThread.
         Thread ftpThread = new Thread( new Runnable()
         {

           @Override
           public void run() 
           {
             exploreRemoteHostFiles();
            }
         });

       ftpThread.start();
      }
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
        	  // Keys are list positions and values say whether each is checked now; a row checked
        	  // then unchecked can remain with false, which is why isChecked is tested. For
        	  // {0:false, 2:true} only objList.get(2) is appended.
        	  SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

              if( checkedItems == null )
              {
                   Toast.makeText(this,"File list not selected!", Toast.LENGTH_LONG).show();
                   finish();
              }
              else
              {
                int checkedItemsCount = checkedItems.size();

                // Each selected name is followed by a newline, e.g. "a.txt\nb.log\n"; the names
                // are bare remote names in the work folder, as getExplorerDirSize stores them.
                StringBuffer sb = new StringBuffer(512);
                boolean filesSelected = false;
                
                for ( int i = 0; i < checkedItemsCount; i++ ) 
                {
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
      
                   // Replaces any earlier list; commit writes synchronously, so the list is stored
                   // before finish delivers RESULT_OK.
                   edit.putString( "FTPDOWNLOADLIST", sb.toString());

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
   /**
    * Shows each DirObj's name in a checkable_objitem row and hides the row's size field.
    */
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

                   // Reuses a recycled row when the list offers one and inflates a new one only
                   // otherwise.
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

                  // getAbsolutePath resolves a relative name against the process's current
                  // directory, so a bare remote name is shown with that prefix.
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
    * Runs on the worker thread: connects, lists the work folder into a private list, and posts
    * each non-directory entry to handler as a DATA_MSG, so objList is only changed on the main
    * thread.
    */
   public void exploreRemoteHostFiles()
   {
      FTPClient ftp = new FTPClient();
      
      boolean msgsent = false;
      Message msg;
      

      ArrayList<DirObj> thObjList = new ArrayList<DirObj>();
      
      try
      {
        // ftpconnect reports failure by leaving ftp disconnected, so the isConnected test below
        // decides whether listing happens.
        ftpconnect(ftp);

        if(ftp == null) return;
        if (ftp.isConnected()) 
        {
            // The dialog must be created on the main thread; this post is queued on the main
            // looper ahead of the later CLOSE_DIALOG, so the dismissal runs after it.
            runOnUiThread(new Runnable() 
            {
                @Override
                   public void run() 
                   {
            	       MyDialog = ProgressDialog.show(context," ","Getting File List. Please wait ... ", true);
                   }
            });
            
        	getExplorerDirSize(ftp, thObjList );
        	
        	// Only files are listed, directories are skipped
        	for(DirObj tmpobj : thObjList)
        	{
        		if(tmpobj.isDir) 
        		{
                	continue;
                }
                msg = handler.obtainMessage(DATA_MSG, tmpobj);
                handler.sendMessage(msg);
                msgsent = true;
        	}
            // With no files found, CLOSE_PBAR is still sent so the handler hides the loading
            // indicators.
            if(msgsent == false)
            {
               msg = handler.obtainMessage(CLOSE_PBAR);
               handler.sendMessage(msg);
            }
        }

       } catch(Exception e) {
               e.printStackTrace();
     }
      finally
      {
        // Disconnects on every path, including after a listing error; errors from disconnect are
        // ignored.
        if (ftp != null && ftp.isConnected()) 
        {
              try {
            	      ftp.disconnect();
              }  catch (IOException f) {
                  // do nothing
              }
      	  }
        // Asks the main thread to close the dialog whether listing succeeded, failed or threw.
        handler.sendEmptyMessage(CLOSE_DIALOG);
      }
   }
   /**
    * Lists the remote folder that ftpconnect made current and appends one DirObj per regular file
    * with its size and isDir false; other entries are not added. On a listing error it toasts the
    * folder name, closes the dialog and leaves thObjList unchanged.
    */
   void getExplorerDirSize(FTPClient ftp, ArrayList<DirObj> thObjList )
   {
           
           FTPFile[] subFiles = null;
           
           try 
           {
        	       subFiles = ftp.listFiles();
            	   if (subFiles == null) return;
      
          } 
         catch (IOException e) 
         {
		            e.printStackTrace();
            	
            	// The what of 1 given here is overwritten with TOAST_MSG on the next line; only
            	// obj, the text, is kept. The same pattern is used in ftpconnect.
            	Message msg= handler.obtainMessage(1, "Failed to get file list in folder " + ftpRemoteWorkDir);
            	msg.what=TOAST_MSG;
            	handler.sendMessage(msg);
            	handler.sendEmptyMessage(CLOSE_DIALOG);
            	
                return;
         }
            for (FTPFile file : subFiles) 
            {
            	if( file.isFile()==true )
            	{
                   long size = file.getSize();
                   
                   DirObj dobj = new DirObj( file.getName(), size,false); //false-> not a directory
                   thObjList.add(dobj);
            	}
           }
   }
   /**
    * Connects, logs in, switches to passive mode and enters the work folder. On a refused
    * connection or a failed login or folder change it toasts and returns with ftp disconnected,
    * which the caller detects through isConnected().
    */
   public void ftpconnect(FTPClient ftp)
   {
      int reply;
      
      runOnUiThread(new Runnable() 
      {
            @Override
            public void run() 
            {
            	  MyDialog = ProgressDialog.show(context," ", 
                          "FTP Connection is in progress. Please wait ... ", true);
            }
      });
      
      try
      {
          // connect alone does not prove acceptance; the server's greeting reply code is checked
          // next, and anything outside the 2xx completion range counts as refused.
          ftp.connect(ftphost);
          Log.v("DEBUG","Connected to " + ftphost + ".");
          // After connection attempt, you should check the reply code to
          // verify success.
          
          reply = ftp.getReplyCode();

          if(!FTPReply.isPositiveCompletion(reply))
          {
                  ftp.disconnect();
                  Message msg= handler.obtainMessage(1
                                  ,"FTP server refused connection.");
                  msg.what=TOAST_MSG;
                  handler.sendMessage(msg);
                  
                  handler.sendEmptyMessage(CLOSE_DIALOG);

                return;
          }
      } 
      catch(IOException e) 
      {
         // Closes a half-open connection before reporting, so the caller sees isConnected as
         // false.
         if( ftp.isConnected())
         {
             try {
                   ftp.disconnect();
                 } catch(IOException f) 
                   {
                   }
         }
         e.printStackTrace();
         Message msg= handler.obtainMessage(1
                           ,"Could not connect to server.");
         msg.what=TOAST_MSG;
         handler.sendMessage(msg);
         
         handler.sendEmptyMessage(CLOSE_DIALOG);
         return;
      }
      try
      {
           if(!ftp.login(ftpuser,ftppassword))
           {
                 ftp.logout();
                 ftp.disconnect();
                 Message msg= handler.obtainMessage(1
                                 ,"User name or password information is incorrect.");
                 msg.what=TOAST_MSG;
                 handler.sendMessage(msg);
                 
                 handler.sendEmptyMessage(CLOSE_DIALOG);
                 return;
           }
           Log.v( "FTPCONN","Remote system is " + ftp.getSystemName());
           
           // Passive mode makes the client open the data connection, and it is set before
           // listFiles needs one.
           ftp.enterLocalPassiveMode();
           
           if(ftpRemoteWorkDir != null)
           {
                // Creates the folder if absent; the result is not checked, so an existing folder
                // passes on to changeWorkingDirectory, which is the test that decides success.
                ftp.makeDirectory(ftpRemoteWorkDir);
                if(!ftp.changeWorkingDirectory(ftpRemoteWorkDir))
                {
                  Message msg= null;
                  ftp.logout();
                  ftp.disconnect();
                  msg= handler.obtainMessage(1
                                  ,"Cannot switch Current Workding Directory on remote host to "+ftpRemoteWorkDir);
                  msg.what=TOAST_MSG;
                  handler.sendMessage(msg);
                  
                  handler.sendEmptyMessage(CLOSE_DIALOG);
                  return;
                }
           }
           Message msg=null;
           msg= handler.obtainMessage(1,"FTP connection made successfully.");
           msg.what=TOAST_MSG;
           handler.sendMessage(msg);
     }
     catch(FTPConnectionClosedException e)
     {
       Message msg= handler.obtainMessage(1
                       ,"Server closed connection.");
       msg.what=TOAST_MSG;
       handler.sendMessage(msg);
       e.printStackTrace();
       return;
     }
     catch(IOException e)
     {
       // Other I/O errors during login or the folder change are only printed, with no toast.
       e.printStackTrace();
       return;
     }
     finally
     {
       // Runs on every exit, including success and the early returns that already sent
       // CLOSE_DIALOG, so the connecting dialog is asked to close before listing starts.
       handler.sendEmptyMessage(CLOSE_DIALOG);
     }
   }
}
