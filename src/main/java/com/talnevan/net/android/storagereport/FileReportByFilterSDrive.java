/*
 * Scans external storage on a background thread for media or image files, lists them newest first
 * in a multi-select list with thumbnails or type icons, and uploads the checked files either one
 * by one or as a single zip archive. onCreate reads the FileType extra, builds the adapter over
 * fileList, starts sign-in and then starts the scan. The scan thread passes each DirObj to
 * handler, which appends it to fileList on the UI thread. Sign-in callbacks set client and show
 * the upload buttons. Both upload paths read the checked rows through selectFiles, then start a
 * SkyDriveUpload that is kept in task across configuration changes.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileReportByFilterSDrive extends BaseListActivity implements
		View.OnClickListener, LiveAuthListener {
	private static final String TAG = "SD Card Storage Optimizer";

	/**
	 * Message codes for handler: TOAST_MSG shows msg.obj as a toast, CLOSE_PBAR only refreshes the
	 * list, and any other code appends msg.obj as a DirObj. The scan uses code 1.
	 */
	static final int CLOSE_PBAR = 20;
	static final int TOAST_MSG = 30;
	/**
	 * Values for sortedBy: MOST_RECENT sorts by lastModified with the newest first, and any other
	 * value sorts oldest first.
	 */
	static final int MOST_RECENT = 1;
	static final int LEAST_RECENT = 2;

	/**
	 * Backing list of the adapter. It is appended to only inside handler, so every change happens
	 * on the UI thread the list view reads from. selectFiles indexes it by list position.
	 */
	ArrayList<DirObj> fileList = null;
	// Set up data variables
	Context context;
	Activity mActivity = null;

	public String FileType = null;
	public String FORRINGTONE = null;

	// Progress Dialog
	ProgressDialog MyDialog = null;

	// Task to upload files to SkyDrive
	private SkyDriveUpload task = null;

	// SkyDrive Button
	Button login_btn = null;
	Button upload_btn = null;
	Button uploadzip_btn = null;

	// SkyDrive client
	private LiveConnectClient client = null;
	/**
	 * Target folder passed to every SkyDriveUpload this activity starts.
	 */
	private final String PHOTO_DIR = "/";

	// Array Adapter to store list of files for listview
	myArrayAdapter<DirObj> aa = null;
	ListView listView;

	Drawable android_img = null;
	Drawable pdf_img = null;
	Drawable swf_img = null;
	Drawable folder_img = null;
	Drawable audio_img = null;
	Drawable zip_img = null;
	Drawable tar_img = null;
	Drawable text_img = null;
	Drawable image_img = null;
	Drawable xml_img = null;
	Drawable database_img = null;
	Drawable xls_img = null;
	Drawable html_img = null;
	Drawable encrypt_img = null;

	/**
	 * Read by the comparator in getFileReport. onCreate starts the scan at once, so this default
	 * decides the order of the first report.
	 */
	public int sortedBy = MOST_RECENT;
	public boolean fromReverseSortButton = false;

	// Number of thumbnails decoded so far
	public int decodeCount = 0;

	/**
	 * Picks a row icon from the end of the file name. Checks run top to bottom and the first match
	 * wins: "clip.mp4" gives audio_img and "notes.doc" falls through to text_img. Image endings
	 * match in both cases, most others only in lower case, and tar and enc need the dot. Every
	 * icon is null until loadIcons has run.
	 */
	Drawable getIcon4file(String fileExtention) {
		Drawable image = null;

		if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG")
				|| fileExtention.endsWith("GIF") || fileExtention.endsWith("gif")
				|| fileExtention.endsWith("PNG") || fileExtention.endsWith("png")
				|| fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")) {
			image = image_img;
		} else if (fileExtention.endsWith("3gp") || fileExtention.endsWith("mp4")
				|| fileExtention.endsWith("m4a") || fileExtention.endsWith("mp3")
				|| fileExtention.endsWith("mid") || fileExtention.endsWith("xmf")
				|| fileExtention.endsWith("mxmf") || fileExtention.endsWith("rtttl")
				|| fileExtention.endsWith("rtx") || fileExtention.endsWith("ota")
				|| fileExtention.endsWith("imy") || fileExtention.endsWith("ogg")
				|| fileExtention.endsWith("wav") || fileExtention.endsWith("m4a")) {
			image = audio_img;
		} else if (fileExtention.endsWith("zip")) {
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
		} else if (fileExtention.endsWith("xls") || fileExtention.endsWith("xll")
				|| fileExtention.endsWith("xlm") || fileExtention.endsWith("xlw")) {
			image = xls_img;
		} else {
			image = text_img;
		}

		return image;
	}

	/**
	 * Loads the type icons from resources. It must run before a file row is drawn, or getIcon4file
	 * returns null and the row shows no icon. onCreate calls it before the scan thread starts, so
	 * no row can arrive first.
	 */
	public void loadIcons() {
		Resources res = getResources();
		android_img = res.getDrawable(R.drawable.android32x32);
		folder_img = res.getDrawable(R.drawable.folder32x32);
		text_img = res.getDrawable(R.drawable.file32x32);
		audio_img = res.getDrawable(R.drawable.audio32x32);
		image_img = res.getDrawable(R.drawable.image32x32);
		html_img = res.getDrawable(R.drawable.html32x32);
		pdf_img = res.getDrawable(R.drawable.pdf32x32);
		swf_img = res.getDrawable(R.drawable.swf32x32l);
		zip_img = res.getDrawable(R.drawable.zip32x32);
		tar_img = res.getDrawable(R.drawable.tar32x32);
		xml_img = res.getDrawable(R.drawable.xml32x32);
		database_img = res.getDrawable(R.drawable.database32x32);
		encrypt_img = res.getDrawable(R.drawable.encrypt32x32);
		xls_img = res.getDrawable(R.drawable.xls32x32);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multidropbox);

		context = this;
		mActivity = this;

		// The auth client is kept in MyConstants, so it is created once and reused by later
		// instances of this activity, for example after rotation.
		if( MyConstants.sky_auth == null) {
			MyConstants.sky_auth = new LiveAuthClient(this, "YOUR_LIVE_CLIENT_ID");
		}
		
		Bundle extras = getIntent().getExtras();
		// FileType must be present: acceptFile calls equalsIgnoreCase on it for every file, and
		// the scan thread started at the end of this method depends on it.
		FileType = extras.getString("FileType");
		FORRINGTONE = extras.getString("FORRINGTONE");

		login_btn = (Button) this.findViewById(R.id.login);
		upload_btn = (Button) this.findViewById(R.id.upload);
		listView = (ListView) findViewById(android.R.id.list);

		login_btn.setOnClickListener(this);
		upload_btn.setOnClickListener(this);
		login_btn.setText("Change Account");

		// The upload buttons stay hidden until onAuthComplete reports a connected session, so no
		// upload can start before client is set.
		login_btn.setVisibility(View.GONE);
		upload_btn.setVisibility(View.INVISIBLE);

		uploadzip_btn = (Button) this.findViewById(R.id.uploadzip);
		uploadzip_btn.setOnClickListener(this);
		uploadzip_btn.setVisibility(View.INVISIBLE);

		showAd();

		// The adapter wraps fileList itself, so calling notifyDataSetChanged in handler is enough
		// to show the items handler appends.
		fileList = new ArrayList<DirObj>();
		aa = new myArrayAdapter<DirObj>(this, R.layout.multidel_item, fileList);
		setListAdapter(aa);
		listView = getListView();

		// Multiple choice mode makes the list view keep the checked positions that selectFiles
		// reads.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);

		loadIcons();

		// This call will retain task across orientation changes.
		task = (SkyDriveUpload) getLastNonConfigurationInstance();

		// Log in to your Live account
		final Iterable<String> scopes = Arrays.asList("wl.signin", "wl.basic",
				"wl.skydrive", "wl.skydrive_update");

		// This activity is the listener, so the result arrives through onAuthComplete or
		// onAuthError.
		MyConstants.sky_auth.login(this, scopes, this);

		// A task retained by onRetainNonConfigurationInstance was detached from the old instance.
		// attach hands it this one.
		if (task != null) {
			task.attach(this);
		}

		// The scan walks all of external storage and decodes thumbnails, so it runs off the UI
		// thread. Its results come back only through handler.
		Thread feedThread = new Thread(new Runnable() {
			public void run() {
				// Look for local files
				getFileReport();
			}
		});
		feedThread.start();
	}

	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session,
			Object userState) {
		// Only a CONNECTED status creates a client. Any other status clears it and hides both
		// upload buttons.
		if (status == LiveStatus.CONNECTED) {
			showToast("Signed in.");
			client = new LiveConnectClient(session);
			upload_btn.setVisibility(View.VISIBLE);
			uploadzip_btn.setVisibility(View.VISIBLE);
		} else {
			showToast("Not signed in.");
			client = null;
			upload_btn.setVisibility(View.INVISIBLE);
			uploadzip_btn.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAuthError(LiveAuthException exception, Object userState) {
		showToast("Error signing in: " + exception.getMessage());
		// The client is cleared, but button visibility is left as it was.
		client = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Show a message as a toast on the screen.
	 * 
	 * @param toast
	 *            The message to show
	 */
	public void showToast(final String toast) {
		// runOnUiThread lets the scan thread and callbacks call this, since the toast is created
		// and shown on the UI thread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Detach activity from task.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching before returning keeps the retained task from holding this instance after it
		// is destroyed. The new instance gets the task back from getLastNonConfigurationInstance
		// in onCreate.
		if (task != null) {
			task.detach();
		}
		return task;
	}

	/**
	 * The handler is created with the activity on the UI thread, so handleMessage runs there even
	 * when the scan thread sends. This lets it change fileList and aa, which the list view reads
	 * on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == TOAST_MSG) {
				Toast.makeText(getApplicationContext(), msg.obj.toString(),
						Toast.LENGTH_LONG).show();
			} else {
				// CLOSE_PBAR only triggers a refresh. The scan sends it when no row was posted.
				if (msg.what != CLOSE_PBAR) {
					fileList.add((DirObj) msg.obj);
				}
				aa.notifyDataSetChanged();
			}

		}
	};

	/**
	 * Handles clicks on the upload buttons.
	 */
	public void onClick(final View view) {

		// If selectFiles finds no checked-item array, it finishes the activity and leaves the list
		// empty, so no dialog appears.
		if (view == upload_btn) {
			final ArrayList<File> files2upload = new ArrayList<File>();
			selectFiles(files2upload);

			if (!files2upload.isEmpty()) {
				new AlertDialog.Builder(this)
						.setMessage(
								"Are you sure you want to upload files to SkyDrive ?")
						.setCancelable(true)
						.setPositiveButton(getString(R.string.layout_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										File[] files = files2upload
												.toArray(new File[files2upload.size()]);
										// Individual files are uploaded with the flag false. The
										// zip path passes true for its single archive.
										final SkyDriveUpload upload = new SkyDriveUpload(
												context, client, PHOTO_DIR, files,
												false);
										upload.AsyncTaskActivity(mActivity);
										// It is stored in task before execute, so
										// onRetainNonConfigurationInstance can hand it over if the
										// screen rotates during the upload.
										task = upload;
										upload.execute();
									}
								})
						.setNegativeButton(getString(R.string.layout_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}
								}).show();
			}
		} else if (view == uploadzip_btn) {

			final ArrayList<File> files2upload = new ArrayList<File>();
			selectFiles(files2upload);

			if (!files2upload.isEmpty()) {
				// Zip File name
				AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
				localAlert.setTitle("Zip file name:");
				localAlert
						.setMessage("Compressed(zip) archive file name:");
				final EditText encryptView = new EditText(this);
				localAlert.setView(encryptView);

				localAlert.setCancelable(true)
						.setPositiveButton("Zip",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String zipFile = encryptView.getText()
												.toString();

										// An empty name finishes the whole activity, not just the
										// dialog.
										if (zipFile == null
												|| zipFile.equals("")) {
											// Cancel Upload
											Toast.makeText(
													getApplicationContext(),
													"Zip file name is not provided. Upload cancelled!!",
													Toast.LENGTH_LONG).show();
											finish();
										} else {
											// For example, the name "photos" gives "photos.zip" in
											// the external storage root. zipTask writes the
											// archive there and then uploads it.
											String zipFileStr = Environment
													.getExternalStorageDirectory()
													.getAbsolutePath()
													+ File.separator + zipFile
													+ ".zip";
											new zipTask(zipFileStr, files2upload)
													.execute();
										}
									}
								})
						.setNegativeButton(getString(R.string.layout_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.create();
				localAlert.show();
			}
		}
	}

	/**
	 * Runs on the scan thread. It collects the accepted files, sorts them by sortedBy, decodes
	 * thumbnails for image rows, and posts each item to handler in its own message, so rows appear
	 * one after another. decodeCount is reset so each report gets a fresh budget of 100 thumbnail
	 * decodes.
	 */
	public void getFileReport() {
		// Look for local files
		ArrayList<DirObj> thFileList = new ArrayList<DirObj>();
		decodeCount = 0;

		try {
			File sdpath = Environment.getExternalStorageDirectory();
			getDirSize(sdpath, thFileList);

			// Sort File List
			try {
				// Example: with MOST_RECENT, comparing a file modified at 100 with one modified at
				// 200 returns 1, so the newer file comes first. Otherwise the signs flip. Explicit
				// comparisons keep a large long difference from being cut to an int.
				Collections.sort(thFileList, new Comparator() {
					public int compare(Object o1, Object o2) {
						if (sortedBy == MOST_RECENT) {
							if (((DirObj) o2).lastModified > ((DirObj) o1).lastModified) {
								return 1;
							} else if (((DirObj) o2).lastModified < ((DirObj) o1).lastModified) {
								return -1;
							}
							return 0;
						} else {
							if (((DirObj) o2).lastModified > ((DirObj) o1).lastModified) {
								return -1;
							} else if (((DirObj) o2).lastModified < ((DirObj) o1).lastModified) {
								return 1;
							}
							return 0;
						}
					}
				});
			} catch (Exception e) {
				// A failed sort only warns. The unsorted list is still posted.
				Message msg = handler.obtainMessage(1,
						"Warning: Failed to sort File List. Error: "
								+ e.getMessage());
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}

			boolean msgsent = false;

			// Add items to List.
			for (DirObj tmpobj : thFileList) {
				// Entries whose stored name begins with a dot are not posted.
				if (!tmpobj.name.startsWith(".")) {
					// isImageFile leaves out GIF, so GIF rows keep the generic image icon from
					// getIcon4file.
					if (isImageFile(tmpobj.name)) {
						Bitmap bm = decodeFile(tmpobj.name);
						if (bm != null) {
							tmpobj.icon = new BitmapDrawable(bm);
						}
					}
					Message msg = handler.obtainMessage(1, tmpobj);
					handler.sendMessage(msg);
					msgsent = true;
				}
			}
			// If nothing was posted, the CLOSE_PBAR message still triggers one refresh of the
			// empty list.
			if (!msgsent) {
				Message msg = handler.obtainMessage(CLOSE_PBAR);
				handler.sendMessage(msg);
			}
		} catch (Exception e1) {
			// Any other exception ends the report with only a stack trace. Rows already posted
			// stay in the list.
			e1.printStackTrace();
		}
	}

	/**
	 * Recursively walks dir, appending a DirObj for each accepted file to thFileList and returning
	 * their total length in bytes. For example, a folder holding a.mp3 of 300 bytes and a
	 * subfolder with b.mp3 of 200 bytes returns 500. Files in a directory are handled inline and
	 * subdirectories by recursion. A null listFiles result counts as 0.
	 */
	long getDirSize(File dir, ArrayList<DirObj> thFileList) {
		long size = 0;
		long lastModified = 0;

		try {
			if (dir.isFile()) {
				if (acceptFile(dir.getName())) {
					size = dir.length();
					lastModified = dir.lastModified();
					DirObj dobj = new DirObj(dir.getAbsolutePath(), size,
							lastModified);
					thFileList.add(dobj);
				}
			} else if (dir.isDirectory()) {
				File[] subFiles = dir.listFiles();
				if (subFiles != null) {
					for (File file : subFiles) {
						if (file.isFile()) {
							// save file size
							if (acceptFile(file.getName())) {
								long filesize = file.length();

								lastModified = file.lastModified();
								size += filesize;
								DirObj dobj = new DirObj(file.getAbsolutePath(),
										filesize, lastModified);
								thFileList.add(dobj);
							}
						} else {
							size += getDirSize(file, thFileList);
						}
					}
				} // subFiles
			}

		} catch (OutOfMemoryError ex1) {
			// OutOfMemoryError and StackOverflowError from very large or deep trees are shown as
			// toasts. The size counted so far in this call is still returned, and the caller goes
			// on with the remaining entries.
			Message msg = handler.obtainMessage(1,
					"Out of memory error. Error: " + ex1.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		} catch (StackOverflowError ex2) {
			Message msg = handler.obtainMessage(1,
					"Stack Overflow error. Error: " + ex2.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		}
		return (size);
	}

	/**
	 * Accepts a name by its ending for the FileType category. "MEDIA" takes the listed audio and
	 * video endings in lower case only. "IMAGES" takes jpg, gif, png and bmp in lower or upper
	 * case. Any other FileType accepts nothing, which leaves the report empty. For example,
	 * "clip.MP4" is rejected under MEDIA.
	 */
	public boolean acceptFile(String filestr) {
		boolean accepted = false;

		if (FileType.equalsIgnoreCase("MEDIA")) {
			if (filestr.endsWith("3gp") || filestr.endsWith("mp4")
					|| filestr.endsWith("m4a") || filestr.endsWith("mp3")
					|| filestr.endsWith("mid") || filestr.endsWith("xmf")
					|| filestr.endsWith("mxmf") || filestr.endsWith("rtttl")
					|| filestr.endsWith("rtx") || filestr.endsWith("ota")
					|| filestr.endsWith("imy") || filestr.endsWith("ogg")
					|| filestr.endsWith("wav") || filestr.endsWith("m4a")) {
				accepted = true;
			}
		} else if (FileType.equalsIgnoreCase("IMAGES")) {
			if (filestr.endsWith("jpg") || filestr.endsWith("JPG")
					|| filestr.endsWith("GIF") || filestr.endsWith("gif")
					|| filestr.endsWith("PNG") || filestr.endsWith("png")
					|| filestr.endsWith("bmp") || filestr.endsWith("BMP")) {
				accepted = true;
			}
		}

		return (accepted);
	}

	/*
	 * Resample the saved picture
	 */
	private Bitmap decodeFile(String fstr) {

		Bitmap bitmap = null;

		// Decode image size
		int IMAGE_MAX_SIZE = 48;
		Bitmap b = null;

		try {

			// The counter goes up before the existence check, so missing files also use up the
			// budget.
			if (++decodeCount > 100) {
				return bitmap;
			}

			File imageFile = new File(fstr);
			// Decode image size
			if (imageFile == null || !imageFile.exists() || !imageFile.isFile()) {
				return (bitmap);
			}

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(imageFile);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			double scale = 1;
			// Example: for a 1000x800 image, log(48/1000)/log(0.5) is about 4.38, which rounds to
			// 4, so scale is 16 and the image decodes at about 62x50. Images no larger than 48
			// pixels on either side keep scale 1.
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				scale = Math.pow(
						2,
						(int) Math.round(Math.log(IMAGE_MAX_SIZE
								/ (double) Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.5)));
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = (int) scale;

			FileInputStream fis2 = new FileInputStream(imageFile);
			b = BitmapFactory.decodeStream(fis2, null, o2);
			fis2.close();

			bitmap = b;

		} catch (IOException e) {
		}
		return (bitmap);
	}

	/**
	 * Decides which rows get a decoded thumbnail. It uses the same endings as acceptFile for
	 * IMAGES, but without GIF.
	 */
	boolean isImageFile(String fileExtention) {
		if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG")
				|| fileExtention.endsWith("PNG") || fileExtention.endsWith("png")
				|| fileExtention.endsWith("BMP") || fileExtention.endsWith("bmp")) {
			return true;
		}

		return false;
	}

	// list of currently selected files
	private void selectFiles(ArrayList<File> files2upload) {

		// The array maps list positions to their checked state. A position that was checked and
		// then unchecked can remain with false, so only true values are taken.
		SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

		// With no array, the activity finishes with RESULT_CANCELED and files2upload stays empty.
		if (checkedItems == null) {
			Toast.makeText(this, "Files not selected for upload!",
					Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			int checkedItemsCount = checkedItems.size();

			StringBuffer sb = new StringBuffer(512);

			for (int i = 0; i < checkedItemsCount; ++i) {
				int position = checkedItems.keyAt(i);

				boolean isChecked = checkedItems.valueAt(i);

				if (isChecked) {
					// Positions index fileList directly, which matches because the adapter shows
					// fileList in order.
					DirObj dirobj = fileList.get(position);

					// Add file to zip compression task
					files2upload.add(new File(dirobj.name));

					sb.append(dirobj.name);
					sb.append("\n");
				}
			}
		}
	}

	/***
	 * Zip Task
	 * 
	 */
	private class zipTask extends AsyncTask<Void, Integer, Long> {
		/**
		 * Compresses the selected files into mZipFile off the UI thread behind a progress dialog,
		 * then uploads the archive as the only file.
		 */
		String mZipFile = null;
		ArrayList<File> mfiles2upload = null;

		// Constructor
		public zipTask(String zipFile, ArrayList<File> files2upload) {
			mZipFile = zipFile;
			mfiles2upload = files2upload;
		}

		@Override
		protected Long doInBackground(Void... urls) {
			long ret = 0;
			// A zero result from zipIt maps to 0 and anything else maps to 1. onPostExecute
			// uploads only on 0.
			int num = DirObj.zipIt(mActivity, mZipFile, mfiles2upload);
			if (num != 0) {
				ret = 1;
			}
			return (ret);
		}

		@Override
		protected void onPreExecute() {

			// The dialog is kept in MyDialog so onPostExecute can dismiss it.
			MyDialog = ProgressDialog.show(context, " ",
					"Compressing files. Please wait ... ", true);
		}

		@Override
		protected void onPostExecute(Long result) {

			if (MyDialog != null) {
				try {
					// Exceptions from dismiss are ignored, so the upload decision below still
					// runs.
					MyDialog.dismiss();
				} catch (Exception ex3) {
				}
			}
			if (result == 0) {
				// Continue Upload
				File[] files = new File[1];
				files[0] = new File(mZipFile);

				// The archive is uploaded with the flag true, unlike the individual-file path.
				final SkyDriveUpload upload = new SkyDriveUpload(context,
						client, PHOTO_DIR, files, true);
				upload.AsyncTaskActivity(mActivity);
				task = upload;
				upload.execute();
			} else {
				// Cancel Upload
				Toast.makeText(getApplicationContext(),
						"Failed to compress files. Upload cancelled!!",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/***
	 * Array Adapter for ListView
	 * 
	 *************************************************/
	private class myArrayAdapter<T> extends ArrayAdapter<T> {

		/**
		 * Layout inflated for each new row.
		 */
		int resource;

		public myArrayAdapter(Context _context, int _resource, List<T> items) {
			super(_context, _resource, items);
			resource = _resource;
		}

		/**
		 * Reuses convertView when given. Compound drawables are cleared first, because a recycled
		 * row may still carry the previous row's thumbnail or folder icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View newView;

			// Inflate a new view if necessary.
			if (convertView == null) {
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
						inflater);
				newView = vi.inflate(resource, null);
			} else {
				newView = convertView;
			}

			TextView dirnameView = (TextView) newView.findViewById(R.id.dirname);
			TextView dirsizeView = (TextView) newView.findViewById(R.id.dirsize);
			CheckBox box = (CheckBox) newView.findViewById(R.id.itemCheckBox);
			dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			dirsizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);

			DirObj dirobj = (DirObj) getItem(position);

			dirnameView.setText(dirobj.name);

			if (!dirobj.isDir) {
				Drawable icon = null;
				// A decoded thumbnail takes precedence over the type icon.
				if (dirobj.icon != null) {
					icon = dirobj.icon;
				} else {
					icon = getIcon4file(dirobj.name);
				}
				if (icon != null) {
					dirnameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
							icon, null);
				}

				// The value passed on is DirObj.size, the length recorded by getDirSize.
				double sizeinKB = dirobj.size;
				String size_str = fixFileSize(sizeinKB);
				dirsizeView.setText(size_str);
			} else {
				// Folder rows show the folder icon when it is loaded, and the text "<DIR>"
				// otherwise.
				if (folder_img != null) {
					dirsizeView.setText("");
					dirsizeView.setCompoundDrawablesWithIntrinsicBounds(
							folder_img, null, null, null);
				} else {
					dirsizeView.setText("<DIR>");
				}
			}

			return newView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Picks the largest unit the value reaches. For example, 1536 gives "1.5KB", 5000000 gives
		 * "4.77MB", and 500 gives "500.0B", since the rounded double prints with at least one
		 * decimal.
		 */
		String fixFileSize(double sizeinKB) {
			String sizestr = "";

			if (sizeinKB >= 1024 * 1024 * 1024) {
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB
						/ (1024.0 * 1024 * 1024)))
						+ "GB";
			} else if (sizeinKB >= 1024 * 1024) {
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB / (1024.0 * 1024)))
						+ "MB";
			} else if (sizeinKB >= 1024) {
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB / (1024.0))) + "KB";
			} else {
				sizestr = String.valueOf(roundTwoDecimals(sizeinKB)) + "B";
			}

			return sizestr;
		}

		/**
		 * Formats to at most two decimals with '.' as the separator, so Double.valueOf can parse
		 * the text in any locale. For example, 2.3456 becomes "2.35" and then 2.35. If parsing
		 * fails, d is returned unchanged.
		 */
		double roundTwoDecimals(double d) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			DecimalFormat twoDForm = new DecimalFormat("#.##", symbols);

			try {
				d = Double.valueOf(twoDForm.format(d));
			} catch (Exception e) {

			}
			return d;
		}
	}
}
