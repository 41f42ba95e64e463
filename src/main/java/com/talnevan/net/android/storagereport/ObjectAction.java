/*
 * Presents the actions available for one file or folder and carries out the chosen one, either by
 * returning a result intent to the calling list or by doing the file work on a background thread.
 * onCreate sorts the target by its name suffix into image, media or other, sets mimeType and the
 * tar and rar flags, and fills ListItems. myArrayAdapter draws those same strings with icons from
 * getIcon4file, and onListItemClick matches the clicked string, often asks for confirmation, then
 * starts a worker such as zipIt, paste, encrypt or deleteObj. Workers talk back only through
 * handler messages: TOAST_MSG shows text, and the CLOSE_ACTIVITY codes dismiss MyDialog, set the
 * result and finish. Copy and paste state lives in the "COPYPASTE" shared preferences, so it
 * outlasts a single launch.
 */
package com.talnevan.net.android.storagereport;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;
import org.xeustechnologies.jtar.TarOutputStream;

/**
 * Every RESULT_OK intent sent back reuses getIntent(), so the caller's own extras return with it,
 * plus POSITION, EXPLORE and DELETE and, depending on the action, DIR2EXPLORE, ViewerObj, RENAME,
 * RENAME_FILE or bookmarkChanged. Cancelled or self-contained actions return RESULT_CANCELED with
 * no data.
 */
public class ObjectAction extends ListActivity {

	/**
	 * Menu icons, filled by loadIcons and handed out by getIcon4file; they stay null until
	 * loadIcons has run.
	 */
	Drawable settings_img;
	Drawable folder48_img;
	Drawable rename_img;
	Drawable tar_img;
	Drawable compress_img;
	Drawable encrypt_img;
	Drawable decrypt_img;
	Drawable image_img;
	Drawable movie_img;
	Drawable delete_img;
	Drawable add_img;
	Drawable copy_img;
	Drawable paste_img;
	Drawable bookmark_img;
	Drawable cut_img;
	Drawable web_img;
	Drawable mail_img;
	Drawable android_img;
	Drawable exit_img;


	/**
	 * Full path from the "ObjName" extra. Nearly every action and worker reads it directly instead
	 * of taking it as a parameter, so it must not change after onCreate.
	 */
	String targetObj = null;
	/**
	 * Handler message codes. WEB_VIEW, MEDIA_VIEW and IMAGE_VIEW below reuse the values 1 to 3,
	 * but they are only compared with the local fileViewer in onCreate and never reach the
	 * handler.
	 */
	static final int CLOSE_ACTIVITY = 1;
	/**
	 * Defaults to -1 and is overwritten from the "POSITION" extra.
	 */
	int Position = -1;   // Returned with the result
	static final int TOAST_MSG = 2;
	/**
	 * Set by whichever worker or branch shows a progress dialog, and dismissed only by the
	 * handler's close cases, so each long action must end with one of those messages or the dialog
	 * stays up.
	 */
	ProgressDialog MyDialog = null;
	boolean isDirectory = false;
	/**
	 * Same object as this; kept so anonymous Runnables can pass the activity to
	 * ProgressDialog.show.
	 */
	Context context = null;
	static final int WEB_VIEW = 1;
	static final int MEDIA_VIEW = 2;
	static final int IMAGE_VIEW = 3;
	static final int CLOSE_ACTIVITY4DELETE = 3;
	static final int CLOSE_ACTIVITY4RENAME = 4;
	static final int CLOSE_ACTIVITY4BOOKMARK = 5;
	/**
	 * When true the menu offers bookmark removal instead of bookmark adding, and bookmarkFolder
	 * names the folder whose row delBookmark deletes.
	 */
	boolean fromBookmarks = false;
	String bookmarkFolder;

	/**
	 * Set for every regular file in onCreate and left null for folders; used as the ACTION_SEND
	 * type.
	 */
	String mimeType = null;

	/**
	 * Set only in the non-image, non-media branch of onCreate, and only for names ending in ".tar"
	 * or ".rar" with the dot.
	 */
	boolean isTarFile = false;
	boolean isRARFile = false;

	/**
	 * Returned under "bookmarkChanged" by the CLOSE_ACTIVITY4BOOKMARK case; set to true before the
	 * bookmark thread starts.
	 */
	Boolean bookmarkChanged = false;

	myArrayAdapter<String> aa;
	/**
	 * Menu model holding the display strings. The adapter and onListItemClick both index it by
	 * position, so the order of the adds in onCreate is the order on screen.
	 */
	ArrayList<String> ListItems;

	/**
	 * Opened only for the bookmark-folder picker. It stays open while the dialog's
	 * SimpleCursorAdapter reads from its cursor, and is closed in onDestroy.
	 */
	SQLiteDatabase mydb = null;

	/**
	 * Must run before the adapter draws its first row, because getIcon4file returns these fields;
	 * onCreate calls it just before setListAdapter.
	 */
	public void loadIcons() {

		settings_img = getResources().getDrawable(
				R.drawable.settings48x48);

		folder48_img = getResources().getDrawable(R.drawable.folder48x48);

		rename_img = getResources().getDrawable(R.drawable.rename48x48);

		image_img = getResources().getDrawable(
				R.drawable.image48x48);
		decrypt_img = getResources().getDrawable(
				R.drawable.decrypt48x48);
		encrypt_img = getResources().getDrawable(
				R.drawable.encrypt48x48);
		tar_img = getResources().getDrawable(R.drawable.tar48x48);
		compress_img = getResources().getDrawable(
				R.drawable.zip48x48);
		delete_img = getResources().getDrawable(
				R.drawable.delete48x48);
		add_img = getResources().getDrawable(
				R.drawable.add48x48);
		bookmark_img = getResources().getDrawable(
				R.drawable.bookmarkadd48x48);
		copy_img = getResources().getDrawable(
				R.drawable.copy48x48);
		paste_img = getResources().getDrawable(
				R.drawable.paste48x48);
		movie_img = getResources().getDrawable(
				R.drawable.movie48x48);
		cut_img = getResources().getDrawable(
				R.drawable.cut48x48);
		web_img = getResources().getDrawable(
				R.drawable.web48x48);
		mail_img = getResources().getDrawable(
				R.drawable.mail48x48);
		exit_img = getResources().getDrawable(
				R.drawable.exit48x48);
		android_img = getResources().getDrawable(
				R.drawable.android32x32);
	}

	/**
	 * Compares the menu text with each action string resource in turn and returns the matching
	 * icon. Text that matches nothing, such as the objaction_view entry, falls through to
	 * settings_img. After loadIcons the result is therefore always one of the loaded drawables.
	 */
	Drawable getIcon4file(String listtext) {
		Drawable image = null;

		if (listtext.equals(getString(R.string.objaction_explorefile))) {
			image = folder48_img;
		} else if (listtext.equals(getString(R.string.objaction_vwinbrow))) {
			image = web_img;
		} else if (listtext
				.equals(getString(R.string.objaction_mailfile))
				|| listtext
						.equals(getString(R.string.objaction_mailpic))
				|| listtext
						.equals(getString(R.string.objaction_mailmedia))) {
			image = mail_img;
		} else if (listtext
				.equals(getString(R.string.objaction_imageviewer))) {
			image = image_img;
		} else if (listtext
				.equals(getString(R.string.objaction_playmedia))) {
			image = movie_img;
		} else if (listtext
				.equals(getString(R.string.objaction_setring))) {
			image = settings_img;
		} else if (listtext
				.equals(getString(R.string.objaction_add2bookmark))) {
			image = bookmark_img;
		} else if (listtext
				.equals(getString(R.string.objaction_delbookmark))) {
			image = delete_img;
		} else if (listtext.equals(getString(R.string.objaction_untar))) {
			image = tar_img;
		} else if (listtext.equals(getString(R.string.objaction_unrar))) {
			image = compress_img;
		} else if (listtext.equals(getString(R.string.objaction_compress))) {
			image = compress_img;
		} else if (listtext
				.equals(getString(R.string.objaction_uncompress))) {
			image = compress_img;
		} else if (listtext
				.equals(getString(R.string.objaction_decrypt))) {
			image = decrypt_img;
		} else if (listtext
				.equals(getString(R.string.objaction_encrypt))) {
			image = encrypt_img;
		} else if (listtext.equals(getString(R.string.objaction_tar))) {
			image = tar_img;
		} else if (listtext.equals(getString(R.string.objaction_compenc))) {
			image = encrypt_img;
		} else if (listtext.equals(getString(R.string.objaction_tarenc))) {
			image = encrypt_img;
		} else if (listtext
				.equals(getString(R.string.objaction_creatfolder))) {
			image = add_img;
		} else if (listtext.equals(getString(R.string.objaction_copy))) {
			image = copy_img;
		} else if (listtext.equals(getString(R.string.objaction_multicopy))) {
			image = copy_img;
		} else if (listtext.equals(getString(R.string.objaction_paste))) {
			image = paste_img;
		} else if (listtext.equals(getString(R.string.objaction_pasteall))) {
			image = paste_img;
		} else if (listtext.equals(getString(R.string.objaction_rename))) {
			image = rename_img;
		} else if (listtext.equals(getString(R.string.objaction_delete))) {
			image = delete_img;
		} else if (listtext
				.equals(getString(R.string.objaction_installapp))) {
			image = android_img;
		} else if (listtext.equals(getString(R.string.storagereport_close))) {
			image = exit_img;
		} else {
			image = settings_img;
		}

		return image;
	}


