package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * What the cloud screen tests do the way a user does: check rows, press a button and confirm, and
 * wait for the background work.
 */
final class CloudScreens {

	private CloudScreens() {
	}

	/**
	 * Polls up to 600 times with 50 ms sleeps, about 30 seconds, then fails with "timed out". The
	 * main looper idles before each check so that posted work runs.
	 */
	static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	static File file(File dir, String name, String text) throws Exception {
		// mkdirs has no effect on an existing directory. An existing file is overwritten.
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// Written as UTF-8 to match how text() reads it back.
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	static String text(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Waits for the list to hold count rows, then checks the rows whose name ends with one of names. */
	static ListView check(Activity screen, int count, String... names) throws Exception {
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitUntil(() -> list.getCount() == count);
		// A row is clicked once per name it ends with, so a row matching two names is clicked
		// twice. endsWith also matches longer names, e.g. "a.txt" matches "xa.txt".
		for (int i = 0; i < count; i++) {
			for (String name : names) {
				if (((DirObj) list.getItemAtPosition(i)).name.endsWith(name)) {
					list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				}
			}
		}
		return list;
	}

	static void click(Activity screen, int button, String zipName) {
		screen.findViewById(button).performClick();
		// The latest dialog is the confirmation that the button just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null leaves the dialog's text field untouched. An empty string is typed as empty.
		if (zipName != null) {
			((EditText) shadowOf(dialog).getView()).setText(zipName);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the positive button start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForToast(String text) throws Exception {
		waitUntil(() -> ShadowToast.showedToast(text));
	}

	/** Puts a.txt, b.txt and c.txt in folder. */
	static File threeFiles(File folder) throws Exception {
		file(folder, "a.txt", "first file");
		file(folder, "b.txt", "second file");
		file(folder, "c.txt", "not checked");
		return folder;
	}

	/**
	 * On an upload screen over threeFiles(folder): checks a.txt and b.txt, uploads them one by one,
	 * then zipped as both.zip, and checks what reached cloud each time.
	 */
	static void uploadCheckedThenZipped(Activity screen, File folder, File cloud, String finished)
			throws Exception {
		check(screen, 3, "a.txt", "b.txt");

		click(screen, R.id.upload, null);
		waitForToast(finished);
		assertEquals("first file", text(new File(cloud, "a.txt")));
		assertEquals("second file", text(new File(cloud, "b.txt")));
		assertFalse(new File(cloud, "c.txt").exists());

		// Without the reset, the toast from the first upload would end the next wait at once.
		ShadowToast.reset();
		click(screen, R.id.uploadzip, "both");
		waitForToast(finished);
		ZipFile zip = new ZipFile(new File(cloud, "both.zip"));
		// Exactly two entries, so c.txt stayed out of the zip.
		assertEquals(2, zip.size());
		assertArrayEquals("first file".getBytes("UTF-8"), zip.getInputStream(zip.getEntry("a.txt")).readAllBytes());
		assertArrayEquals("second file".getBytes("UTF-8"), zip.getInputStream(zip.getEntry("b.txt")).readAllBytes());
		zip.close();
		// The zip must not be left behind in the source folder.
		assertFalse(new File(folder, "both.zip").exists());
	}

	/** Checks the one row named name of count, uploads it and returns what reached cloud. */
	static String uploadChecked(Activity screen, int count, String name, File cloud, String finished)
			throws Exception {
		check(screen, count, name);
		click(screen, R.id.upload, null);
		waitForToast(finished);
		return text(new File(cloud, name));
	}

	/** How many files under dir this process holds open. */
	static int openFiles(File dir) throws Exception {
		int open = 0;
		// /proc/self/fd holds one link per open descriptor. It exists only on Linux, and elsewhere
		// listFiles returns null.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Path.startsWith compares whole name elements, so a sibling such as photos2 does
				// not count for photos.
				if (Files.readSymbolicLink(fd.toPath()).startsWith(dir.getCanonicalPath())) {
					open++;
				}
			} catch (IOException closedMeanwhile) {
			}
		}
		return open;
	}

	/**
	 * Starts the task while the background threads are busy, so it waits in their queue, presses
	 * Cancel on the progress dialog its constructor showed, and returns the title of the report it
	 * shows.
	 */
	static String cancelBeforeItRuns(AsyncTask<Void, Long, Boolean> task) {
		// The executor drops every task it gets, so the task never runs and stays pending while
		// Cancel is pressed.
		ShadowPausedAsyncTask.overrideExecutor(queued -> {
		});
		try {
			task.execute();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The default executor is restored even on failure, so later tests run their tasks.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}
}
