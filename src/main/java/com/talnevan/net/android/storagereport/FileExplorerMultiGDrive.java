package com.talnevan.net.android.storagereport;

// TEMPORARY placeholder until the Google Drive screens land (issue 4).
public class FileExplorerMultiGDrive extends android.app.Activity {
}