	/**
	 * Reads the target from the intent, classifies the file by its name suffix, then appends the
	 * menu entries in a fixed order, ending with rename and delete.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Expected extras are "ObjName", "POSITION", the optional "fromBookmarks" flag and, when
		// that flag is set, "bookmarkFolder".
		Bundle extras = getIntent().getExtras();

		targetObj = extras.getString("ObjName");

		Position = extras.getInt("POSITION");

		fromBookmarks = extras.getBoolean("fromBookmarks", false);
		if (fromBookmarks) {
			bookmarkFolder = extras.getString("bookmarkFolder");
		}

		ListItems = new ArrayList<String>();

		context = this;
		setContentView(R.layout.objaction);

		TextView acttext = (TextView) findViewById(R.id.objaction_id);

		File fileobj = new File(targetObj);

		// A path removed since the caller listed it gets a toast and RESULT_CANCELED.
		if (!fileobj.exists()) {
			Toast.makeText(getApplicationContext(),
					"Directory/file " + targetObj + " no longer exist!!",
					Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}

		// Holds the whole file name, not only the extension, so every test below is a plain
		// endsWith on the name; "song.mp3" and "xmp3" both match "mp3".
		String fileExtention = fileobj.getName();

		// Cheking for file extension
		int fileViewer = 0;   // Set if the file need to launched using fileViewer

		// fileViewer stays 0 for folders and for files that are neither images, media nor small
		// enough for WEB_VIEW.
		if (fileobj.isFile()) {

			// The suffix tests are case-sensitive and cover only all-lower or all-upper forms, so
			// "Photo.Jpg" is not treated as an image and falls to the else branch below.
			if (fileExtention.endsWith("jpg") || fileExtention.endsWith("JPG")
					|| fileExtention.endsWith("GIF")
					|| fileExtention.endsWith("gif")
					|| fileExtention.endsWith("PNG")
					|| fileExtention.endsWith("png")
					|| fileExtention.endsWith("BMP")
					|| fileExtention.endsWith("bmp")) {

				fileViewer = IMAGE_VIEW;
				if (fileExtention.endsWith("jpg")
						|| fileExtention.endsWith("JPG")) {
					mimeType = "image/jpeg";
				} else if (fileExtention.endsWith("GIF")
						|| fileExtention.endsWith("gif")) {
					mimeType = "image/gif";
				} else if (fileExtention.endsWith("PNG")
						|| fileExtention.endsWith("png")) {
					mimeType = "image/png";
				} else if (fileExtention.endsWith("BMP")
						|| fileExtention.endsWith("bmp")) {
					mimeType = "image/bmp";
				}
			} else if (fileExtention.endsWith("3gp")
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
							|| fileExtention.endsWith("m4a")) {
				// Media suffixes are matched in lowercase only. The first matching branch picks
				// the type, so "clip.mp4" gives "audio/mp4".
				fileViewer = MEDIA_VIEW;
				if (fileExtention.endsWith("3gp")) {
					mimeType = "audio/3gp";
				} else if (fileExtention.endsWith("mp4")) {
					mimeType = "audio/mp4";
				} else if (fileExtention.endsWith("m4a")) {
					mimeType = "audio/m4a";
				} else if (fileExtention.endsWith("mp3")) {
					mimeType = "audio/mp3";
				} else if (fileExtention.endsWith("mid")) {
					mimeType = "audio/mid";
				} else if (fileExtention.endsWith("xmf")) {
					mimeType = "audio/xmf";
				} else if (fileExtention.endsWith("mxmf")) {
					mimeType = "audio/mxmf";
				} else if (fileExtention.endsWith("rtttl")) {
					mimeType = "audio/rtttl";
				} else if (fileExtention.endsWith("rtx")) {
					mimeType = "audio/rtx";
				} else if (fileExtention.endsWith("ota")) {
					mimeType = "audio/ota";
				} else if (fileExtention.endsWith("imy")) {
					mimeType = "audio/imy";
				} else if (fileExtention.endsWith("ogg")) {
					mimeType = "audio/ogg";
				} else if (fileExtention.endsWith("wav")) {
					mimeType = "audio/wav";
				} else if (fileExtention.endsWith("wav")) {
					mimeType = "audio/wav";
				}
			} else {
				// 2 MB
				if (fileobj.length() <= 2097152L) {
					fileViewer = WEB_VIEW;
				}

				// This chain runs whatever the file size, so a large archive still gets its mime
				// type and tar or rar flag. The first suffix that matches wins, and anything
				// unmatched becomes "application/octet-stream".
				if (fileExtention.endsWith("zip")) {
					mimeType = "application/zip";
				} else if (fileExtention.endsWith("txt")) {
					mimeType = "text/plain";
				} else if (fileExtention.endsWith("htm")
						|| fileExtention.endsWith("html")
						|| fileExtention.endsWith("tml")) {
					mimeType = "text/html";
				} else if (fileExtention.endsWith("xml")) {
					mimeType = "text/xml";
				} else if (fileExtention.endsWith("css")) {
					mimeType = "text/css";
				} else if (fileExtention.endsWith("doc")) {
					mimeType = "application/msword";
				} else if (fileExtention.endsWith("bin")) {
					mimeType = "application/octet-stream";
				} else if (fileExtention.endsWith("bin")) {
					mimeType = "application/octet-stream";
				} else if (fileExtention.endsWith("exe")) {
					mimeType = "application/octet-stream";
				} else if (fileExtention.endsWith("pdf")) {
					mimeType = "application/pdf";
				} else if (fileExtention.endsWith("sgm")) {
					mimeType = "text/sgml";
				} else if (fileExtention.endsWith("swf")) {
					mimeType = "application/x-shockwave-flash";
				} else if (fileExtention.endsWith("asc")) {
					mimeType = "text/plain";
				} else if (fileExtention.endsWith(".tar")) {
					mimeType = "application/x-tar";
					// The ".tar" test needs the dot, so "backup.gtar" skips this branch and
					// reaches the later "gtar" test instead, giving "application/x-gtar".
					isTarFile = true;
				} else if (fileExtention.endsWith(".rar")) {
					mimeType = "application/x-tar";
					isRARFile = true;
				} else if (fileExtention.endsWith("ppt")
						|| fileExtention.endsWith("pps")) {
					mimeType = "application/mspowerpoint";
				} else if (fileExtention.endsWith("xls")
						|| fileExtention.endsWith("xll")
						|| fileExtention.endsWith("xlm")
						|| fileExtention.endsWith("xlw")) {
					mimeType = "application/vnd.ms-excel";
				} else if (fileExtention.endsWith("rpm")) {
					mimeType = "audio/x-pn-realaudio-plugin";
				} else if (fileExtention.endsWith("rtx")) {
					mimeType = "text/richtext";
				} else if (fileExtention.endsWith("aif")) {
					mimeType = "audio/x-aiff";
				} else if (fileExtention.endsWith("avi")) {
					mimeType = "video/x-msvideo";
				} else if (fileExtention.endsWith("css")) {
					mimeType = "text/css";
				} else if (fileExtention.endsWith("csh")) {
					mimeType = "application/x-csh";
				} else if (fileExtention.endsWith("gtar")) {
					mimeType = "application/x-gtar";
				} else if (fileExtention.endsWith("man")) {
					mimeType = "application/x-troff-man";
				} else if (fileExtention.endsWith("mov")) {
					mimeType = "video/quicktime";
				} else if (fileExtention.endsWith("oda")) {
					mimeType = "application/oda";
				} else if (fileExtention.endsWith("ram")) {
					mimeType = "audio/x-pn-realaudio";
				} else if (fileExtention.endsWith("stp")) {
					mimeType = "application/STEP";
				} else if (fileExtention.endsWith("dms")) {
					mimeType = "application/octet-stream";
				} else if (fileExtention.endsWith("eps")) {
					mimeType = "application/postscript";
				} else if (fileExtention.endsWith("pdb")) {
					mimeType = "chemical/x-pdb";
				} else {
					mimeType = "application/octet-stream";
				}
			}
		}

		// From here on the menu is built; entries appear on screen in the order they are added.
		if (fileobj.isDirectory()) {
			acttext.setText("Supported Actions for folder " + targetObj);

			isDirectory = true;
			ListItems.add(getString(R.string.objaction_explorefile));
		} else {
			acttext.setText("Supported Actions for file " + targetObj);


			// Offered for every regular file; clicking it returns IMAGE_VIEWER to the caller, as
			// the image viewer entry does.
			ListItems.add(getString(R.string.objaction_view));

			// Package files get only the install entry in this section, with no viewer or mail
			// entries.
			if (fileExtention.endsWith(".apk")) {
				ListItems.add(getString(R.string.objaction_installapp));

			} else {
				// Small files can be mailed. Archives and encrypted files are kept out of the
				// browser entry because their bytes are not readable as a page.
				if (fileViewer == WEB_VIEW) {
					if (!fileExtention.endsWith(".tar")
							&& !fileExtention.endsWith(".zip")
							&& !fileExtention.endsWith(".rar")
							&& !fileExtention.endsWith(".enc")) {
						ListItems.add(getString(R.string.objaction_vwinbrow));
					}

					ListItems.add(getString(R.string.objaction_mailfile));

				} else if (fileViewer == IMAGE_VIEW) {
					ListItems.add(getString(R.string.objaction_imageviewer));
					ListItems.add(getString(R.string.objaction_mailpic));

				} else if (fileViewer == MEDIA_VIEW) {
					ListItems.add(getString(R.string.objaction_playmedia));
					ListItems.add(getString(R.string.objaction_setring));
					ListItems.add(getString(R.string.objaction_mailmedia));
				} else {

					// 10 MB
					if (fileobj.length() <= 10485760L) {
						// Reached for other files over 2 MB, and for folders never. 10485760 bytes
						// is 10 MB, so a 5 MB PDF can be mailed but a 12 MB one gets no mail
						// entry.
						ListItems.add(getString(R.string.objaction_mailfile));
					}
				}

			}
		}

		// Close is always present, placed before the bookmark and archive entries.
		ListItems.add(getString(R.string.storagereport_close));


		if (!fromBookmarks) {
			ListItems.add(getString(R.string.objaction_add2bookmark));
		} else {
			ListItems.add(getString(R.string.objaction_delbookmark));
		}

		// Extraction entries depend on the flags set during classification, so only ".tar" and
		// ".rar" names get them.
		if (isTarFile) {
			ListItems.add(getString(R.string.objaction_untar));
		}

		// RAR files get unrar. Any other name not ending in ".zip" or ".enc" gets compress,
		// including folders. ".zip" names get uncompress, and ".enc" names get neither.
		if (isRARFile) {
			ListItems.add(getString(R.string.objaction_unrar));
		} else if (!targetObj.endsWith(".zip") && !targetObj.endsWith(".enc"))
		{
			ListItems.add(getString(R.string.objaction_compress));
		} else if (!targetObj.endsWith(".enc"))
		{
			ListItems.add(getString(R.string.objaction_uncompress));
		}

		// Files get encrypt or decrypt depending on the ".enc" suffix. Folders instead get tar,
		// the two combined archive-and-encrypt actions and create folder.
		if (!isDirectory) {

			if (fileobj.getName().endsWith(".enc")) {
				ListItems.add(getString(R.string.objaction_decrypt));
			} else {
				ListItems.add(getString(R.string.objaction_encrypt));
			}
		} else {
			ListItems.add(getString(R.string.objaction_tar));
			ListItems.add(getString(R.string.objaction_compenc));
			ListItems.add(getString(R.string.objaction_tarenc));
			ListItems.add(getString(R.string.objaction_creatfolder));
		}


		ListItems.add(getString(R.string.objaction_copy));


		// Paste entries are only offered on folders, as the destination. "COPYOBJ" holds one
		// source path saved by the copy action. "COPYALLOBJ" flags a multi-selection whose paths
		// are read from "COPYALLOBJSTR" when pasting.
		if (isDirectory) {
			ListItems.add(getString(R.string.objaction_multicopy));
			SharedPreferences settings = getSharedPreferences(
					"COPYPASTE", MODE_PRIVATE);
			String copyobj = settings.getString("COPYOBJ", null);

			if (copyobj != null) {
				ListItems.add(getString(R.string.objaction_paste));
			}

			if (settings.getBoolean("COPYALLOBJ", false)) {
				ListItems.add(getString(R.string.objaction_pasteall));
			}
		}

		ListItems.add(getString(R.string.objaction_rename));
		ListItems.add(getString(R.string.objaction_delete));

		// Icons must be loaded before the adapter is attached, because getView asks getIcon4file
		// for them straight away.
		loadIcons();

		aa = new myArrayAdapter<String>(this, R.layout.simplelistelement,
				ListItems);

		setListAdapter(aa);
	}

	/**
	 * Closes the database opened for the bookmark-folder picker. Errors are ignored because the
	 * activity is already being torn down.
	 */
	protected void onDestroy() {
		super.onDestroy();

		if (mydb != null && mydb.isOpen()) {
			try {
				mydb.close();
			} catch (Exception myEx) {
				// Ignore exception
			}
		}
	}

