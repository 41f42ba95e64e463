/*
 * Shows the storage reports menu: a fixed list of report labels, each drawn with an icon, above a
 * bar and a line of text giving the external storage's used share and its total and free space in
 * GB. onCreate builds the label list, loads the icons and empties the COPYPASTE preferences.
 * onStart reads the storage state and space again each time the screen starts. Both the adapter,
 * when it picks a row icon, and the tap handler, when it picks a report to open or closes the
 * screen, work by comparing the row's label text.
 */
package com.talnevan.net.android.storagereport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Reports extends BaseListActivity 
{
  java.lang.String targetObj = null;
  
  //Drawables for the icons to be loaded
  Drawable folder48_img;
  Drawable reports_img;
  Drawable exit48_img;
  Drawable jukebox_img;
  Drawable movie_img;
  Drawable camera_img;
  Drawable file_img;
  
  //SD Card related information
  File sdpath; 
    
  //Text widget for SD card space  
  TextView spaceView;  
  
  //Progressbar widget for SD card space
  ProgressBar pbar; 
  
  //ArrayList and ArrayAdapter for the list of reports
  ArrayList<java.lang.String> ListItems; 
  /**
   * Built over ListItems, and its getView reads ListItems by position rather than through getItem,
   * so rows and labels come from the same list.
   */
  myArrayAdapter<java.lang.String> aa; 
  
  @Override
  public void onCreate(Bundle icicle) { 
    super.onCreate(icicle);
    setContentView(R.layout.main);
    spaceView = (TextView)findViewById(R.id.main_space_stats);
    pbar = (ProgressBar)findViewById(R.id.progressbar_Horizontal);
    showAd();
    
    // The order of these adds is the order on screen; the tap handler and the icon lookup match by
    // label text, not by position, so a reorder needs no change there.
    ListItems = new ArrayList<java.lang.String>();
    ListItems.add(getString(R.string.reports_foldersortsize));
    ListItems.add(getString(R.string.reports_filesortsize));
    ListItems.add(getString(R.string.reports_filemodtime));
    ListItems.add(getString(R.string.reports_imagetime));
    ListItems.add(getString(R.string.reports_mediatime));
    ListItems.add(getString(R.string.storagereport_close));

    // The icons are loaded before the adapter is set, so the fields getIcon4file returns are
    // filled by the time rows are drawn.
    loadIcons();
    aa = new myArrayAdapter<java.lang.String>(this,R.layout.simplelistelement, ListItems);
    setListAdapter(aa);
    
    sdpath = Environment.getExternalStorageDirectory();

    /*
     * Cancel all the copy/paste actions
     */
    {
      // Every key in the private COPYPASTE preferences is cleared each time this screen is
      // created, so no copy or paste choice carries past it.
      SharedPreferences settings = getSharedPreferences("COPYPASTE", MODE_PRIVATE);
      SharedPreferences.Editor edit = settings.edit();
      edit.clear();
      edit.commit();
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    //print space information of SD card
    java.lang.String state = Environment.getExternalStorageState();
    // The path and state are read again here, not only in onCreate, so each start shows current
    // figures.
    sdpath = Environment.getExternalStorageDirectory();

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

    // Any state other than mounted or mounted read-only stops here with a long toast, and
    // read-only stops at the next check, so the bar and text keep whatever they showed before.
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
    double blockCount = stat.getBlockCount();
    double blockSize = stat.getBlockSize();

    // The cast to double comes before the multiply, so a large block count times the block size is
    // not done in int arithmetic.
    double totalSize = (double)stat.getBlockCount() * stat.getBlockSize();
    double freeSpace = (double)stat.getAvailableBlocks() * stat.getBlockSize();
    // 1024*1024*1024 is 1073741824, which still fits in an int; dividing by it gives binary
    // gigabytes.
    double longsize = 1024*1024*1024;
    totalSize = totalSize/longsize;
    freeSpace = freeSpace/longsize;

    /*
     * truncate the values after 2 decimal places
     */
    totalSize = Math.floor(100*totalSize)/100;
    // Both figures are cut, not rounded, to two places: 8,000,000,000 bytes is 7.4505... GB,
    // 745.05 floors to 745, and the total becomes 7.45.
    freeSpace = Math.floor(100*freeSpace)/100;
    double usedSize = totalSize - freeSpace;
    // With a total of 7.45 and 3.21 free, used is 4.24, and 4.24/7.45*100 is 56.9, which the cast
    // cuts to 56 for the bar.
    int used_percent = (int) ((usedSize/totalSize)*100);
    pbar.setProgress(used_percent);

    java.lang.String totalSize_str = Double.toString(totalSize) + "GB";
    java.lang.String freeSpace_str = Double.toString(freeSpace) + "GB";
    java.lang.String space_str = "SD CARD Storage: Total =" + totalSize_str + " Free =" + freeSpace_str; 
    spaceView.setText(space_str);

  }


  /**
   * Each icon is fetched once here, so getIcon4file hands back the same Drawable objects for every
   * row.
   */
  public void loadIcons()
  {
    folder48_img = getResources().getDrawable (R.drawable.folder48x48);
    reports_img = getResources().getDrawable (R.drawable.storage_reports48x48);
    exit48_img = getResources().getDrawable (R.drawable.exit48x48);
    jukebox_img = getResources().getDrawable (R.drawable.music48x48);
    movie_img = getResources().getDrawable (R.drawable.movie48x48);
    camera_img = getResources().getDrawable (R.drawable.camera48x48);
    file_img = getResources().getDrawable (R.drawable.file48x48);
  }

  /**
   * Compares the label with each report string in turn. Both file reports share the file icon, and
   * a label that matches none of them falls back to the folder icon, so a null result can come
   * only from icons that have not been loaded yet.
   */
  Drawable getIcon4file(java.lang.String listtext)
  {
    Drawable image = null;
    if (listtext.equals(getString(R.string.reports_foldersortsize))) 
    {
      image = folder48_img;
    }
    else if (listtext.equals(getString(R.string.reports_filesortsize))) 
    {
      image = file_img;
    }
    else if (listtext.equals(getString(R.string.reports_filemodtime))) 
    {
      image = file_img;
    }
    else if (listtext.equals(getString(R.string.reports_imagetime))) 
    {
      image = camera_img;
    }
    else if (listtext.equals(getString(R.string.reports_mediatime))) 
    {
      image = movie_img;
    }
    else if (listtext.equals(getString(R.string.storagereport_close))) 
    {
      image = exit48_img;
    }
    else 
    {
      image = folder48_img;
    }

    return image;
  }

  /**
   * Custom adapter to display an icon for each report item.
   */
  private class myArrayAdapter<T> extends ArrayAdapter<T>
  {
    /**
     * Layout id inflated for each new row.
     */
    int resource;

    public myArrayAdapter(Context context, int _resource, ArrayList<T> items) {
      super(context, _resource, items);
      resource = _resource;
    }
    /**
     * Builds a fresh LinearLayout and inflates the row layout into it, or reuses a recycled view,
     * then sets the label, puts the icon to the left of the text and applies the shared font size,
     * colour and typeface from MyConstants. The cast of a recycled view holds because this adapter
     * makes every row it creates a LinearLayout.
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

      TextView test = (TextView)newView.findViewById(R.id.test4listelem);
      test.setText(ListItems.get(position).toString());
      Drawable image = getIcon4file(ListItems.get(position).toString());
      if (image != null) {
        test.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
      }
      test.setTextSize(MyConstants.fontSize); 
      test.setTextColor(MyConstants.fontColor);
      test.setTypeface(MyConstants.fontFamily);

      return newView;
    }
  }


  /**
   * Matches the tapped label against each report string. The image and media reports open the same
   * filtered report activity and differ only in the FileType extra, IMAGES or MEDIA. The close
   * item finishes this activity, and an unmatched label does nothing.
   */
  @Override
  public void onListItemClick( ListView parent, View v, int position, long id) { 
    if ( ListItems.get(position).equals(getString(R.string.reports_foldersortsize)) )
    {
      Intent intent = new Intent(this, DirectoryReport.class);
      startActivity(intent);	
    }
    else if ( ListItems.get(position).equals(getString(R.string.reports_filesortsize)) )
    {
      Intent intent = new Intent(this, FileReport.class);
      startActivity(intent);	
    }
    else if ( ListItems.get(position).equals(getString(R.string.reports_filemodtime)) )
    {
      Intent intent = new Intent(this, FileReportLastModified.class);
      startActivity(intent);	
    }
    else if ( ListItems.get(position).equals(getString(R.string.reports_imagetime)) )
    {
      Intent intent = new Intent(this, FileReportByFilter.class);
      intent.putExtra("FileType", "IMAGES");
      startActivity(intent);	
    }
    else if ( ListItems.get(position).equals(getString(R.string.reports_mediatime)) )
    {
      Intent intent = new Intent(this, FileReportByFilter.class);
      intent.putExtra("FileType", "MEDIA");
      startActivity(intent);	
    }
    else if ( ListItems.get(position).equals(getString(R.string.storagereport_close)) )
    {
      finish();
    }
  }

}
