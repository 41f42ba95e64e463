package com.talnevan.net.android.storagereport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

/**
 * The Google Drive twin of FileReportMultiBox and FileReportMultiSDrive: FileReport starts it
 * with no extras, and the checked files of the whole-storage list (largest first) are uploaded to
 * Drive, one by one or zipped under a typed name at the top of external storage. The list, its
 * rows and checks are FileReportMultiSDrive's; the OneDrive sign-in that screen starts is not
 * answered here, Google's sign-in is, and the upload buttons show once it is granted.
 */
public class FileReportMultiGDrive extends FileReportMultiSDrive {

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
		// The buttons follow every result: hidden after a cancelled pick or a refused
		// authorization, shown once a service exists.
		GDriveScreens.showButtons(service, upload_btn, uploadzip_btn);
	}

	@Override
	public void onClick(View v) {
		if (v == upload_btn) {
			// Rows of the whole-storage list hold full paths, hence the null dir.
			GDriveScreens.upload(this, service, GDriveScreens.files(GDriveScreens.checked(listView, fileList), null));
		} else if (v == uploadzip_btn) {
			GDriveScreens.uploadZip(this, service,
					GDriveScreens.files(GDriveScreens.checked(listView, fileList), null),
					Environment.getExternalStorageDirectory().getAbsolutePath());
		}
	}
}
