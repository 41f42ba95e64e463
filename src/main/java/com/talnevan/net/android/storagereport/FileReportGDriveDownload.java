package com.talnevan.net.android.storagereport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

/**
 * The Google Drive twin of FileReportBoxDownload and FileReportSDriveDownload: FileExplorer starts
 * it with the folder in "ObjName"; once Google's sign-in is granted it lists the Drive's files, and
 * the checked ones are downloaded into that folder. The list, its rows and checks are
 * FileReportSDriveDownload's; the OneDrive sign-in that screen starts is not answered here.
 */
public class FileReportGDriveDownload extends FileReportSDriveDownload {

	GoogleAccountCredential credential;
	Drive service;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		credential = GDriveScreens.signIn(this);
	}

	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
	}

	@Override
	public void onAuthError(LiveAuthException exception, Object userState) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		service = GDriveScreens.signedIn(this, credential, service, requestCode, resultCode, data);
		// Files are listed only after a fresh account pick. A granted authorization keeps the
		// service but does not list again.
		if (service != null && requestCode == GDriveUpload.REQUEST_ACCOUNT_PICKER) {
			// Copied to a final local so the thread uses the service from this sign-in even if the
			// field changes later.
			final Drive drive = service;
			new Thread(new Runnable() {
				public void run() {
					// list makes network calls, so it runs on this thread, and each row is posted
					// to the handler as FILE_ELEM.
					for (DirObj row : GDriveScreens.list(FileReportGDriveDownload.this, drive)) {
						handler.obtainMessage(FILE_ELEM, row).sendToTarget();
					}
				}
			}).start();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == download_btn) {
			// The checked rows are Drive files carrying their id and url, and srcDir is the folder
			// they are downloaded into.
			GDriveScreens.download(this, service, GDriveScreens.checked(listView, fileList), srcDir);
		}
	}
}