	/**
	 * Dispatches by comparing the clicked text with each action string, so the strings used here
	 * must be exactly those added in onCreate. Navigation actions return RESULT_OK at once;
	 * file-changing actions confirm first and then run on a worker thread that finishes through
	 * the handler.
	 */
	public void onListItemClick(ListView parent, View v, int position, long id) {

		if (ListItems.get(position).equals(
				getString(R.string.objaction_explorefile))) {
			// The caller opens DIR2EXPLORE itself; this activity only reports the choice.
			Intent intent = getIntent();
			intent.putExtra("POSITION", Position);
			intent.putExtra("EXPLORE", "true");
			intent.putExtra("DIR2EXPLORE", targetObj);
			intent.putExtra("DELETE", "false");
			setResult(RESULT_OK, intent);

			finish();
		}

		else if (ListItems.get(position).equals(
				getString(R.string.objaction_vwinbrow))) {
			// WEB_VIEWER and ViewerObj tell the caller to open the file in its browser view.
			Intent intent = getIntent();

			intent.putExtra("EXPLORE", "false");
			intent.putExtra("POSITION", Position);
			intent.putExtra("WEB_VIEWER", true);
			intent.putExtra("ViewerObj", targetObj);
			intent.putExtra("DELETE", "false");
			setResult(RESULT_OK, intent);

			finish();
		}

		else if (ListItems.get(position).equals(getString(R.string.objaction_view))) {
			// Sends the same IMAGE_VIEWER result as the image viewer entry, whatever the file
			// type.
			Intent intent = getIntent();

			intent.putExtra("EXPLORE", "false");
			intent.putExtra("POSITION", Position);
			intent.putExtra("DELETE", "false");
			intent.putExtra("IMAGE_VIEWER", true);
			intent.putExtra("ViewerObj", targetObj);
			setResult(RESULT_OK, intent);

			finish();
		}

		else if (ListItems.get(position).equals(
				getString(R.string.objaction_imageviewer))) {
			Intent intent = getIntent();

			intent.putExtra("EXPLORE", "false");
			intent.putExtra("POSITION", Position);
			intent.putExtra("DELETE", "false");
			intent.putExtra("IMAGE_VIEWER", true);
			intent.putExtra("ViewerObj", targetObj);
			setResult(RESULT_OK, intent);

			finish();
		}

		else if (ListItems.get(position).equals(getString(R.string.objaction_mailpic))
				|| ListItems.get(position).equals(
						getString(R.string.objaction_mailmedia))
				|| ListItems.get(position).equals(
						getString(R.string.objaction_mailfile))) {
			// Hands the file to any app that accepts ACTION_SEND through a chooser. With a null
			// mimeType the type is left unset.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);

			if (mimeType != null) {
				intent.setType(mimeType);
			}

			File pic = new File(targetObj);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic));
			try {
				startActivity(Intent.createChooser(intent, "Send using:"));
			} catch (Exception myEx) {
				Toast.makeText(
						getApplicationContext(),
						"Cannot complete requested action!! Error: "
								+ myEx.getMessage(), Toast.LENGTH_LONG).show();
			}

			// Nothing in the listing changed, so the result is cancelled whether or not the
			// chooser started.
			setResult(RESULT_CANCELED);

