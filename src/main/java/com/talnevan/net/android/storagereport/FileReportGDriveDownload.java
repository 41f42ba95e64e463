package com.talnevan.net.android.storagereport;

// TEMPORARY placeholder until the Google Drive screens land (issue 4).
public class FileReportGDriveDownload extends android.app.Activity {
}
