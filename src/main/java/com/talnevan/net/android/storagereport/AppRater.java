package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

/**
 * Asks the user to rate the app once it has been opened often enough, and offers the paid
 * version's store page for the features only that version has.
 */
public class AppRater {
	static final String PAID_APP = "com.talnevan.net.android.storagereportpro";
	static final int LAUNCHES_UNTIL_PROMPT = 5;

	/**
	 * Counts a launch; from the LAUNCHES_UNTIL_PROMPT-th one on it shows the rate prompt, until the
	 * user rates the app or declines for good.
	 */
	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		// The count is saved before the threshold test, so every launch is counted, including the
		// ones that show the prompt.
		long launches = prefs.getLong("launch_count", 0) + 1;
		prefs.edit().putLong("launch_count", launches).commit();
		// With LAUNCHES_UNTIL_PROMPT at 5, launches one to four return here, and the fifth and
		// every later one show the dialog.
		if (launches < LAUNCHES_UNTIL_PROMPT) {
			return;
		}
		// "Remind me later" stores nothing, so the prompt comes back on the next launch.
		new AlertDialog.Builder(context)
		.setTitle("Rate " + context.getString(R.string.app_name))
		.setMessage("If you enjoy using " + context.getString(R.string.app_name)
				+ ", please take a moment to rate it. Thanks for your support!")
		.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("dontshowagain", true).commit();
				openStorePage(context, context.getPackageName());
			}
		})
		.setNeutralButton("Remind me later", null)
		.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("dontshowagain", true).commit();
			}
		})
		.show();
	}

	/**
	 * Dropbox is a feature of the paid version: offers its store page. Nothing is unlocked here.
	 */
	public static void getPaidApp(final Activity activity) {
		new AlertDialog.Builder(activity)
		.setTitle("Paid version")
		.setMessage("Dropbox upload and download come with the paid version. Open its store page?")
		.setPositiveButton(activity.getString(R.string.layout_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openStorePage(activity, PAID_APP);
			}
		})
		.setNegativeButton(activity.getString(R.string.layout_cancel), null)
		.show();
	}

	static void openStorePage(Context context, String packageName) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName));
		// NEW_TASK lets a plain Context, not only an Activity, start the store page.
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Any failure to start it, such as having no store app, ends in a toast rather than a
		// crash.
		try {
			context.startActivity(marketIntent);
		} catch (Exception e) {
			Toast.makeText(context, "Cannot start Google play Application!! Error: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
}