			finish();
		}

		else if (ListItems.get(position).equals(
				getString(R.string.objaction_playmedia))) {
			Intent intent = getIntent();

			intent.putExtra("EXPLORE", "false");
			intent.putExtra("POSITION", Position);
			intent.putExtra("DELETE", "false");
			intent.putExtra("MEDIA_VIEWER", true);
			intent.putExtra("ViewerObj", targetObj);
			setResult(RESULT_OK, intent);

			finish();
		} 
		
		else if (ListItems.get(position).equals(
				getString(R.string.objaction_add2bookmark))) {

			// Stored in the field rather than a local so onDestroy can close it once the picker is
			// gone.
			mydb = (new DatabaseHelper(this)).getWritableDatabase();

			// SimpleCursorAdapter needs an "_id" column in its cursor, which is why the query
			// selects it along with the folder name.
			String selectQryStr = "select _id, folder from bookmarksfolderv1";
			Cursor mycursor;
			try {
				mycursor = mydb.rawQuery(selectQryStr, null); 
			} catch (Exception myEx) {
				Toast.makeText(
						getApplicationContext(),
						"Error: Failed to open bookmarks database. Error: "
								+ myEx.getMessage(), Toast.LENGTH_SHORT).show();

				setResult(RESULT_CANCELED);

				finish();

				return;
			}

			final android.widget.ListAdapter myadapter = new SimpleCursorAdapter(this,
					R.layout.bookmarksrow, mycursor, new String[] { "folder" },
					new int[] { R.id.bookmarksobjname });


			AlertDialog.Builder addAlert = new AlertDialog.Builder(this);
			LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View addView = inflator.inflate(R.layout.bookmarksfolderselect, null);

			addAlert
			.setTitle("Select bookmark folder")
			.setAdapter(myadapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					bookmarkChanged = true;

					// For a cursor adapter getItem returns the shared cursor moved to row which,
					// so the folder must be read before the cursor moves again.
					Cursor c = (Cursor) myadapter.getItem(which);
					final String folder = c.getString(c.getColumnIndex("folder"));

					// The insert runs off the UI thread; bookmark ends with
					// CLOSE_ACTIVITY4BOOKMARK, which returns bookmarkChanged to the caller.
					Thread bookmarkThread = new Thread(new Runnable() {

						public void run() {
							bookmark(targetObj, folder);
						}
					});
					bookmarkThread.start();

				}
			}).setCancelable(true).setNegativeButton(getString(R.string.layout_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichn) {

					Toast.makeText(getApplicationContext(),
							"Action cancelled!", Toast.LENGTH_SHORT).show();
				}
			}).setView(addView).show();

		}
		else if (ListItems.get(position).equals(
				getString(R.string.objaction_delbookmark))) {

			// Set before the thread starts so the value is already true when delBookmark's close
			// message reads it.
			bookmarkChanged = true;

			new Thread(new Runnable() {

				public void run() {
					delBookmark();
				}
			}).start();
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_setring))) {
			// The ringtone change runs on a worker after confirmation; setRingTone always ends
			// with CLOSE_ACTIVITY.
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);

			localAlert
			.setMessage(
					"Are you sure you want set " + targetObj
					+ " as Ringtone ?")
					.setCancelable(true)
					.setPositiveButton(getString(R.string.layout_yes),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichn) {

							Thread ringThread = new Thread(
									new Runnable() {

										public void run() {
											setRingTone(targetObj);
										}
									});
							ringThread.start();
						}
					})
					.setNegativeButton(getString(R.string.layout_cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichn) {

							Toast.makeText(getApplicationContext(),
									"Action cancelled!",
									Toast.LENGTH_SHORT)
									.show();
						}
					}).show();
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_tar))) {
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);

			localAlert
			.setMessage(
					"Are you sure you want to create TAR file for "
							+ targetObj + " ?")
							.setCancelable(true)
							.setPositiveButton(getString(R.string.layout_yes),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {

									// closeActivity true makes tarIt send CLOSE_ACTIVITY on
									// success, unlike tarEncrypt, which passes false.
									Thread tarThread = new Thread(
											new Runnable() {

												public void run() {
													File srcFile = new File(
															targetObj);
													tarIt(srcFile, true);
												}
											});
									tarThread.start();
								}
							})
							.setNegativeButton(getString(R.string.layout_cancel),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {

									Toast.makeText(getApplicationContext(),
											"Action cancelled!",
											Toast.LENGTH_SHORT).show();
								}
							}).show();
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_untar))) {
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);

			localAlert
			.setMessage(
					"Are you sure you want to extract TAR file " + targetObj
							+ " ?")
							.setCancelable(true)
							.setPositiveButton(getString(R.string.layout_yes),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {

									Thread untarThread = new Thread(
											new Runnable() {

												public void run() {
													unTarIt(targetObj);
												}
											});
									untarThread.start();
								}
							})
							.setNegativeButton(getString(R.string.layout_cancel),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {

									Toast.makeText(getApplicationContext(),
											"Action cancelled!",
											Toast.LENGTH_SHORT).show();
								}
							}).show();
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_unrar))) {
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);

			localAlert
			.setMessage(
					"Are you sure you want to extract RAR file " + targetObj
							+ " ?")
							.setCancelable(true)
							.setPositiveButton(getString(R.string.layout_yes),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {

									Thread unrarThread = new Thread(
											new Runnable() {

												public void run() {
													unRarIt(targetObj);
												}
											});
									unrarThread.start();
								}
							})
							.setNegativeButton(getString(R.string.layout_cancel),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {

									Toast.makeText(getApplicationContext(),
											"Action cancelled!",
											Toast.LENGTH_SHORT).show();
								}
							}).show();
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_compress))) {
			// Compression starts without a confirmation dialog; zipIt shows its own progress
			// dialog and closes the activity when done.
			Thread zipThread = new Thread(new Runnable() {

				public void run() {
					File srcFile = new File(targetObj);
					zipIt(srcFile, true);
				}
			});
			zipThread.start();
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_compenc))) {

			// The password is typed into a masked EditText. The chosen folder is zipped to a
			// temporary ".zip" that is then encrypted and removed.
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
			localAlert.setTitle("Compress and Encrypt " + targetObj);
			localAlert.setMessage("Encryption Password(Must remember!!):");
			final EditText encryptView = new EditText(this);
			encryptView
			.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			localAlert.setView(encryptView);
			localAlert
			.setCancelable(true)
			.setPositiveButton("Compress and Encrypt",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {

					String password = encryptView.getText()
							.toString();

					// An empty password ends the activity with no result set, which the platform
					// delivers as RESULT_CANCELED.
					if (password == null
							|| password.equals("")) {

						Toast.makeText(
								getApplicationContext(),
								"Password is not provided. Encryption cancelled!!",
								Toast.LENGTH_LONG).show();

						// Just close the activity
						finish();
					} else {

						Thread zipEncryptThread = new Thread(
								new Runnable() {

									public void run() {
										zipEncrypt(password);
									}
								});
						zipEncryptThread.start();
					}

				}
			})
			.setNegativeButton(getString(R.string.layout_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {
				}
			}).create();

			localAlert.show();

		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_tarenc))) {

			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
			localAlert.setTitle("Tar and Encrypt " + targetObj);
			localAlert.setMessage("Encryption Password(Must remember!!):");
			final EditText encryptView = new EditText(this);
			encryptView
			.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			localAlert.setView(encryptView);
			localAlert
			.setCancelable(true)
			.setPositiveButton("Tar and Encrypt",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {

					String password = encryptView.getText()
							.toString();

					if (password == null
							|| password.equals("")) {

						Toast.makeText(
								getApplicationContext(),
								"Password is not provided. Encryption cancelled!!",
								Toast.LENGTH_LONG).show();

						// Just close the activity
						finish();
					} else {

						Thread tarEncryptThread = new Thread(
								new Runnable() {

									public void run() {
										tarEncrypt(password);
									}
								});
						tarEncryptThread.start();
					}

				}
			})
			.setNegativeButton(getString(R.string.layout_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {
				}
			}).create();

			localAlert.show();

		} else if (ListItems
				.get(position)
				.equals(getString(R.string.objaction_uncompress))) {
			// unZipIt shows no dialog of its own, so the progress dialog is created here on the UI
			// thread before the worker starts.
			Thread unzipThread = new Thread(new Runnable() {

				public void run() {
					unZipIt(targetObj);
				}
			});
			MyDialog = ProgressDialog
					.show(this,
							" ",
							" Uncompressing ZIP file "
									+ targetObj
									+ ". Please wait ... ",
									true);

			unzipThread.start();
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_creatfolder))) {
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
			localAlert.setTitle("Create new Folder ");
			localAlert.setMessage("Folder Name(Example: pictures):");

			final EditText folderView = new EditText(this);
			localAlert.setView(folderView);
			localAlert
			.setCancelable(true)
			.setPositiveButton("Create",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {
					// The new name is taken relative to the target folder, for example
					// "/sdcard/DCIM" plus "pictures" gives "/sdcard/DCIM/pictures". For a root
					// target with no parent the typed text is used as the path unchanged.
					String newFolderName = folderView.getText()
							.toString();

					File fileobj = new File(targetObj);

					if (newFolderName != null) {

						String parentdir = fileobj.getParent();

						if (parentdir != null) {

							newFolderName = targetObj + File.separator
									+ newFolderName;
						}

						File rfile = new File(newFolderName);
						try {
							// mkdir creates one level only and returns false if the folder already
							// exists, so an empty entry, which names the target folder itself,
							// shows the failure toast.
							if (rfile.mkdir()) {
								Toast.makeText(
										getApplicationContext(),
										"Created new folder "
												+ newFolderName,
												Toast.LENGTH_LONG)
												.show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										"Failed to create folder "
												+ newFolderName,
												Toast.LENGTH_LONG)
												.show();
								// Returning here leaves the activity open so the user can pick
								// another action.
								return;
							}

							Intent intent = getIntent();
							intent.putExtra("POSITION", Position);
							intent.putExtra("RENAME", "false");
							intent.putExtra("EXPLORE", "false");
							intent.putExtra("DELETE", "false");
							setResult(RESULT_OK, intent);

							finish();
						} catch (Exception e) {
							Toast.makeText(
									getApplicationContext(),
									"Failed to create folder "
											+ newFolderName
											+ " Error: "
											+ e.getMessage(),
											Toast.LENGTH_LONG).show();
						}

					}

				}
			})
			.setNegativeButton(getString(R.string.layout_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {
				}
			}).create();

			localAlert.show();

		} else if (ListItems.get(position).equals(getString(R.string.objaction_rename))) {
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
			localAlert.setTitle("Rename " + targetObj);
			localAlert.setMessage("New name(Example: newname.jpg):");

			final EditText renameView = new EditText(this);
			localAlert.setView(renameView);
			localAlert
			.setCancelable(true)
			.setPositiveButton(getString(R.string.layout_rename),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {
					// The new name stays in the original's parent folder: "/sdcard/a.jpg" renamed
					// to "b.jpg" becomes "/sdcard/b.jpg". renameTo reports failure through its
					// return value, not an exception.
					String newName = renameView.getText()
							.toString();

					File fileobj = new File(targetObj);

					if (newName != null) {

						String parentdir = fileobj.getParent();

						if (parentdir != null) {
							newName = parentdir + "/" + newName;
						}

						File rfile = new File(newName);

						if (fileobj.renameTo(rfile)) {
							Toast.makeText(
									getApplicationContext(),
									targetObj + " renamed to "
											+ newName,
											Toast.LENGTH_LONG)
											.show();
						} else {
							Toast.makeText(
									getApplicationContext(),
									"Failed to rename "
											+ targetObj + "  to "
											+ newName,
											Toast.LENGTH_LONG)
											.show();

							return;
						}

						// RENAME_FILE carries the full new path so the caller can update the row
						// at POSITION.
						Intent intent = getIntent();
						intent.putExtra("POSITION", Position);
						intent.putExtra("RENAME", "true");
						intent.putExtra("RENAME_FILE", newName);
						intent.putExtra("EXPLORE", "false");
						intent.putExtra("DELETE", "false");
						setResult(RESULT_OK, intent);

						finish();
					}

				}
			})
			.setNegativeButton(getString(R.string.layout_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {
				}
			}).create();

			localAlert.show();

		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_delete))) {
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);

			localAlert
			.setMessage(
					"Are you sure you want to delete " + targetObj
							+ " ?")
							.setCancelable(true)
							.setPositiveButton(getString(R.string.layout_yes),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {

									// deleteObj shows the progress dialog itself and reports with
									// CLOSE_ACTIVITY4DELETE, which returns DELETE "true".
									Thread delThread = new Thread(
											new Runnable() {

												public void run() {
													deleteObj(targetObj);
												}
											});
									delThread.start();
								}
							})
							.setNegativeButton(getString(R.string.layout_cancel),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {
								}
							}).show();
		} else if (ListItems.get(position).equals("Set as WallPaper")) {
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);

			localAlert
			.setMessage(
					"Are you sure you want to set image as WallPaper ?")
							.setCancelable(true)
							.setPositiveButton(getString(R.string.layout_yes),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {

									Thread wallPaperThread = new Thread(
											new Runnable() {

												public void run() {
													setWallPaper(targetObj);
												}
											});
									wallPaperThread.start();
								}
							})
							.setNegativeButton(getString(R.string.layout_cancel),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {
								}
							}).show();
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_copy))) {
			// commit writes synchronously, so the saved path is already stored when the next
			// launch for a folder checks "COPYOBJ" to offer paste.
			SharedPreferences settings = getSharedPreferences(
					"COPYPASTE", MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("COPYOBJ", targetObj);
			edit.commit();
			Log.d("COPYOBJ", targetObj);
			setResult(RESULT_CANCELED);
			finish();
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_multicopy))) {
			SharedPreferences settings = getSharedPreferences(
					"COPYPASTE", MODE_PRIVATE);
			// Multiple selection is handed to MultiSelection with the same "ObjName" extra, and
			// this activity closes at once.
			Intent intent = new Intent(this, MultiSelection.class);
			intent.putExtra("ObjName", targetObj);
			startActivity(intent);
			SharedPreferences.Editor edit = settings.edit();
			setResult(RESULT_CANCELED);
			finish();
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_paste))) {

			SharedPreferences settings = getSharedPreferences(
					"COPYPASTE", MODE_PRIVATE);
			// The source is checked again here because it may have been moved or deleted since it
			// was copied.
			String copyobj = settings.getString("COPYOBJ", null);

			if (copyobj == null) {
				Toast.makeText(getApplicationContext(),
						"Copy source file/folder not selected",
						Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
				return;
			} else {
				final File copyobjfile = new File(copyobj);

				if (!copyobjfile.exists()) {
					Toast.makeText(getApplicationContext(),
							"Copy source file/folder"
									+ copyobjfile.getAbsolutePath()
									+ "no longer exist!!", Toast.LENGTH_LONG)
									.show();
					setResult(RESULT_CANCELED);
					finish();
					return;
				}

				AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
				localAlert
				.setMessage(
						"Are you sure you want to copy "
								+ copyobj + " to "
								+ targetObj + " ?")
								.setCancelable(true)
								.setPositiveButton(getString(R.string.layout_yes),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichn) {

										Thread pasteThread = new Thread(
												new Runnable() {

													public void run() {
														paste(copyobjfile);
													}
												});
										pasteThread.start();
									}
								})
								.setNegativeButton(getString(R.string.layout_cancel),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichn) {
									}
								}).show();
			}
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_pasteall))) {
			SharedPreferences settings = getSharedPreferences(
					"COPYPASTE", MODE_PRIVATE);

			// The stored string holds one path per line; pasteAll splits it on "\n".
			String copyobj = settings.getString("COPYALLOBJSTR",
					null);

			if (copyobj == null) {
				Toast.makeText(getApplicationContext(),
						"Copy source files/folders not selected",
						Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
				return;
			} else {
				final String copyAllObj = copyobj;

				AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
				localAlert
				.setMessage(
						"Are you sure you want to copy selected files/folders to "
								+ targetObj + " ?")
								.setCancelable(true)
								.setPositiveButton(getString(R.string.layout_yes),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichn) {

										Thread pasteThread = new Thread(
												new Runnable() {

													public void run() {
														pasteAll(copyAllObj);
													}
												});
										pasteThread.start();
									}
								})
								.setNegativeButton(getString(R.string.layout_cancel),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichn) {
									}
								}).show();
			}
		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_encrypt))) {
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
			localAlert.setTitle("Encrypt " + targetObj);
			localAlert.setMessage("Encryption Password(Must remember!!):");
			final EditText encryptView = new EditText(this);
			encryptView
			.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			localAlert.setView(encryptView);
			localAlert
			.setCancelable(true)
			.setPositiveButton("Encrypt",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {

					// Same empty-password rule as the combined actions: nothing is encrypted and
					// the activity closes.
					String password = encryptView.getText()
							.toString();

					if (password == null
							|| password.equals("")) {

						Toast.makeText(
								getApplicationContext(),
								"Password is not provided. Encryption cancelled!!",
								Toast.LENGTH_LONG).show();

						// Just close the activity
						finish();
					} else {

						Thread encryptThread = new Thread(
								new Runnable() {

									public void run() {
										encrypt(targetObj, password);
									}
								});
						encryptThread.start();
					}

				}
			})
			.setNegativeButton(getString(R.string.layout_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {
				}
			}).create();

			localAlert.show();

		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_decrypt))) {
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
			localAlert.setTitle("Decrypt " + targetObj);
			localAlert.setMessage("Decryption Password:");
			final EditText decryptView = new EditText(this);
			decryptView
			.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			localAlert.setView(decryptView);
			localAlert
			.setCancelable(true)
			.setPositiveButton("Decrypt",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {

					// The typed password must match the one used for encrypting; a mismatch is
					// only detected inside decrypt.
					String password = decryptView.getText()
							.toString();

					if (password == null
							|| password.equals("")) {

						Toast.makeText(
								getApplicationContext(),
								"Password is not provided. Decryption cancelled!!",
								Toast.LENGTH_LONG).show();

						// Just close the activity
						finish();
					} else {

						Thread decryptThread = new Thread(
								new Runnable() {

									public void run() {
										decrypt(password);
									}
								});
						decryptThread.start();
					}
				}

			})
			.setNegativeButton(getString(R.string.layout_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichn) {
				}
			}).create();

			localAlert.show();

		} else if (ListItems.get(position).equals(
				getString(R.string.objaction_installapp))) {
			AlertDialog.Builder localAlert = new AlertDialog.Builder(this);

			localAlert
			.setMessage(
					"Are you sure you want to restore and install Package "
							+ targetObj + " ?")
							.setCancelable(true)
							.setPositiveButton("Install",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {

									Thread backupThread = new Thread(
											new Runnable() {

												public void run() {
													installPackage(targetObj);
												}
											});
									backupThread.start();
								}
							})
							.setNegativeButton(getString(R.string.layout_cancel),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichn) {
									Toast.makeText(getApplicationContext(),
											"Application install cancelled!",
											Toast.LENGTH_SHORT).show();
								}
							}).show();
		} else if (ListItems.get(position).equals(
				getString(R.string.storagereport_close))) {
			setResult(RESULT_CANCELED);

			finish();
		} else {
			// Catches the close entry's twin and any text with no branch of its own, closing with
			// no result.
			setResult(RESULT_CANCELED);

			finish();
		}
	}

	/**
	 * Asks the system package installer to open the file through ACTION_VIEW with the
	 * package-archive type, then closes whether or not an installer was found.
	 */
	public void installPackage(String apkName) {
		File apkFile = new File(apkName);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");

		try {
			startActivity(intent);
		} catch (Exception myEx) {
			Toast.makeText(
					getApplicationContext(),
					"Cannot complete requested action!! Error: "
							+ myEx.getMessage(), Toast.LENGTH_LONG).show();
		}

		handler.sendEmptyMessage(CLOSE_ACTIVITY);
	}

	/**
	 * zipIt is told not to close the activity so encrypt can run next and close it from its own
	 * finally block. For "/sdcard/docs" this writes "/sdcard/docs.zip", encrypts it to
	 * "/sdcard/docs.zip.enc" and then deletes the plain zip.
	 */
	public void zipEncrypt(String password) {
		File srcFile = new File(targetObj);

		int rc = zipIt(srcFile, false);

		if (rc == 0) {
			File tmpFile = new File(srcFile.getAbsolutePath() + ".zip");
			encrypt(tmpFile.getAbsolutePath(), password);
			// Delete the temporary zip file
			tmpFile.delete();
		}
	}

	/**
	 * Same sequence as zipEncrypt with a tar archive: "/sdcard/docs" gives "/sdcard/docs.tar.enc",
	 * and the plain tar is removed once encrypt returns.
	 */
	public void tarEncrypt(String password) {
		File srcFile = new File(targetObj);

		int rc = tarIt(srcFile, false);

		if (rc == 0) {
			File tmpFile = new File(srcFile.getAbsolutePath() + ".tar");
			encrypt(tmpFile.getAbsolutePath(), password);
			// Delete the temporary tar file
			tmpFile.delete();
		}
	}

	/**
	 * Writes srcFile plus ".zip" next to the source and returns 0 on success or 1 on failure.
	 * Entry names are taken relative to the source's parent, so the archive keeps the top folder
	 * name: "/sdcard/docs/a.txt" is stored as "docs/a.txt". Only regular files are stored, so
	 * empty folders do not appear in the archive.
	 */
	public int zipIt(final File srcFile, boolean closeActivity) {
		byte[] buffer = new byte[1024];

		List<String> fileList = new ArrayList<String>(); ;
		String SOURCE_FOLDER = srcFile.getParent(); // SourceFolder path
		String zipFile = srcFile.getAbsolutePath() + ".zip";

		runOnUiThread(new Runnable() {
			public void run() {
				if (srcFile.isDirectory()) {
					MyDialog = ProgressDialog.show(
							context,
							" ",
							" Compressing directory "
									+ srcFile.getName()
									+ ". Please wait ... ",
									true);

				} else {
					MyDialog = ProgressDialog.show(context, " ",
							" Compressing file " + srcFile.getName()
							+ ". Please wait ... ", true);

				}

			}
		});

		try {
			// generateFileList has already shown a toast for an unreadable folder, so this path
			// only closes the activity.
			int rc = generateFileList(srcFile, fileList, SOURCE_FOLDER, false);

			if (rc != 0) {
				handler.sendEmptyMessage(CLOSE_ACTIVITY);
				return 1;
			}

			FileOutputStream fos = new FileOutputStream(zipFile);
			ZipOutputStream zos = new ZipOutputStream(fos);

			for (String file : fileList) {

				System.out.println("File Added : " + file);
				// putNextEntry also closes the previous entry, so only the last one needs the
				// closeEntry after the loop.
				ZipEntry ze = new ZipEntry(file);
				zos.putNextEntry(ze);

				FileInputStream in = new FileInputStream(SOURCE_FOLDER
						+ File.separator + file);

				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}

				in.close();
			}

			zos.closeEntry();
			// remember close it
			zos.close();

			Message msg = handler.obtainMessage(TOAST_MSG,
					"Created compressed file " + zipFile);
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);

			// The success toast is always sent; closing is left to the caller when closeActivity
			// is false.
			if (closeActivity) {
				handler.sendEmptyMessage(CLOSE_ACTIVITY);
			}

			return 0;

		} catch (IOException ex) {
			Message msg = handler.obtainMessage(TOAST_MSG,
					"Failed to compress " + srcFile.getAbsolutePath());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(CLOSE_ACTIVITY);
			ex.printStackTrace();
			return 1;
		}
	}

	/**
	 * Walks node depth-first and adds each regular file's path relative to SOURCE_FOLDER. Returns
	 * 0, or 1 as soon as a folder cannot be listed; that failure is toasted here and stops the
	 * whole walk. A missing node adds nothing and returns 0.
	 */
	public int generateFileList(File node, List<String> fileList,
			String SOURCE_FOLDER, boolean makeFolder) {

		// add file only
		int rc = 0;

		if (node.isFile()) {
			fileList.add(generateZipEntry(node.getAbsoluteFile().toString(),
					SOURCE_FOLDER, makeFolder));
		}

		if (node.isDirectory()) {
			String[] subNote = node.list();

			// File.list returns null rather than an empty array when the folder cannot be read, so
			// null means failure while an empty folder simply adds nothing.
			if (subNote != null) {

				for (String filename : subNote) {
					rc = generateFileList(new File(node, filename), fileList,
							SOURCE_FOLDER, makeFolder);

					if (rc != 0) {
						return rc;
					}
				}
			} else {
				rc = 1;
				Message msg = handler.obtainMessage(TOAST_MSG,
						"Failed to read files in folder "
								+ node.getAbsolutePath());
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);

				return rc;
			}
		}

		return rc;
	}

	/**
	 * Cuts SOURCE_FOLDER and one separator off the front, so SOURCE_FOLDER must be a prefix of
	 * file: "/sdcard/docs/a.txt" with "/sdcard" gives "docs/a.txt". With makeFolder set and a
	 * folder path, the same relative folder is also created under targetObj.
	 */
	private String generateZipEntry(String file, String SOURCE_FOLDER,
			boolean makeFolder) {
		String filestr = file.substring(SOURCE_FOLDER.length() + 1,
				file.length());

		if (makeFolder) {

			File fileobj = new File(file);

			if (fileobj.isDirectory()) {
				// if we wants to make folder for every directory
				String tfilestr = targetObj + File.separator + filestr;
				File tfile = new File(tfilestr);
				tfile.mkdirs();
			}
		}

		return filestr;
	}

	/**
	 * Extracts every entry into the zip's own parent folder. Any IOException, including a rejected
	 * entry path, stops extraction, keeps files already written, and reports failure before
	 * closing.
	 */
	public void unZipIt(String zipFile) {

		byte[] buffer = new byte[1024];

		try {

			File zipFileObj = new File(zipFile);

			String outputFolder = zipFileObj.getParent();

			// get the zip file content
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			// get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {

				String fileName = ze.getName();
				File newFile = new File(outputFolder + File.separator
						+ fileName);

				// Runs before anything is created, so an entry that resolves outside outputFolder
				// throws and nothing is written for it.
				checkInsideFolder(outputFolder, newFile);
				// Folder entries only create the folder. The next entry must be fetched here too,
				// because continue skips the fetch at the end of the loop.
				if (ze.isDirectory()) { newFile.mkdirs(); ze = zis.getNextEntry(); continue; }

				System.out.println("file unzip : " + newFile.getAbsoluteFile());

				// create directories, one does not exist
				new File(newFile.getParent()).mkdirs();

				// Parents are created first because a zip may list a file before, or without, its
				// folder entry.
				FileOutputStream fos = new FileOutputStream(newFile);

				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				fos.close();
				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();

			Message msg = handler.obtainMessage(TOAST_MSG, "Uncompressed file "
					+ zipFile);
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(CLOSE_ACTIVITY);
		} catch (IOException ex) {
			Message msg = handler.obtainMessage(TOAST_MSG,
					"Failed to uncompress " + zipFile);
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(CLOSE_ACTIVITY);
			ex.printStackTrace();
		}
	}

	/**
	 * Throws unless target's canonical path equals folder or lies below it. The separator is
	 * appended before the prefix test so "/sdcard/dir2/x" is not taken as inside "/sdcard/dir". An
	 * entry "../x" extracted under "/sdcard" resolves to "/x" and is rejected.
	 */
	private static void checkInsideFolder(String folder, File target)
			throws IOException {
		String base = new File(String.valueOf(folder)).getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target folder: "
					+ target.getPath());
		}
	}

	/**
	 * Shows a dialog worded for file or folder, deletes synchronously on the calling worker
	 * thread, then sends CLOSE_ACTIVITY4DELETE once deleteObj_int returns, whether or not every
	 * deletion succeeded.
	 */
	public void deleteObj(final String obj2delete) {

		File tmpFile = new File(obj2delete);
		boolean isFile = false;

		if (tmpFile.isFile()) {
			isFile = true;
		}

		final boolean isFileFinal = isFile;

		final String obj2deleteFinal = obj2delete;

		runOnUiThread(new Runnable() {
			public void run() {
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

		handler.sendEmptyMessage(CLOSE_ACTIVITY4DELETE);
	}

	/**
	 * Deletes a file, or a folder's contents followed by the folder itself. A missing path returns
	 * quietly; failures are reported only as toasts.
	 */
	public void deleteObj_int(String obj2delete) {

		File fileobj = new File(obj2delete);

		if (!fileobj.exists()) {
			return;
		}

		if (fileobj.isFile()) {
			if (!fileobj.delete()) {
				Message msg = handler.obtainMessage(TOAST_MSG,
						"Failed to delete file " + fileobj.getName());
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}
		}

		else if (fileobj.isDirectory()) {
			File[] filelist = fileobj.listFiles();

			if (filelist != null) {

				for ( File file : filelist) {

					if (file == null) {
						continue;
					}
					// Files are deleted directly and subfolders through recursion, so each folder
					// is emptied before its own delete is tried.
					if (file.isFile()) {
						if (!file.delete()) {
							Message msg = handler.obtainMessage(
									TOAST_MSG, "Failed to delete file "
											+ file.getName());

							msg.what = TOAST_MSG;
							handler.sendMessage(msg);

							// After the first file that cannot be deleted the remaining children
							// are left, so the folder delete below will also fail and be reported.
							break;
						}

					} else {
						deleteObj_int(file.getAbsolutePath());
					}

					// Once the folder itself no longer exists there is nothing left to walk.
					if (!fileobj.exists()) {
						return;
					}
				}
			}

			// Delete the directory now.

			if (fileobj.exists() && !fileobj.delete()) {
				// A failed folder delete also closes the activity, in addition to the
				// CLOSE_ACTIVITY4DELETE that deleteObj sends afterwards.
				Message msg = handler.obtainMessage(TOAST_MSG,
						"Failed to delete " + obj2delete);
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
				handler.sendEmptyMessage(CLOSE_ACTIVITY);
			}
		}
	}

	/**
	 * Copies a file or a whole folder tree into targetObj and returns 0 or 1. The finally block
	 * always reports the outcome and closes the activity.
	 */
	public int paste(File copyobjfile) {
		int rc = 0;

		List<String> fileList = new ArrayList<String>(); ;

		try {
			runOnUiThread(new Runnable() {
				public void run() {
					MyDialog = ProgressDialog.show(context, " ",
							" Copying files to " + targetObj
							+ ". Please wait ... ", true);

				}
			});

			if (copyobjfile.isFile()) {
				File destFile = new File(targetObj + File.separator
						+ copyobjfile.getName());
				rc = 0;
				copyFile(copyobjfile, destFile);
			} else if (copyobjfile.isDirectory()) {
				// Paths are made relative to the source's parent, so the folder name is recreated
				// at the destination: copying "/sdcard/docs" into "/sdcard/backup" writes
				// "/sdcard/backup/docs/a.txt".
				rc = generateFileList(copyobjfile, fileList,
						copyobjfile.getParent(), true);
				if (rc == 0) {

					for (String filestr : fileList) {
						File destFile = new File(targetObj + File.separator
								+ filestr);
						File srcFile = new File(copyobjfile.getParent()
								+ File.separator + filestr);
						copyFile(srcFile, destFile);
					}
				} else {
					Message msg = handler.obtainMessage(TOAST_MSG,
							"Failed to copy files");
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
					handler.sendEmptyMessage(CLOSE_ACTIVITY);
				}
			}

		} catch (Exception ex) {
			rc = 1;
			Message msg = handler.obtainMessage(TOAST_MSG,
					"Failed to copy files: " + ex.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(CLOSE_ACTIVITY);
		} finally {
			Message msg;
			if (rc == 0) {
				msg = handler.obtainMessage(TOAST_MSG,
						"Copy operation completed!!");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);

				// A successful single paste clears the multi-selection keys but keeps "COPYOBJ",
				// so the same source can be pasted again elsewhere.
				SharedPreferences settings = getSharedPreferences(
						"COPYPASTE", MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("COPYALLOBJ", false);
				edit.putString("COPYALLOBJSTR", null);
				edit.commit();

			} else {
				msg = handler.obtainMessage(TOAST_MSG,
						"Copy operation aborted!!");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}

			handler.sendEmptyMessage(CLOSE_ACTIVITY);
		}

		return rc;
	}

	/**
	 * Copies each newline-separated path into targetObj. Missing paths and unreadable folders are
	 * toasted and skipped rather than ending the whole run; only an exception makes rc 1.
	 */
	public int pasteAll(String copyAllStr) {
		int rc = 0;

		List<String> fileList = new ArrayList<String>(); ;

		try {
			runOnUiThread(new Runnable() {
				public void run() {
					MyDialog = ProgressDialog.show(context, " ",
							" Copying files to " + targetObj
							+ ". Please wait ... ", true);

				}
			});

			// split drops trailing empty strings, so "\n" gives an empty array and the check below
			// applies, while "" gives one empty path that fails the exists test and is skipped.
			String fileStrArray[] = copyAllStr.split("\n");

			if (fileStrArray.length == 0) {
				Message msg = handler.obtainMessage(TOAST_MSG,
						"File list is empty");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
				handler.sendEmptyMessage(CLOSE_ACTIVITY);

				rc = 1;
				return rc;
			}

			for (String filestr : fileStrArray) {
				File file = new File(filestr);

				if (!file.exists()) {
					Message msg = handler.obtainMessage(TOAST_MSG,
							"File/folder " + filestr
							+ " doesn't exist!! Skipping file copy for the file/folder.");
					msg.what = TOAST_MSG;
					handler.sendMessage(msg);
					continue;
				}

				if (file.isFile()) {
					File destFile = new File(targetObj + File.separator
							+ file.getName());
					rc = 0;
					copyFile(file, destFile);
				} else if (file.isDirectory()) {
					// The list is reused for every folder and must be cleared, or earlier folders'
					// files would be copied again.
					fileList.clear();
					rc = generateFileList(file, fileList, file.getParent(), true);
					if (rc != 0) {
						Message msg = handler.obtainMessage(TOAST_MSG,
								"Failed to copy files from folder"
										+ file.getAbsolutePath());
						msg.what = TOAST_MSG;
						handler.sendMessage(msg);
						// A folder that cannot be read does not fail the run; the files listed
						// before the failure are still copied below.
						rc = 0;
					}

					for (String filestr1 : fileList) {
						File destFile = new File(targetObj + File.separator
								+ filestr1);
						File srcFile = new File(file.getParent()
								+ File.separator + filestr1);
						copyFile(srcFile, destFile);
					}
				}
			} // for
		} // try

		catch (Exception ex) {
			rc = 1;
			Message msg = handler.obtainMessage(TOAST_MSG,
					"Failed to copy files: " + ex.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(CLOSE_ACTIVITY);
		} finally {
			Message msg;
			if (rc == 0) {
				msg = handler.obtainMessage(TOAST_MSG,
						"Copy operation completed!!");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);

				// Mirror of paste: a successful multi-paste clears the single-copy key "COPYOBJ"
				// and leaves the multi-selection keys as they are.
				SharedPreferences settings = getSharedPreferences(
						"COPYPASTE", MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("COPYOBJ", null);
				edit.commit();
			} else {
				msg = handler.obtainMessage(TOAST_MSG,
						"Copy operation aborted!!");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}

			handler.sendEmptyMessage(CLOSE_ACTIVITY);
		}

		return rc;
	}

	/**
	 * Copies sourceFile's bytes over destFile, creating destFile's parent folders if needed, and
	 * toasts each copied file. Exceptions are passed to the caller, and both channels are closed
	 * in the finally block.
	 */
	public void copyFile(File sourceFile, File destFile) throws IOException {
		// Copying a file onto itself would truncate it before reading, so the same canonical path
		// returns at once; pasting "/sdcard/a.txt" into "/sdcard" does nothing.
		if (sourceFile.getCanonicalFile().equals(destFile.getCanonicalFile())) return; // already there

		if (!destFile.exists()) {

			destFile.getParentFile().mkdirs();

			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;
		try {

			source = new FileInputStream(sourceFile).getChannel();
			// Opening a FileOutputStream truncates any existing destination, so the copy replaces
			// it rather than appending.
			destination = new FileOutputStream(destFile).getChannel();

			destination.transferFrom(source, 0, source.size());

			Message msg = handler.obtainMessage(TOAST_MSG, "Copied "
					+ sourceFile.getAbsolutePath() + " to "
					+ destFile.getParent());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		}

		finally {

			if (source != null) {
				source.close();
			}

			if (destination != null) {
				destination.close();
			}
		}

	}

	/**
	 * Writes filestr plus ".enc" and keeps the original: "/sdcard/a.pdf" gives
	 * "/sdcard/a.pdf.enc". The output is an 8-byte random salt followed by PBEWithMD5AndDES
	 * ciphertext with 100 iterations; decrypt must use the same layout, algorithm and iteration
	 * count. It always ends with CLOSE_ACTIVITY.
	 */
	public void encrypt(String filestr, String password) {
		FileInputStream inFile = null;
		FileOutputStream outFile = null;
		int rc = 0;

		String encfilename = filestr + ".enc";

		try {

			runOnUiThread(new Runnable() {
				public void run() {
					MyDialog = ProgressDialog.show(context, " ",
							" Encrypting " + filestr
							+ ". Please wait ... ", true);

				}
			});

			inFile = new FileInputStream(filestr);
			outFile = new FileOutputStream(encfilename);

			// Key spec from the password
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());

			// Create key
			SecretKey passwordKey = SecretKeyFactory.getInstance(
					"PBEWithMD5AndDES").generateSecret(keySpec);

			// Random salt for next step
			byte[] salt = new byte[8];
			// A fresh salt per file makes the same password give a different key stream each time;
			// the salt is stored in clear because decrypt needs it.
			SecureRandom r = new SecureRandom();
			r.nextBytes(salt);

			// Object for the algorithm's parameters
			int iterations = 100;
			PBEParameterSpec parameterSpec = new PBEParameterSpec(salt,
					iterations);

			/* Initialize encryption operation */
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.ENCRYPT_MODE, passwordKey, parameterSpec);

			// Write salt to beginning of file for decryption
			outFile.write(salt);

			/* Read from plain text file, encrypt, and write to encrypted file */
			byte[] input = new byte[1024]; // read a chunk at a time
			int bytesRead;

			while ((bytesRead = inFile.read(input)) != -1) {
				// update may return null when fewer than a full 8-byte block is buffered, hence
				// the null check before writing.
				byte[] output = cipher.update(input, 0, bytesRead);
				if (output != null) {
					outFile.write(output);
				}
			}

			// doFinal adds PKCS5 padding up to a whole block, so a 1000-byte file becomes 1008
			// bytes of ciphertext, or 1016 bytes with the salt.
			byte[] output = cipher.doFinal();
			if (output != null) {
				outFile.write(output);
			}

			/* Close files */
			inFile.close();
			outFile.flush();
			outFile.close();

		} catch (Exception ex) {
			rc = 1;
			Message msg = handler.obtainMessage(TOAST_MSG,
					"Encryption aborted !! Error: " + ex.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		} finally {
			if (rc == 0) {
				Message msg = handler.obtainMessage(TOAST_MSG,
						"Encryption completed. Created encrypted file "
								+ encfilename);
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}

			handler.sendEmptyMessage(CLOSE_ACTIVITY);
		}
	}

	/**
	 * Reverses encrypt on targetObj, reading the 8-byte salt first and deriving the key from the
	 * password with the same parameters. Always ends with CLOSE_ACTIVITY.
	 */
	public void decrypt(String password) {
		FileInputStream inFile = null;
		FileOutputStream outFile = null;
		int rc = 0;

		// Removes the last four characters, the ".enc" that the menu requires: "/sdcard/a.pdf.enc"
		// gives "/sdcard/a.pdf". Any existing file at that path is truncated when the output
		// stream opens.
		String decrfilename = targetObj.substring(0, targetObj.length() - 4);

		try {

			runOnUiThread(new Runnable() {
				public void run() {
					MyDialog = ProgressDialog.show(context, " ",
							" Decrypting " + targetObj
							+ ". Please wait ... ", true);

				}
			});

			inFile = new FileInputStream(targetObj);
			outFile = new FileOutputStream(decrfilename);

			// Key spec from the password
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());

			// Create key
			SecretKey passwordKey = SecretKeyFactory.getInstance(
					"PBEWithMD5AndDES").generateSecret(keySpec);

			// Retrieve salt from beginning of the encrypted file
			byte[] salt = new byte[8];
			// These 8 bytes are the salt encrypt wrote at the front; the ciphertext starts right
			// after them.
			inFile.read(salt);

			// Object for the algorithm's parameters
			int iterations = 100;
			PBEParameterSpec parameterSpec = new PBEParameterSpec(salt,
					iterations);

			/* Initialize decryption operation */
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.DECRYPT_MODE, passwordKey, parameterSpec);

			/* Read from encrypted file, decrypt, and write to plain text file */
			byte[] input = new byte[1024]; // read a chunk at a time
			int bytesRead;

			while ((bytesRead = inFile.read(input)) != -1) {
				byte[] output = cipher.update(input, 0, bytesRead);
				if (output != null) {
					outFile.write(output);
				}
			}

			// With a wrong password the padding check in doFinal usually throws, which lands in
			// the catch; the output written up to that point stays on disk.
			byte[] output = cipher.doFinal();
			if (output != null) {
				outFile.write(output);
			}

			/* Close files */
			inFile.close();
			outFile.flush();
			outFile.close();

		} catch (Exception ex) {
			rc = 1;
			Message msg = handler.obtainMessage(TOAST_MSG,
					"Decryption aborted !! Error: " + ex.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		} finally {
			if (rc == 0) {
				Message msg = handler.obtainMessage(TOAST_MSG,
						"Decryption completed. Created decrypted file "
								+ decrfilename);
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}

			handler.sendEmptyMessage(CLOSE_ACTIVITY);
		}
	}

	public void setWallPaper(String imageString) {
		int rc = 0;

		if (rc == 0) {
			Message msg = handler.obtainMessage(TOAST_MSG,
					"System WallPaper set!!");
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		}

		handler.sendEmptyMessage(CLOSE_ACTIVITY);
	}

	private Bitmap getBitMap4Image(File f, int hieght, int width) {
		Bitmap b = null;

		try {

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(new FileInputStream(f), null, o);

			int scale = 1;
			if (o.outHeight > hieght || o.outWidth > width) {
				scale = (int) Math.pow(
						2,
						(int) Math.round(
								Math.log((double) Math.max(hieght, width)
										/ Math.max(o.outHeight, o.outWidth))
										/ Math.log(0.5)));
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;

			b = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		} catch (FileNotFoundException e) {

			Message msg = handler.obtainMessage(TOAST_MSG,
					"Failed to set image as WallPaper!! Error: " + e.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		}

		return b;
	}

	/**
	 * Inserts an (objname, folder) row into bookmarksv1. The local mydb shadows the field, so this
	 * worker's connection is separate from the picker's cursor connection and is closed here. It
	 * ends with CLOSE_ACTIVITY4BOOKMARK, whether the insert worked or not.
	 */
	public void bookmark(String objStr, String folder) {
		SQLiteDatabase mydb = null;
		int rc = 0;

		try {
			mydb = (new DatabaseHelper(this)).getWritableDatabase();

			ContentValues cv = new ContentValues();

			cv.put("objname", objStr);
			cv.put("folder", folder);

			mydb.insert("bookmarksv1", "objname", cv);

		} catch (Exception myEx) {
			rc = 1;
			Message msg = handler.obtainMessage(TOAST_MSG, "Failed to add "
					+ objStr + " to Bookmarks. Error: " + myEx.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		} finally {
			if (rc == 0) {
				Message msg = handler.obtainMessage(TOAST_MSG, objStr
						+ " added to Bookmarks!!");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}

			if (mydb != null && mydb.isOpen()) {
				try {
					mydb.close();
				} catch (Exception myEx) {
					// Ignore exception
				}
			}
		}

		handler.sendEmptyMessage(CLOSE_ACTIVITY4BOOKMARK);
	}

	/**
	 * Deletes the rows whose folder and objname match bookmarkFolder and targetObj, then closes
	 * with CLOSE_ACTIVITY4BOOKMARK. String.valueOf turns a null field into the text "null", which
	 * matches no real path.
	 */
	public void delBookmark() {
		SQLiteDatabase mydb = null;
		int rc = 0;

		String[] args = new String[] { String.valueOf(bookmarkFolder), String.valueOf(targetObj) };

		try {
			mydb = (new DatabaseHelper(this)).getWritableDatabase();

			mydb.delete("bookmarksv1", "folder=? and objname=?", args);
		} catch (Exception myEx) {
			rc = 1;
			Message msg = handler.obtainMessage(TOAST_MSG,
					"Failed to delete bookmark. Error: " + myEx.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		} finally {
			if (rc == 0) {
				Message msg = handler.obtainMessage(TOAST_MSG,
						"Bookmark deleted!");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}

			if (mydb != null && mydb.isOpen()) {
				try {
					mydb.close();
				} catch (Exception myEx) {
					// Ignore exception
				}
			}
		}

		handler.sendEmptyMessage(CLOSE_ACTIVITY4BOOKMARK);
	}

	/**
	 * Registers the file in MediaStore as a ringtone only and makes it the default ringtone. Any
	 * exception, including a null Uri from insert, is toasted as failure, and the activity always
	 * closes.
	 */
	public void setRingTone(String mediastr) {
		int rc = 0;

		try {
			File mediaFile = new File(mediastr);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA,
					mediaFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, mediaFile.getName());
			values.put(MediaStore.MediaColumns.SIZE, mediaFile.length());
			values.put(MediaStore.Audio.Media.ARTIST, "");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(mediaFile
					.getAbsolutePath());

			// Removes any earlier MediaStore row for the same path first, so repeated use does not
			// leave duplicate rows.
			getContentResolver().delete(uri,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { mediaFile.getAbsolutePath() });

			Uri newUri = getContentResolver().insert(uri, values);

			// The default is set both through RingtoneManager and directly in
			// Settings.System.RINGTONE, using the Uri of the row just inserted.
			RingtoneManager.setActualDefaultRingtoneUri(this,
					RingtoneManager.TYPE_RINGTONE, newUri);
			Settings.System.putString(getContentResolver(),
					Settings.System.RINGTONE, newUri.toString());

		} catch (Exception ex) {
			rc = 1;
			Message msg = handler.obtainMessage(TOAST_MSG,
					"Failed to set media file " + mediastr
					+ " as Ringtone Error: " + ex.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
		} finally {
			if (rc == 0) {
				Message msg = handler.obtainMessage(TOAST_MSG,
						"Ringtone set successfully!");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);
			}

			handler.sendEmptyMessage(CLOSE_ACTIVITY);
		}
	}

	/**
	 * Same naming and return codes as zipIt but writes srcFile plus ".tar"; entries are relative
	 * to the parent folder, so the top folder name is kept and only regular files are stored.
	 * closeActivity false leaves closing to tarEncrypt's encrypt step.
	 */
	public int tarIt(final File srcFile, boolean closeActivity) {

		List<String> fileList = new ArrayList<String>();
		String SOURCE_FOLDER = srcFile.getParent(); // SourceFolder path
		String tarFile = srcFile.getAbsolutePath() + ".tar";

		runOnUiThread(new Runnable() {
			public void run() {
				MyDialog = ProgressDialog.show(context, " ",
						" Creating TAR file for " + targetObj
						+ ". Please wait ... ", true);

			}
		});

		try {
			int rc = generateFileList(srcFile, fileList, SOURCE_FOLDER, false);

			if (rc != 0) {
				handler.sendEmptyMessage(CLOSE_ACTIVITY);
				return 1;
			}

			FileOutputStream fos = new FileOutputStream(tarFile);
			TarOutputStream out = new TarOutputStream(new BufferedOutputStream(
					fos));

			for (String file : fileList) {

				File entryFile = new File(SOURCE_FOLDER + File.separator + file);

				// TarEntry takes header details from entryFile and stores the relative name given
				// as its second argument.
				out.putNextEntry(new TarEntry(entryFile, file));

				BufferedInputStream origin = new BufferedInputStream(
						new FileInputStream(entryFile));

				byte data[] = new byte[2048];

				int count;
				while ((count = origin.read(data)) != -1) {
					out.write(data, 0, count);
				}

				out.flush();
				origin.close();
			}

			out.close();

			Message msg = handler.obtainMessage(TOAST_MSG, "Created tar file "
					+ tarFile);
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);

			if (closeActivity) {
				handler.sendEmptyMessage(CLOSE_ACTIVITY);
			}

			return 0;

		} catch (IOException ex) {
			Message msg = handler.obtainMessage(TOAST_MSG,
					"Failed to create tar file.");
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(CLOSE_ACTIVITY);
			ex.printStackTrace();
			return 1;
		}
	}

	/**
	 * Extracts every entry into the tar's parent folder, creating folders as needed. An
	 * IOException, including a rejected entry path, stops extraction and keeps what was already
	 * written.
	 */
	public void unTarIt(String tarFile) {
		runOnUiThread(new Runnable() {
			public void run() {
				MyDialog = ProgressDialog.show(context, " ",
						" UnTaring tar file " + targetObj + ". Please wait ... ",
						true);

			}
		});

		try {
			File tarFileObj = new File(tarFile);

			String destFolder = tarFileObj.getParent();

			TarInputStream tis = new TarInputStream(new BufferedInputStream(
					new FileInputStream(tarFile)));

			TarEntry entry;

			/*
			 * Read the tar entries using the getNextEntry method
			 */

			while ((entry = tis.getNextEntry()) != null) {

				int count;
				byte data[] = new byte[2048];

				String destFileStr = destFolder + File.separator
						+ entry.getName();

				File destFile = new File(destFileStr);

				// Checked before any folder or file is created, so an entry pointing outside
				// destFolder stops extraction.
				checkInsideFolder(destFolder, destFile);
				if (entry.isDirectory()) { destFile.mkdirs(); continue; }

				new File(destFile.getParent()).mkdirs();

				FileOutputStream fos = new FileOutputStream(destFileStr);

				BufferedOutputStream dest = new BufferedOutputStream(fos);

				// Reads the current entry until the stream reports -1, then the outer loop moves
				// to the next header.
				while ((count = tis.read(data)) != -1) {
					dest.write(data, 0, count);
				}

				dest.flush();
				dest.close();
			}

			Message msg = handler.obtainMessage(TOAST_MSG,
					"UNTAR operation completed!!");
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);

			// The handler runs later on the main thread, so closing the stream after queuing these
			// messages still happens before the activity finishes.
			handler.sendEmptyMessage(CLOSE_ACTIVITY);

			// close the input stream

			tis.close();
		} catch (IOException ex) {
			Message msg = handler.obtainMessage(TOAST_MSG, "Failed to UNTAR "
					+ tarFile);
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(CLOSE_ACTIVITY);
			ex.printStackTrace();
		}
	}

	/**
	 * Extracts each RAR entry through junrar into the archive's parent folder, with the same
	 * containment check as the zip and tar paths. Any exception stops the run and is reported.
	 */
	public void unRarIt(String rarFile) {
		runOnUiThread(new Runnable() {
			public void run() {
				MyDialog = ProgressDialog.show(context, " ",
						" Extracting RAR file " + targetObj
						+ ". Please wait ... ", true);

			}
		});

		try {
			File rarFileObj = new File(rarFile);

			String destFolder = rarFileObj.getParent();

			Archive archive = new Archive(rarFileObj);

			if (archive != null) {
				archive.getMainHeader().print(); // Main header of the RAR
				// Archive
				FileHeader fileHeader = archive.nextFileHeader();

				File extracted = null;
				String absFileStr;
				File target;

				while (true) {
					if (fileHeader == null) {
						break;
					}

					// RAR stores names with backslashes, so they are trimmed and converted to the
					// platform separator: "docs\a.txt" becomes "docs/a.txt" before being joined to
					// destFolder.
					extracted = new File(destFolder + File.separator
							+ fileHeader.getFileNameString().trim().replace('\\', File.separatorChar));

					System.out.println(extracted.getAbsolutePath());

					absFileStr = extracted.getAbsolutePath();

					target = new File(absFileStr);

					// The check uses the joined absolute path, after the separator conversion, so
					// backslash-encoded parent steps are caught as well.
					checkInsideFolder(destFolder, target);

					if (fileHeader.isDirectory()) {
						// Create Folder
						target.mkdirs();
					} else {

						File tmpdir = target.getParentFile();
						if (tmpdir != null) {
							tmpdir.mkdirs();
						}

						// Each file gets its own stream, which extractFile fills and which is
						// closed before the next header is read.
						FileOutputStream os = new FileOutputStream(target);

						// Extract the file
						archive.extractFile(fileHeader, os);

						os.close();
					}

					fileHeader = archive.nextFileHeader();
				}

				Message msg = handler.obtainMessage(TOAST_MSG,
						"UNRAR operation completed!!");
				msg.what = TOAST_MSG;
				handler.sendMessage(msg);

				handler.sendEmptyMessage(CLOSE_ACTIVITY);
			}

		} catch (Exception ex) {
			Message msg = handler.obtainMessage(TOAST_MSG,
					"Failed to extract RAR file " + rarFile + ". Error: "
							+ ex.getMessage());
			msg.what = TOAST_MSG;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(CLOSE_ACTIVITY);
			ex.printStackTrace();
		}
	}

	/**
	 * Draws each menu row with its text from ListItems and its icon from getIcon4file. The outer
	 * ListItems is the same list handed to super, so indexing it directly matches the adapter's
	 * own items.
	 */
	private class myArrayAdapter<T> extends ArrayAdapter<T> {
		int resource;

		public myArrayAdapter(Context context, int layoutResource,
				ArrayList<T> items) {
			super(context, layoutResource, items);
			resource = layoutResource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout newView;

			// Inflate a new view if necessary.
			if (convertView == null) {
				// New rows inflate the layout into a LinearLayout wrapper, which is why recycled
				// views can be cast back to LinearLayout.
				newView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(inflater);
				vi.inflate(resource, newView, true);
			} else {
				// Reuse the existing view instead of re-inflating.
				newView = (LinearLayout) convertView;
			}

			TextView textView = (TextView) newView
					.findViewById(R.id.test4listelem);
			textView.setText(ListItems.get(position).toString());

			Drawable image = getIcon4file(ListItems.get(position).toString());

			if (image != null) {
				// The icon sits to the left of the text; rows are drawn again on scrolling, so the
				// icon is set each time.
				textView.setCompoundDrawablesWithIntrinsicBounds(image, null,
						null, null);
			}

			return newView;
		}
	}

	/**
	 * Created in a field initializer, which runs on the main thread while the activity is built,
	 * so handleMessage runs on the UI thread. Worker threads send messages here instead of
	 * touching views or finishing the activity themselves.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE_ACTIVITY:

				// Dismiss can fail if the dialog's window is already gone; this is ignored so the
				// close still happens.
				if (MyDialog != null) {
					try {
						MyDialog.dismiss();
					} catch (Exception myEx) {
					}
				}

				// Plain close: the caller gets RESULT_CANCELED and no data.
				setResult(RESULT_CANCELED);

				finish();
				break;

			case CLOSE_ACTIVITY4DELETE:

				if (MyDialog != null) {
					try {
						MyDialog.dismiss();
					} catch (Exception myEx) {
					}
				}

				// Delete close: RESULT_OK with DELETE "true" tells the caller which row at
				// POSITION to drop.
				Intent intent = getIntent();
				intent.putExtra("POSITION", Position);
				intent.putExtra("DELETE", "true");
				intent.putExtra("EXPLORE", "false");
				setResult(RESULT_OK, intent);

				finish();
				break;
			case CLOSE_ACTIVITY4BOOKMARK:

				if (MyDialog != null) {
					try {
						MyDialog.dismiss();
					} catch (Exception myEx) {
					}
				}

				Intent intent3 = getIntent();

				// Bookmark close: RESULT_OK carrying whether a bookmark was added or removed, so
				// the caller can reload its bookmarks.
				intent3.putExtra("bookmarkChanged", bookmarkChanged);

				intent3.putExtra("POSITION", Position);
				intent3.putExtra("DELETE", "false");
				intent3.putExtra("EXPLORE", "false");
				setResult(RESULT_OK, intent3);

				finish();
				break;

			// obj holds the message text put in by obtainMessage; every toast here is shown as
			// short.
			case TOAST_MSG:
				Toast.makeText(getApplicationContext(), msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
