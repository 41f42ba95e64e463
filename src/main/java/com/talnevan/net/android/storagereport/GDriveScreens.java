package com.talnevan.net.android.storagereport;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the four Google Drive screens add to the OneDrive screens they are built on: Google's
 * sign-in with an account picked on the device (the steps GDriveUpload.REQUEST_ACCOUNT_PICKER and
 * REQUEST_AUTHORIZATION, answered in the screens' onActivityResult), the Drive service, and the
 * siblings' upload, zip-upload and download dialogs with GDriveUpload and GDriveDownload in place
 * of the OneDrive tasks.
 */
final class GDriveScreens {

	/** The setting (default shared preferences) with the Drive server's root URL; Google's when unset. */
	static final String ROOT_URL = "gdrive_root_url";

	private GDriveScreens() {
	}

	/** Asks the user to pick the Google account to sign in with. */
	static GoogleAccountCredential signIn(Activity a) {
		// The full DRIVE scope is needed to list and download any file, not only the files this
		// app created.
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(a,
				Collections.singleton(DriveScopes.DRIVE));
		// The answer arrives in the screen's onActivityResult as REQUEST_ACCOUNT_PICKER. Until
		// signedIn sets an account, the returned credential has none.
		a.startActivityForResult(credential.newChooseAccountIntent(), GDriveUpload.REQUEST_ACCOUNT_PICKER);
		return credential;
	}

	/**
	 * The Drive service once a sign-in step has answered: a picked account on the device signs in,
	 * a granted authorization keeps the service; anything else leaves the screen signed out (null).
	 */
	static Drive signedIn(Activity a, GoogleAccountCredential credential, Drive service, int requestCode,
			int resultCode, Intent data) {
		if (requestCode == GDriveUpload.REQUEST_ACCOUNT_PICKER) {
			// A new pick always starts signed out, so a cancelled picker or missing data leaves
			// service null.
			service = null;
			if (resultCode == Activity.RESULT_OK && data != null) {
				credential.setSelectedAccountName(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
				// The app folder id found before may be another account's; the next upload looks it up.
				GDriveUpload.mRootDirId = null;
				if (credential.getSelectedAccountName() != null) {
					// The root URL comes from settings, so a different Drive endpoint can be used.
					// When it is unset, Drive.DEFAULT_ROOT_URL applies.
					service = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credential)
							.setRootUrl(PreferenceManager.getDefaultSharedPreferences(a)
									.getString(ROOT_URL, Drive.DEFAULT_ROOT_URL))
							.setApplicationName(a.getString(R.string.app_name)).build();
				}
			}
		} else if (requestCode == GDriveUpload.REQUEST_AUTHORIZATION) {
			// A refused authorization drops the service and hides the buttons, so the user has to
			// pick an account again.
			service = resultCode == Activity.RESULT_OK ? service : null;
		} else {
			// Other request codes belong to the screen's parent, so no toast is shown and the
			// service is unchanged.
			return service;
		}
		Toast.makeText(a.getApplicationContext(), service != null ? "Signed in." : "Not signed in.",
				Toast.LENGTH_LONG).show();
		return service;
	}

	/** Upload buttons show only while signed in. */
	static void showButtons(Drive service, View... buttons) {
		for (View button : buttons) {
			// INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift.
			button.setVisibility(service != null ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** The rows checked in the list, which shows rows in their order. */
	static ArrayList<DirObj> checked(ListView list, List<DirObj> rows) {
		ArrayList<DirObj> checked = new ArrayList<DirObj>();
		// Unchecked positions can stay in the array with false, hence the valueAt test. Keys come
		// in ascending order, so rows keep list order.
		SparseBooleanArray positions = list.getCheckedItemPositions();
		for (int i = 0; i < positions.size(); i++) {
			if (positions.valueAt(i)) {
				checked.add(rows.get(positions.keyAt(i)));
			}
		}
		return checked;
	}

	/** The local files of rows: their names inside dir, or their paths when dir is null. */
	static ArrayList<File> files(List<DirObj> rows, String dir) {
		ArrayList<File> files = new ArrayList<File>();
		for (DirObj row : rows) {
			// With dir "/sdcard/DCIM" and name "a.jpg" the file is /sdcard/DCIM/a.jpg.
			files.add(dir == null ? new File(row.name) : new File(dir, row.name));
		}
		return files;
	}

	/** After a yes, uploads the files into the app's Drive folder. */
	static void upload(final Activity a, final Drive service, final ArrayList<File> files) {
		// With nothing checked, no dialog is shown.
		if (files.isEmpty()) {
			return;
		}
		new AlertDialog.Builder(a).setMessage("Are you sure you want to upload files to Google Drive ?")
				.setCancelable(true)
				.setPositiveButton(a.getString(R.string.layout_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The list is copied into an array when the user confirms, and that array
						// is what gets uploaded.
						start(a, service, files.toArray(new File[files.size()]), false);
					}
				}).setNegativeButton(a.getString(R.string.layout_cancel), null).show();
	}

	/**
	 * Asks for a zip name, zips the files into dir as "<name>.zip" and uploads that; an empty name
	 * cancels and closes the screen, as the siblings do.
	 */
	static void uploadZip(final Activity a, final Drive service, final ArrayList<File> files, final String dir) {
		if (files.isEmpty()) {
			return;
		}
		final EditText nameView = new EditText(a);
		new AlertDialog.Builder(a).setTitle("Zip file name:").setMessage("Compressed(zip) archive file name:")
				.setView(nameView).setCancelable(true)
				.setPositiveButton("Zip", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = nameView.getText().toString();
						// Only an exactly empty name cancels. A name made of spaces is used as
						// typed.
						if (name.equals("")) {
							Toast.makeText(a.getApplicationContext(), "Zip file name is not provided. Upload cancelled!!",
									Toast.LENGTH_LONG).show();
							a.finish();
						} else {
							// With dir "/sdcard/Music" and name "songs" the zip is
							// /sdcard/Music/songs.zip. An existing file of that name is
							// overwritten.
							zip(a, service, files, dir + File.separator + name + ".zip");
						}
					}
				}).setNegativeButton(a.getString(R.string.layout_cancel), null).show();
	}

	private static void zip(final Activity a, final Drive service, final ArrayList<File> files, final String zipFile) {
		// The dialog is indeterminate and cannot be cancelled. It is dismissed only in
		// onPostExecute.
		final ProgressDialog dialog = ProgressDialog.show(a, " ", "Compressing files. Please wait ... ", true);
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... none) {
				// Zipping runs on the background thread, and zipIt posts its own error toast to
				// the UI thread.
				return DirObj.zipIt(a, zipFile, files);
			}

			@Override
			protected void onPostExecute(Integer result) {
				dialog.dismiss();
				// 0 is zipIt's success code. The single zip file is then uploaded with zipped set.
				if (result == 0) {
					start(a, service, new File[] { new File(zipFile) }, true);
				} else {
					Toast.makeText(a.getApplicationContext(), "Failed to compress files. Upload cancelled!!",
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	private static void start(Activity a, Drive service, File[] files, boolean zipped) {
		GDriveUpload upload = new GDriveUpload(a, service, "/", files, zipped);
		// The activity is handed to the task before execute, so it is set before the task starts.
		upload.AsyncTaskActivity(a);
		upload.execute();
	}

	/** After a yes, downloads the Drive files into the folder dir. */
	static void download(final Activity a, final Drive service, final ArrayList<DirObj> files, final String dir) {
		if (files.isEmpty()) {
			return;
		}
		new AlertDialog.Builder(a).setMessage("Are you sure you want to download files from Google Drive ?")
				.setCancelable(true)
				.setPositiveButton(a.getString(R.string.layout_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GDriveDownload download = new GDriveDownload(a, service, dir,
								files.toArray(new DirObj[files.size()]));
						// Same order as for uploads: the activity and folder are set before
						// execute.
						download.AsyncTaskActivity(a, dir);
						download.execute();
					}
				}).setNegativeButton(a.getString(R.string.layout_cancel), null).show();
	}

	/**
	 * Every downloadable file on the Drive, page after page (folders, trashed files and Google
	 * documents without bytes are left out). Runs off the UI thread; a failed listing is shown and
	 * a needed authorization asked for.
	 */
	static ArrayList<DirObj> list(final Activity a, Drive service) {
		ArrayList<DirObj> rows = new ArrayList<DirObj>();
		try {
			Drive.Files.List request = service.files().list();
			// The do-while fetches at least one page. A null or empty next-page token ends the
			// loop.
			do {
				FileList page = request.execute();
				for (com.google.api.services.drive.model.File f : page.getItems()) {
					// getExplicitlyTrashed can be null, which Boolean.TRUE.equals treats as not
					// trashed.
					if (f.getDownloadUrl() != null && !Boolean.TRUE.equals(f.getExplicitlyTrashed())) {
						DirObj row = new DirObj(f.getTitle(), f.getTitle(), null, f.getId(),
								f.getFileSize() == null ? 0 : f.getFileSize());
						row.url = f.getDownloadUrl();
						rows.add(row);
					}
				}
				request.setPageToken(page.getNextPageToken());
			} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		} catch (UserRecoverableAuthIOException e) {
			// The user must grant access, and the screen gets REQUEST_AUTHORIZATION in
			// onActivityResult. Rows gathered before this point are still returned.
			a.startActivityForResult(e.getIntent(), GDriveUpload.REQUEST_AUTHORIZATION);
		} catch (final IOException e) {
			// This runs off the UI thread, so the toast is posted to it.
			a.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(a.getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}
		return rows;
	}
}
