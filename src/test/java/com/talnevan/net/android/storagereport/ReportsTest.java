/*
 * Drives the storage report screens under Robolectric against a mounted external storage directory
 * filled with files of chosen size and modification time. Each test builds a screen, waits for its
 * list to fill, reads the texts of freshly built row views and taps rows. A tapped row must start
 * ObjectAction for a result. The tests then send that same intent back as the result with DELETE
 * or RENAME extras added, acting as ObjectAction, and check that the list follows. The static
 * helpers intent, rows and text are shared with SearchTest.
 */
package com.talnevan.net.android.storagereport;

import static com.talnevan.net.android.storagereport.CloudScreens.check;
import static com.talnevan.net.android.storagereport.CloudScreens.click;
import static com.talnevan.net.android.storagereport.CloudScreens.file;
import static com.talnevan.net.android.storagereport.CloudScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	private File sd;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		// The directory must exist so that make can create files below it and so the StatFs stats
		// refer to a real path.
		sd.mkdirs();
		// Block counts are total, free and available; the directory report turns them into sizes,
		// as worked out in the first folder test.
		ShadowStatFs.registerStats(sd, 1000000, 500000, 500000);
	}

	static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/**
	 * Writes size 'x' characters, one byte each, so the file is exactly size bytes long. The
	 * modification time is set after the write, because writing would replace it.
	 */
	private File make(String path, int size, long modified) throws Exception {
		File f = new File(sd, path);
		file(f.getParentFile(), f.getName(), new String(new char[size]).replace('\0', 'x'));
		f.setLastModified(modified);
		return f;
	}

	/**
	 * Lists fill in the background, so this returns only once the list holds exactly count rows,
	 * not merely at least count.
	 */
	static ListView rows(Activity screen, int count) throws Exception {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitUntil(() -> list.getCount() == count);
		return list;
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading an on-screen child. It returns
	 * null when the view with id is not VISIBLE (GONE or INVISIBLE), which lets a test assert that
	 * a field is hidden.
	 */
	static String text(ListView list, int row, int id) {
		View v = list.getAdapter().getView(row, null, list).findViewById(id);
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	/** Taps the row; checks that ObjectAction is asked about it and returns that request. */
	static Intent tap(Activity screen, ListView list, int row, String name) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// The request carries the row's name as ObjName and its index as POSITION, and the checks
		// below hold the screen to both.
		ShadowActivity.IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ObjectAction.class.getName(), sent.intent.getComponent().getClassName());
		assertEquals(name, sent.intent.getStringExtra("ObjName"));
		assertEquals(row, sent.intent.getIntExtra("POSITION", -1));
		return sent.intent;
	}

	@Test
	public void reportsRowsOpenTheirScreens() {
		// Rows 0 to 4 each start a screen. The two filter rows open the same class and differ only
		// by the FileType extra, which is null for the other three. Row 5 starts nothing and
		// finishes the menu.
		Reports reports = Robolectric.buildActivity(Reports.class, intent(Reports.class)).setup().get();
		ListView list = reports.getListView();
		Class<?>[] screens = { DirectoryReport.class, FileReport.class, FileReportLastModified.class,
				FileReportByFilter.class, FileReportByFilter.class };
		String[] types = { null, null, null, "IMAGES", "MEDIA" };
		for (int i = 0; i < screens.length; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			Intent sent = shadowOf(reports).getNextStartedActivity();
			assertEquals(screens[i].getName(), sent.getComponent().getClassName());
			assertEquals(types[i], sent.getStringExtra("FileType"));
		}
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		assertTrue(reports.isFinishing());
	}

	@Test
	public void largestFoldersComeFirstAndADeleteInObjectActionDropsTheRow() throws Exception {
		// Folder big holds 3000 bytes and small holds 100. The report therefore lists the storage
		// root first (3100/1024 = 3.03KB), then big (3000/1024 = 2.93KB), then small: three rows,
		// largest first.
		make("big/a.bin", 3000, 1000);
		make("small/b.bin", 100, 1000);
		DirectoryReport report = Robolectric.buildActivity(DirectoryReport.class, intent(DirectoryReport.class))
				.setup().get();
		// With Robolectric's 4096-byte StatFs blocks, 1000000 blocks make 4,096,000,000 bytes, or
		// 3.81GB in units of 1024^3. The 500000 free blocks make 2,048,000,000 bytes, shown as
		// 1.9GB.
		assertEquals("SD CARD Storage: Total =3.81GB Free =1.9GB",
				((TextView) report.findViewById(R.id.dirlist_space_stats)).getText().toString());
		ListView list = rows(report, 3);
		assertEquals(sd.getAbsolutePath(), text(list, 0, R.id.dirnamev2));
		assertEquals("3.03KB", text(list, 0, R.id.dirsizev2));
		assertEquals("2.93KB", text(list, 1, R.id.dirsizev2));
		Intent sent = tap(report, list, 1, new File(sd, "big").getAbsolutePath());
		// Playing ObjectAction, the test returns the request with DELETE set. The row at POSITION
		// 1 (big) must leave the list, which moves small up to row 1.
		sent.putExtra("POSITION", 1).putExtra("DELETE", "true").putExtra("EXPLORE", "false");
		shadowOf(report).receiveResult(sent, Activity.RESULT_OK, sent);
		assertEquals(2, list.getCount());
		assertEquals(new File(sd, "small").getAbsolutePath(), text(list, 1, R.id.dirnamev2));
	}

	@Test
	public void largestFilesComeFirstAndARenameInObjectActionRenamesTheRow() throws Exception {
		// The 2048-byte file sits in a subfolder yet is listed, so the report walks the whole
		// tree. It shows as 2.0KB, and the 10-byte file as 10.0B.
		make("docs/a.txt", 2048, 1000);
		make("b.txt", 10, 1000);
		FileReport report = Robolectric.buildActivity(FileReport.class, intent(FileReport.class)).setup().get();
		ListView list = rows(report, 2);
		assertEquals("2.0KB", text(list, 0, R.id.dirsizev2));
		assertEquals("10.0B", text(list, 1, R.id.dirsizev2));
		Intent sent = tap(report, list, 1, new File(sd, "b.txt").getAbsolutePath());
		String renamed = new File(sd, "c.txt").getAbsolutePath();
		// RENAME together with RENAME_FILE makes the report show the new path in the row at
		// POSITION.
		sent.putExtra("POSITION", 1).putExtra("RENAME", "true").putExtra("RENAME_FILE", renamed)
				.putExtra("EXPLORE", "false").putExtra("DELETE", "false");
		shadowOf(report).receiveResult(sent, Activity.RESULT_OK, sent);
		assertEquals(renamed, text(list, 1, R.id.dirnamev2));
	}

	@Test
	public void multiDelFromTheFileReportDeletesTheCheckedFiles() throws Exception {
		// sub/b.txt sits in a subfolder and stays unchecked, so it alone must survive.
		File a = make("a.txt", 300, 1000), b = make("sub/b.txt", 200, 1000), c = make("c.txt", 100, 1000);
		FileReport report = Robolectric.buildActivity(FileReport.class, intent(FileReport.class)).setup().get();
		rows(report, 3);
		// The multidel button starts FileReportMultiDel for a result. The test builds that screen
		// itself from the sent intent, because Robolectric does not start it.
		report.findViewById(R.id.multidel).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(report).getNextStartedActivityForResult();
		FileReportMultiDel del = Robolectric.buildActivity(FileReportMultiDel.class, sent.intent).setup().get();
		check(del, 3, "a.txt", "c.txt");
		click(del, R.id.multidel, null);
		waitUntil(del::isFinishing);
		assertFalse(a.exists() || c.exists());
		assertTrue(b.exists());
		assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
		// Handing the delete screen's own result back to the report makes it reload. It then lists
		// b.txt only.
		shadowOf(report).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(del).getResultIntent());
		ListView list = rows(report, 1);
		assertEquals(b.getAbsolutePath(), text(list, 0, R.id.dirnamev2));
	}

	@Test
	public void imagesByDateShowNewestFirstWithSizeAndDate() throws Exception {
		// song.mp3 falls outside the IMAGES filter, so two rows remain, with new.jpg first as the
		// newer file.
		make("old.png", 2048, 1000000L);
		make("new.jpg", 10, 9000000L);
		make("song.mp3", 10, 5000000L);
		Intent start = intent(FileReportByFilter.class).putExtra("FileType", "IMAGES");
		FileReportByFilter report = Robolectric.buildActivity(FileReportByFilter.class, start).setup().get();
		ListView list = rows(report, 2);
		assertEquals("File Name: " + new File(sd, "new.jpg").getAbsolutePath(), text(list, 0, R.id.objname));
		// This screen writes sizes with a space (2.0 KB), unlike FileReport's 2.0KB, and shows the
		// date as Date.toString gives it.
		assertEquals("File Size: 2.0 KB", text(list, 1, R.id.objsize));
		assertEquals("Last Modified: " + new java.util.Date(1000000L), text(list, 1, R.id.objlastmodified));
		Intent sent = tap(report, list, 0, new File(sd, "new.jpg").getAbsolutePath());
		sent.putExtra("POSITION", 0).putExtra("DELETE", "true").putExtra("EXPLORE", "false");
		shadowOf(report).receiveResult(sent, Activity.RESULT_OK, sent);
		assertEquals(1, list.getCount());
	}

	@Test
	public void ringtonePickFromTheExplorerMenuReturnsTheChosenMediaFile() throws Exception {
		// Only music/song.mp3 counts as media for the ringtone pick; photo.png is left out, so the
		// list has one row.
		File song = make("music/song.mp3", 10, 1000);
		make("photo.png", 10, 1000);
		FileExplorerRoot root = Robolectric.buildActivity(FileExplorerRoot.class, intent(FileExplorerRoot.class))
				.setup().get();
		// The menu item starts FileReportByFilter for a result, and the test builds that screen
		// from the sent intent.
		shadowOf(root).clickMenuItem(R.id.rigntone);
		ShadowActivity.IntentForResult sent = shadowOf(root).getNextStartedActivityForResult();
		FileReportByFilter pick = Robolectric.buildActivity(FileReportByFilter.class, sent.intent).setup().get();
		// In pick mode the reverse button is GONE and the size field is hidden, so text returns
		// null for it.
		assertEquals(View.GONE, pick.findViewById(R.id.reverse).getVisibility());
		ListView list = rows(pick, 1);
		assertEquals(null, text(list, 0, R.id.objsize));
		// Here a tap does not go to ObjectAction. The screen finishes with RESULT_OK and puts the
		// file's path in MEDIAFILE.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(song.getAbsolutePath(), shadowOf(pick).getResultIntent().getStringExtra("MEDIAFILE"));
	}

	@Test
	public void recentlyModifiedFilesComeNewestFirstAndReverse() throws Exception {
		make("old.txt", 10, 1000000L);
		// new.txt is newer and in a subfolder, so it leads; 5000 bytes / 1024 = 4.88KB.
		make("dir/new.txt", 5000, 9000000L);
		FileReportLastModified report = Robolectric.buildActivity(FileReportLastModified.class,
				intent(FileReportLastModified.class)).setup().get();
		ListView list = rows(report, 2);
		assertEquals("File Name: " + new File(sd, "dir/new.txt").getAbsolutePath(), text(list, 0, R.id.objname));
		assertEquals("File Size: 4.88KB", text(list, 0, R.id.objsize));
		// Reverse reloads the list oldest first, and rows waits again for both rows to come back.
		report.findViewById(R.id.reverse).performClick();
		rows(report, 2);
		assertEquals("File Name: " + new File(sd, "old.txt").getAbsolutePath(), text(list, 0, R.id.objname));
		Intent sent = tap(report, list, 0, new File(sd, "old.txt").getAbsolutePath());
		sent.putExtra("POSITION", 0).putExtra("DELETE", "true").putExtra("EXPLORE", "false");
		shadowOf(report).receiveResult(sent, Activity.RESULT_OK, sent);
		assertEquals(1, list.getCount());
	}

	/** Reverse tapped twice, the second tap before the first tap's rows are in: each file shows once. */
	@Test
	public void reverseTappedTwiceQuicklyListsEachFileOnce() throws Exception {
		make("old.png", 10, 1000000L);
		File recent = make("new.png", 10, 9000000L);
		Activity[] screens = {
				Robolectric.buildActivity(FileReportLastModified.class, intent(FileReportLastModified.class))
						.setup().get(),
				Robolectric.buildActivity(FileReportByFilter.class,
						intent(FileReportByFilter.class).putExtra("FileType", "IMAGES")).setup().get() };
		for (Activity screen : screens) {
			// Two quick taps reverse the order twice, so the final order is newest first again.
			screen.findViewById(R.id.reverse).performClick();
			screen.findViewById(R.id.reverse).performClick();
			ListView list = (ListView) screen.findViewById(android.R.id.list);
			// Waits for at least two rows, then sleeps and drains the main looper so that rows
			// from the first, superseded load would have arrived by now. Exactly two rows means no
			// file was added twice.
			waitUntil(() -> list.getCount() >= 2);
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, list.getCount());
			assertEquals("File Name: " + recent.getAbsolutePath(), text(list, 0, R.id.objname));
		}
	}
}
