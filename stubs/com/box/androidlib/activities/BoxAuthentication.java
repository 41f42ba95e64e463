/*
 * Stand-in for the Box SDK's sign-in screen (com.box.androidlib), which is not served. Signing in
 * is not rebuilt: it opens the local Box account folder, <app files dir>/box (made if missing),
 * and answers result code 1 with that folder's path as the AUTH_TOKEN extra, or 2 when the folder
 * can't be had.
 */
package com.box.androidlib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public class BoxAuthentication extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File account = new File(getFilesDir(), "box");
		if (account.isDirectory() || account.mkdirs()) {
			setResult(1, new Intent().putExtra("AUTH_TOKEN", account.getAbsolutePath()));
		} else {
			setResult(2);
		}
		finish();
	}
}
