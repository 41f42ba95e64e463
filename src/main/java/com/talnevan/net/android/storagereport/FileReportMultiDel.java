/*
 * Lists every file found under external storage, largest first, and lets the user tick rows and
 * delete the chosen entries after a confirmation. onCreate binds an adapter to fileList in
 * multiple-choice mode and starts RefreshFileList, whose background step walks the storage tree
 * with getDirSize, sorts the result and posts each entry to handler, which appends it on the UI
 * thread. The delete button joins the checked names into one newline-separated string, and the
 * confirmation starts a thread running deleteObj, deleteObj2 and deleteObj_int in turn. Progress
 * dialogs are shown through runOnUiThread, while toasts and the final close go through handler;
 * MyDialog is the one dialog reference all these paths share.
 */
package com.talnevan.net.android.storagereport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileReportMultiDel extends BaseFragmentActivity implements View.OnClickListener {

    Context context;
    ListView listView;
    /**
     * Backing list of the adapter aa; entries are added only from handler, so it changes on the UI
     * thread, and onClick maps checked positions back into it.
     */
    ArrayList<DirObj> fileList;
    myArrayAdapter<DirObj> aa;
    /**
     * Holds whichever progress dialog is current, whether from the scan or from a delete step;
     * every closing path dismisses it before the activity finishes.
     */
    ProgressDialog MyDialog = null;
    double maxFileSizeinKB = 0;
    Button close;
    Button del_btn;
    /**
     * Message codes read by handler; the CLOSE_ACTIVITY codes finish the activity, FILE_ELEM
     * appends one scanned entry, and TOAST_MSG shows msg.obj as text.
     */
    static final int CLOSE_ACTIVITY = 1;
    static final int CLOSE_ACTIVITY4DELETE = 3;
    static final int FILE_ELEM = 4;
    static final int CLOSE_PBAR = 20;
    static final int TOAST_MSG = 30;
    private MenuInflater inflater;
    // Images for file/folder types
    Drawable folder_img;
    Drawable text_img;
    Drawable audio_img;
    Drawable image_img;
    Drawable html_img;
    Drawable swf_img;
    Drawable pdf_img;
    Drawable zip_img;
    Drawable tar_img;
    Drawable xml_img;
    Drawable database_img;
    Drawable encrypt_img;
    Drawable android_img;
    Drawable xls_img;
    private ListView mListView;
    private ActionMode mode;

    /**
     * Looks the list up once by the platform id android.R.id.list and caches it, so the layout
     * must contain a ListView with that id.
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
     * When headers or footers were added the list wraps the adapter in a HeaderViewListAdapter, so
     * this unwraps it to return the adapter that was set.
     */
    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }

    /**
     * Forwards the click to whatever item listener is registered on the list.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final ListView listView = getListView();
        AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
        listener.onItemClick(l, v, position, id);
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * even when messages come from the scan or delete threads; that is what lets those threads
     * touch views and finish the activity.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLOSE_ACTIVITY4DELETE:
                    // Dismissal errors are swallowed so that setResult and finish still run.
                    if (MyDialog != null)
                        try {
                            MyDialog.dismiss();
                        } catch (Exception e) {
                        }
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case CLOSE_ACTIVITY:
                    if (MyDialog != null)
                        try {
                            MyDialog.dismiss();
                        } catch (Exception e) {
                        }
                    setResult(RESULT_OK);
                    finish();
                    break;
                // Sent when the scan found no files; the case does nothing, and the dialog is
                // closed by onPostExecute instead.
                case CLOSE_PBAR:
                    break;
                case FILE_ELEM:
                    // Each entry arrives in its own message, so the list grows and redraws one row
                    // at a time as messages are handled.
                    final DirObj dobj = (DirObj) msg.obj;
                    fileList.add(dobj);
                    aa.notifyDataSetChanged();
                    break;
                case TOAST_MSG:
                    String message = msg.obj.toString();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Matches the end of the whole name given, which is a full path, against fixed suffixes; the
     * first branch that matches wins and anything else gets text_img. Only the case variants
     * written are matched: "/a/b.PNG" gets image_img, but "/a/song.MP3" fails the lower-case audio
     * test and falls back to text_img.
     */
    Drawable getIcon4file(String fileExtention) {
        Drawable image = null;
        if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG") || fileExtention.endsWith("GIF") || fileExtention.endsWith("gif") || fileExtention.endsWith("PNG") || fileExtention.endsWith("png") || fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")) {
            image = image_img;
        } else if (fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4") || fileExtention.endsWith("m4a") // MPEG-4 audio files
                || fileExtention.endsWith("mp3") // audio/mpeg: MPEG audio stream, layer III
                || fileExtention.endsWith("mid") // audio/midi : MIDI files
                || fileExtention.endsWith("xmf") // audio/midi : eXtensible Music Format
                || fileExtention.endsWith("mxmf") // audio/midi : Mobile XMF format
                || fileExtention.endsWith("rtttl")// audio/midi : Ring Tone
                || fileExtention.endsWith("rtx") //audio/midi : Ring Tone
                || fileExtention.endsWith("ota")     // audio/midi : Ring Tone
                || fileExtention.endsWith("imy")  //audio/midi : Ring Tone
                || fileExtention.endsWith("ogg")  // audio/ogg : Ogg... files
                || fileExtention.endsWith("wav")  // audio/x-wav : Wav files
                || fileExtention.endsWith("m4a") // audio/mp4a-latm : Mp4 audio files
        ) {
            image = audio_img;
        } else if (fileExtention.endsWith("zip")) {
            image = zip_img;
        } else if (fileExtention.endsWith("rar")) {
            image = zip_img;
        } else if (fileExtention.endsWith("htm") || fileExtention.endsWith("html")) {
            image = html_img;
        } else if (fileExtention.endsWith("xml")) {
            image = xml_img;
        } else if (fileExtention.endsWith("pdf")) {
            image = pdf_img;
        } else if (fileExtention.endsWith("swf")) {
            image = swf_img;
        } else if (fileExtention.endsWith("sqlite") || fileExtention.endsWith("SQLITE")) {
            image = database_img;
        } else if (fileExtention.endsWith(".tar")) {
            image = tar_img;
        } else if (fileExtention.endsWith(".enc")) {
            image = encrypt_img;
        } else if (fileExtention.endsWith("xls") || fileExtention.endsWith("xll") ||
                fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw")) {
            image = xls_img;
        } else {
            image = text_img;
        }
        return image;
    }

    /**
     * Fills the icon fields that getIcon4file and getView read; until this runs they are null, and
     * getView then shows no icon for files and "<DIR>" for folders.
     */
    public void loadIcons() {
        android_img = getResources().getDrawable(R.drawable.android32x32);  // apk file
        folder_img = getResources().getDrawable(R.drawable.folder32x32);  // Folder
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

    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before the findViewById calls below, or they return null.
        super.onCreate(savedInstanceState);
        inflater = getMenuInflater();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(0xFF663300));
        actionBar.show();

        setContentView(R.layout.multidelfilereport);
        context = this;
        close = (Button) this.findViewById(R.id.close);
        del_btn = (Button) this.findViewById(R.id.multidel);
        listView = (ListView) this.findViewById(android.R.id.list);
        del_btn.setOnClickListener(this);
        showAd();
        close.setOnClickListener(this);
        fileList = new ArrayList<DirObj>();
        // this is the array adapter, it takes the context of the activity as a
        // first parameter, the type of list view as a second parameter and your
        // array as a third parameter
        aa = new myArrayAdapter<DirObj>(this, R.layout.multidel_item, fileList);
        setListAdapter(aa);
        listView = getListView();
        // Multiple-choice mode is what makes getCheckedItemPositions in onClick report the ticked
        // rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        loadIcons();
        // Started last, once the adapter, list and icons are ready to receive the entries the scan
        // posts.
        new RefreshFileList().execute();
    }

    protected void onStart() {
        super.onStart();
    }

    public void onClick(View v) {
        if (v == close) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == del_btn) {
            // The array can keep positions whose value went back to false after a row was
            // unticked, so each value is tested below rather than only the keys.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            final StringBuffer sb = new StringBuffer(512);
            boolean filesSelected = false;
            if (checked == null) {
                Toast.makeText(this, "Files not selected for deletion!", Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                // With nothing checked the screen simply closes with RESULT_CANCELED and no
                // dialog.
                finish();
            } else {
                int totSelectedItems = checked.size();
                for (int i = 0; i < totSelectedItems; i++) {
                    int pos = checked.keyAt(i);
                    boolean isChecked = checked.valueAt(i);
                    if (isChecked) {
                        // Positions index fileList directly, which is valid because the adapter
                        // shows that list without headers or filtering.
                        DirObj dirobj = fileList.get(pos);
                        // Names are full absolute paths joined by newlines; deleteObj splits on
                        // "\n" again, so it assumes no path contains a newline.
                        sb.append(dirobj.name).append("\n");
                        filesSelected = true;
                    }
                }
                if (filesSelected) {
                    new AlertDialog.Builder(this).setMessage(
                            "Are you sure you want to delete").setCancelable(
                            true)
                            .setPositiveButton(
                                    getString(R.string.layout_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            // Deleting runs on a separate thread so that disk work
                                            // never blocks the UI thread; any view updates from it
                                            // go through runOnUiThread or handler.
                                            Thread delThread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    deleteObj(sb.toString());
                                                }
                                            });
                                            delThread.start();
                                        }
                                    })
                            .setNegativeButton(
                                    getString(R.string.layout_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            // no need to do anything
                                        }
                                    }).show();

                }
            }
        }
    }

    /**
     * Runs on the AsyncTask worker thread: it collects every file into a local list, sorts that
     * list, then hands entries to the UI thread one message at a time so fileList is never touched
     * from this thread.
     */
    public void getFileReport() {
        ArrayList<DirObj> thFileList = new ArrayList<DirObj>();
        try {
            try {
                File sdpath = Environment.getExternalStorageDirectory();
                // just send all files size calculation
                getDirSize(sdpath, thFileList);
                try {
                    // Largest files first
                    Collections.sort(thFileList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            // Orders by size descending: with sizes 10 and 500, o2 bigger returns
                            // 1, so the 500-byte entry comes first; equal sizes return 0 and keep
                            // their order.
                            return ((DirObj) o2).size > ((DirObj) o1).size ? 1 : ((DirObj) o2).size < ((DirObj) o1).size ? -1 : 0;
                        }
                    });
                } catch (Exception se) {
                    // obtainMessage fills in CLOSE_ACTIVITY, but what is then overwritten to
                    // TOAST_MSG, so handler shows the text and the activity stays open.
                    Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Warning: Failed to sort File List. Error: " + se.getMessage());
                    msg.what = TOAST_MSG;
                    handler.sendMessage(msg);
                }
                // Tracks whether any entry was posted, so an empty scan sends CLOSE_PBAR instead.
                boolean msgsent = false;
                for (DirObj tmpobj : thFileList) {
                    Message msg = handler.obtainMessage(CLOSE_ACTIVITY, tmpobj);
                    msg.what = FILE_ELEM;
                    handler.sendMessage(msg);
                    msgsent = true;
                }
                if (!msgsent) {
                    Message msg = handler.obtainMessage(CLOSE_PBAR);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
        }
    }

    /**
     * Returns the total byte size under dir and, as a side effect, appends one entry per file to
     * thFileList; folders add no entry of their own, only their files. listFiles returns null for
     * a folder it cannot read, which then counts as size 0. If memory or stack runs out, a toast
     * is posted and the size counted so far is returned, so the list stays partial.
     */
    long getDirSize(File dir, ArrayList<DirObj> thFileList) {
        long size = 0;
        try {
            if (dir.isFile()) {
                size = dir.length();
                DirObj dobj = new DirObj(dir.getAbsolutePath(), size);
                thFileList.add(dobj);
            } else if (dir.isDirectory()) {
                File[] subFiles = dir.listFiles();

                if (subFiles != null) {
                    for (File file : subFiles) {
                        if (file.isFile()) {
                            long filesize = file.length();
                            size += filesize;
                            DirObj dobj = new DirObj(file.getAbsolutePath(), filesize);
                            thFileList.add(dobj);
                        } else {
                            // Anything not a plain file is recursed into; the recursive call adds
                            // that subtree's files and returns their total.
                            size += getDirSize(file, thFileList);
                        }
                    }
                }
            }
        } catch (OutOfMemoryError oe) {
            Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Out of memory error. Error: " + oe.getMessage());
            msg.what = TOAST_MSG;
            handler.sendMessage(msg);
        } catch (StackOverflowError se) {
            Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Stack Overflow error. Error: " + se.getMessage());
            msg.what = TOAST_MSG;
            handler.sendMessage(msg);
        }
        return size;
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread before the scan, doInBackground runs
     * the scan on a worker thread, and onPostExecute closes the dialog afterwards; the Long result
     * is always 0 and is not read.
     */
    private class RefreshFileList extends AsyncTask<Void, Integer, Long> {
        protected Long doInBackground(Void... urls) {
            long ret = 0;
            getFileReport();
            return ret;
        }

        protected void onPreExecute() {
            MyDialog = ProgressDialog.show(context, "File Report",
                    "Generating report. Please wait ... ", true);
        }

        protected void onPostExecute(Long result) {
            if (MyDialog != null)
                try {
                    // The FILE_ELEM messages posted by the scan may still be queued when this
                    // runs, so rows can keep appearing after the dialog closes.
                    MyDialog.dismiss();
                } catch (Exception e) {
                }
        }
    }

    /**
     * Draws each DirObj row as name, size text and a checkbox, using the row layout id passed in
     * as resource.
     */
    private class myArrayAdapter<T> extends ArrayAdapter<T> {
        int resource;

        public myArrayAdapter(Context _context, int _resource, List<T> items) {
            super(_context, _resource, items);
            resource = _resource;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View newView;

            // Rows scrolled off screen are handed back as convertView and reused, so each field
            // set below must be reset on every call.
            if (convertView == null) {
                // inflate a new view
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
                newView = vi.inflate(resource, null);

            } else {
                // view already defined, use convertView
                newView = convertView;
            }
            TextView dirnameView = (TextView) newView.findViewById(R.id.dirname);
            TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize);
            CheckBox box = (CheckBox) newView.findViewById(R.id.itemCheckBox);
            // Clears icons a recycled row may still carry from the entry it showed before.
            dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            double sizeinKB = 0;
            DirObj dirobj = (DirObj) getItem(position);
            dirnameView.setText(dirobj.name);
            if (!dirobj.isDir) {
                Drawable icon;
                if (dirobj.icon != null) {
                    // Custom image can be sent
                    icon = dirobj.icon;
                } else {
                    // Get icon based on file extention
                    icon = getIcon4file(dirobj.name);
                }
                if (icon != null)
                    dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                // The raw size value from DirObj goes straight into fixFileSize, which picks the
                // unit by dividing by powers of 1024.
                sizeinKB = dirobj.size;
                String size_str = fixFileSize(sizeinKB);
                dirsizeView.setText(size_str);
            } else {
                // Folder Icon
                if (folder_img != null) {
                    dirsizeView.setText("");
                    dirsizeView.setCompoundDrawablesWithIntrinsicBounds(folder_img, null, null, null);
                } else {
                    dirsizeView.setText("<DIR>");
                }
            }
            dirnameView.setTextSize(MyConstants.fontSize);
            dirnameView.setTextColor(MyConstants.fontColor);
            dirnameView.setTypeface(MyConstants.fontFamily);
            dirsizeView.setTextSize(MyConstants.fontSize);
            dirsizeView.setTextColor(MyConstants.fontColor);
            dirsizeView.setTypeface(MyConstants.fontFamily);
            return newView;
        }

        /**
         * Picks the largest unit the value reaches and rounds to two places: 1536 gives 1536 /
         * 1024 = 1.5, shown as "1.5KB", and 3221225472 gives exactly 3, shown as "3.0GB" because
         * String.valueOf of a double keeps ".0".
         */
        String fixFileSize(double sizeinKB) {
            String sizestr;
            // Number of bytes in 1 Giga Byte => 1073741824 bytes
            if (sizeinKB >= 1024 * 1024 * 1024) {
                sizestr = String.valueOf(roundTwoDecimals(sizeinKB / (1024 * 1024 * 1024))) + "GB";
            } else if (sizeinKB >= 1024 * 1024) {
                sizestr = String.valueOf(roundTwoDecimals(sizeinKB / (1024 * 1024))) + "MB";
            } else if (sizeinKB >= 1024) {
                sizestr = String.valueOf(roundTwoDecimals(sizeinKB / 1024)) + "KB";
            } else {
                sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "B";
            }
            return sizestr;
        }

        /**
         * Formats with at most two decimals and parses the text back: 1.23456 becomes "1.23", then
         * 1.23. The separator is forced to '.' so Double.valueOf can parse the text in any locale;
         * if parsing fails, the unrounded value is returned.
         */
        double roundTwoDecimals(double d) {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            DecimalFormat twoDForm = new DecimalFormat("#.##", dfs);
            try {
                d = Double.valueOf(twoDForm.format(d));
            } catch (Exception e) {
            }

            return d;
        }
    }

    /**
     * Runs on the delete thread: each newline-separated path is removed in turn, and then
     * CLOSE_ACTIVITY makes handler dismiss the last dialog, set RESULT_OK and finish, even if some
     * deletions failed.
     */
    public void deleteObj(String filelst) {
        String[] fileList = filelst.split("\n");
        if (fileList != null) {
            for (String filestr : fileList) {
                deleteObj2(filestr);
            }
        }
        handler.sendEmptyMessage(CLOSE_ACTIVITY);
    }

    /**
     * Checks the type on the calling thread so the dialog text can say file or folder, then shows
     * that dialog on the UI thread and deletes synchronously on the current thread.
     */
    public void deleteObj2(String obj2delete) {
        boolean isFile = false;
        final File tmpFile = new File(obj2delete);
        if (tmpFile.isFile()) isFile = true;
        final boolean isFileFinal = isFile;
        final String obj2deleteFinal = obj2delete;
        // Dialogs must be shown on the main thread. Each path dismisses the previous dialog before
        // MyDialog takes a new one, so only the latest is left to dismiss when the activity closes.
        runOnUiThread(new Runnable() {
            public void run() {
                if (MyDialog != null) MyDialog.dismiss();
                if (isFileFinal) {
                    MyDialog = ProgressDialog.show(context, " ",
                            " Deleting file " + obj2deleteFinal
                                    + ". Please wait ... ", true);
                } else {
                    MyDialog = ProgressDialog.show(context, " ",
                            " Deleting folder " + obj2deleteFinal
                                    + ". Please wait ... ", true);
                }
            }
        });
        deleteObj_int(obj2delete);
    }

    /**
     * Deletes one file, or one folder recursively, posting a toast for each file removed or
     * failed. In a folder it deletes plain files and recurses into subfolders; the first file that
     * cannot be deleted stops the loop, and the folder's own delete then fails because File.delete
     * does not remove a folder that still has entries. A path that no longer exists is skipped
     * with no message.
     */
    public void deleteObj_int(String obj2delete) {
        File fileobj = new File(obj2delete);
        if (fileobj.exists()) {
            if (fileobj.isFile()) {
                if (fileobj.delete()) {
                    Message msg = handler.obtainMessage(CLOSE_ACTIVITY, fileobj.getName() + " deleted.");
                    msg.what = TOAST_MSG;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete file " + fileobj.getName());
                    msg.what = TOAST_MSG;
                    handler.sendMessage(msg);
                }
            } else if (fileobj.isDirectory()) {
                File[] filelist = fileobj.listFiles();
                if (filelist != null) {
                    for (File file : filelist) {
                        if (file != null) {
                            if (file.isFile()) {
                                if (!file.delete()) {
                                    Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete file " + file.getName());
                                    msg.what = TOAST_MSG;
                                    handler.sendMessage(msg);
                                    break;
                                } else {
                                    Message msg = handler.obtainMessage(CLOSE_ACTIVITY, file.getName() + " deleted.");
                                    msg.what = TOAST_MSG;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                deleteObj_int(file.getAbsolutePath());
                            }
                        }
                        // Ends the loop once the folder itself is gone.
                        if (!fileobj.exists()) break;
                    }
                }
                // Reached after the children are handled; the folder is deleted only if it still
                // exists, and this attempt succeeds only when it is now empty.
                if (fileobj.exists()) {
                    if (fileobj.delete()) {
                        Message msg = handler.obtainMessage(CLOSE_ACTIVITY, obj2delete + " deleted.");
                        msg.what = TOAST_MSG;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage(CLOSE_ACTIVITY, "Failed to delete " + obj2delete);
                        msg.what = TOAST_MSG;
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here, with any error ignored.
        if (MyDialog != null)
            try {
                MyDialog.dismiss();
            } catch (Exception e) {
            }
    }

}
