/*
 * Tests FileExplorer browsing of the external storage root and deletion through
 * FileExplorerMultiDel. setUp mounts storage and lays out three entries: folder a with a 10-byte
 * inner.txt, an empty folder c, and a 2048-character b.txt. open starts the explorer on the root
 * path plus a trailing separator. The rows, row and click helpers find and read list rows by
 * DirObj name. waitFor polls until the row count matches and MyDialog is closed, because listings
 * load in the background. Launcher checks and the store prefix come from LaunchersTest.
 */
package com.talnevan.net.android.storagereport;

import static com.talnevan.net.android.storagereport.CloudScreens.file;
import static com.talnevan.net.android.storagereport.CloudScreens.openFiles;
import static com.talnevan.net.android.storagereport.CloudScreens.waitForToast;
import static com.talnevan.net.android.storagereport.CloudScreens.waitUntil;
import static com.talnevan.net.android.storagereport.LaunchersTest.STORE;
import static com.talnevan.net.android.storagereport.LaunchersTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** FileExplorer as opened on a storage volume from FileExplorerRoot, and FileExplorerMultiDel. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
	/**
	 * Set by setUp and open, then shared by the helpers and assertions of one test.
	 */
	File ext;
	FileExplorer explorer;
	ListView list;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ext = Environment.getExternalStorageDirectory();
		// A new char[2048] holds 2048 NUL characters, which UTF-8 writes as 2048 bytes; the list
		// shows this as 2048 / 1024 = "2.0KB".
		file(ext, "b.txt", new String(new char[2048]));
		// Ten ASCII digits are 10 bytes, drawn as "10.0B" once the explorer enters a.
		file(new File(ext, "a"), "inner.txt", "0123456789");
		new File(ext, "c").mkdirs();
	}

	/** Opens the explorer the way FileExplorerRoot's volume row does, and waits for the rows. */
	void open(int rows) throws Exception {
		// The trailing separator matches how the root is opened from its volume row. The
		// multi-delete test expects the same form passed on.
		Intent intent = new Intent().putExtra("ObjName", ext.getAbsolutePath() + File.separator);
		explorer = Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
		list = (ListView) explorer.findViewById(android.R.id.list);
		waitFor(rows);
	}

	void waitFor(int rows) throws Exception {
		// Both conditions are needed: the count can match an old listing while the progress dialog
		// is still loading the new one.
		waitUntil(() -> list.getCount() == rows && !explorer.MyDialog.isShowing());
	}

	/** Each row as name=size text, as drawn. */
	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Builds each row fresh from the adapter and reads its dirname and dirsize texts, so
			// the strings are what a user would see.
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.dirname)).getText() + "="
					+ ((TextView) row.findViewById(R.id.dirsize)).getText());
		}
		return rows;
	}

	/**
	 * Folder names carry a trailing slash ("a/"), so callers must pass "a/" rather than "a".
	 */
	int row(String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((DirObj) list.getItemAtPosition(i)).name.equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	void click(String name) {
		int i = row(name);
		// No view is passed; the explorer's click handling works from the position alone.
		list.performItemClick(null, i, i);
	}

	@Test
	public void browseIntoFolderAndBackUp() throws Exception {
		open(4);
		List<String> rows = rows();
		// The parent entry comes first and the file last; the two folders are accepted in either
		// order, and folders show an empty size.
		assertEquals("..=<PARENT DIR>", rows.get(0));
		assertTrue(rows.subList(1, 3).contains("a/=") && rows.subList(1, 3).contains("c/="));
		assertEquals("b.txt=2.0KB", rows.get(3));

		click("a/");
		waitFor(2);
		assertEquals("[..=<PARENT DIR>, inner.txt=10.0B]", rows().toString());
		// Going up through ".." yields three rows with b.txt at index 2: the root reached this way
		// lists no parent entry.
		click("..");
		waitFor(3);
		assertEquals("b.txt=2.0KB", rows().get(2));

		// An empty folder lists only its parent entry. The back button then returns to the root,
		// and the path header shows it without a trailing separator.
		click("c/");
		waitFor(1);
		explorer.findViewById(R.id.back).performClick();
		waitFor(3);
		assertEquals(ext.getAbsolutePath(), ((TextView) explorer.findViewById(R.id.txtDir)).getText().toString());
	}

	@Test
	public void actionModeOpensObjectActionExploreModeBrowses() throws Exception {
		open(4);
		// Action mode makes a folder click start ObjectAction instead of browsing. The path is
		// joined as root + "//a/" and carries the row index as POSITION.
		explorer.findViewById(R.id.exploremode).performClick();
		waitForToast("Action Mode Set!");
		click("a/");
		started(explorer, "ObjectAction", "ObjName", ext.getAbsolutePath() + "//a/", "POSITION", row("a/"));

		explorer.findViewById(R.id.exploremode).performClick();
		waitForToast("Explore Mode Set!");
		click("a/");
		waitFor(2);
		// srcDir holds the current folder without a trailing separator.
		assertEquals(new File(ext, "a").getAbsolutePath(), explorer.srcDir);

		// ObjectAction asking to explore the parent entry: the parent is listed and becomes current.
		Intent up = new Intent().putExtra("EXPLORE", "true").putExtra("DIR2EXPLORE", "..");
		// A RESULT_OK carrying EXPLORE and DIR2EXPLORE ".." makes the explorer list the parent and
		// make it current.
		shadowOf(explorer).receiveResult(new Intent(explorer, ObjectAction.class), Activity.RESULT_OK, up);
		waitFor(3);
		assertEquals(ext.getAbsolutePath(), explorer.srcDir);
	}

	@Test
	public void clearAppCachesFromTheMenu() throws Exception {
		open(4);
		LaunchersTest.clearCaches(explorer);
	}

	@Test
	public void createFolder() throws Exception {
		open(4);
		// The created folder must be on disk and listed first.
		shadowOf(explorer).clickMenuItem(R.id.create_folder);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("pictures");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("Created new folder " + ext.getAbsolutePath() + "//pictures");
		assertTrue(new File(ext, "pictures").isDirectory());
		assertEquals("pictures", ((DirObj) list.getItemAtPosition(0)).name);
	}

	@Test
	public void multiDeleteRemovesCheckedEntries() throws Exception {
		open(4);
		explorer.findViewById(R.id.multidel).performClick();
		Intent intent = shadowOf(explorer).getNextStartedActivity();
		// The multi-delete screen gets the same root path, trailing separator included.
		assertEquals(ext.getAbsolutePath() + File.separator, intent.getStringExtra("ObjName"));
		FileExplorerMultiDel del = Robolectric.buildActivity(FileExplorerMultiDel.class, intent).setup().get();
		ListView delList = (ListView) del.findViewById(android.R.id.list);
		// Three rows here against four in the explorer: this list has no parent entry.
		waitUntil(() -> delList.getCount() == 3);
		for (int i = 0; i < 3; i++) {
			String name = ((DirObj) delList.getItemAtPosition(i)).name;
			// Checks every row except c/, so a/ and b.txt get deleted.
			delList.setItemChecked(i, !name.equals("c/"));
		}
		// Lets the list redraw its children so their backgrounds match the checked state.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 3; i++) {
			// A checked row shows a coloured background, an unchecked one none.
			int color = ((ColorDrawable) delList.getChildAt(i).getBackground().getCurrent()).getColor();
			assertEquals(delList.isItemChecked(i), Color.alpha(color) > 0);
		}
		del.findViewById(R.id.multidel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> del.isFinishing());
		assertFalse(new File(ext, "a").exists() || new File(ext, "b.txt").exists());
		// A folder with contents (a) is removed as well as the file, while the unchecked c stays.
		assertTrue(new File(ext, "c").exists());

		// Even a cancelled result makes the explorer reload; two rows show the deleted entries
		// gone.
		shadowOf(explorer).receiveResult(intent, Activity.RESULT_CANCELED, null);
		waitFor(2);
	}

	@Test
	public void imageThumbnailsLeaveNoImageFileOpen() throws Exception {
		file(ext, "photo.jpg", "not really a jpeg");
		// photo.jpg adds a fifth row; listing it builds a thumbnail, and no descriptor under
		// storage may stay open afterwards.
		open(5);
		assertEquals(0, openFiles(ext));
		Intent intent = new Intent().putExtra("ObjName", ext.getAbsolutePath() + File.separator);
		ListView delList = (ListView) Robolectric.buildActivity(FileExplorerMultiDel.class, intent).setup().get()
				.findViewById(android.R.id.list);
		// The delete screen lists the same entries without the parent row, so four rows.
		waitUntil(() -> delList.getCount() == 4);
		assertEquals(0, openFiles(ext));
	}

	@Test
	public void cloudButtonsOpenTheirScreensDropboxOffersPaidVersion() throws Exception {
		open(4);
		// Each pair is a button id and the simple name of the screen it must start, with the root
		// path as ObjName.
		Object[][] buttons = { { R.id.gdrive, "FileExplorerMultiGDrive" },
				{ R.id.gdrivedownload, "FileReportGDriveDownload" }, { R.id.sdrive, "FileExplorerMultiSDrive" },
				{ R.id.sdrivedownload, "FileReportSDriveDownload" }, { R.id.boxnet, "FileExplorerMultiBox" },
				{ R.id.boxnetdownload, "FileReportBoxDownload" } };
		for (Object[] button : buttons) {
			explorer.findViewById((Integer) button[0]).performClick();
			started(explorer, (String) button[1], "ObjName", ext.getAbsolutePath() + File.separator);
		}
		// These two buttons show a dialog first; confirming it opens the store page for
		// AppRater.PAID_APP.
		for (int button : new int[] { R.id.dropbox, R.id.dropboxdownload }) {
			explorer.findViewById(button).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			started(explorer, STORE + AppRater.PAID_APP);
		}
	}

	/** RESULT_OK without data (the Box and OneDrive downloads) and the ringtone pick (no EXPLORE) come back. */
	@Test
	public void resultsWithoutExploreRefreshListAndRingtoneIsSet() throws Exception {
		open(4);
		explorer.findViewById(R.id.boxnetdownload).performClick();
		Intent download = shadowOf(explorer).getNextStartedActivity();
		file(ext, "fromBox.txt", "x");
		// RESULT_OK with null data still reloads the list, which picks up the file written
		// meanwhile: five rows.
		shadowOf(explorer).receiveResult(download, Activity.RESULT_OK, null);
		waitFor(5);

		// The menu id is spelled rigntone. Its picker request carries FORRINGTONE "YES", and
		// LaunchersTest then completes the pick.
		shadowOf(explorer).clickMenuItem(R.id.rigntone);
		Intent pick = shadowOf(explorer).getNextStartedActivity();
		assertEquals("YES", pick.getStringExtra("FORRINGTONE"));
		LaunchersTest.pickRingtone(explorer, pick);
	}
}
