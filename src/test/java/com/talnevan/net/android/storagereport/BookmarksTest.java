/*
 * Tests the bookmark screens against the app's SQLite database. Rows are written straight into
 * bookmarksv1 and bookmarksfolderv1 through DatabaseHelper. BookmarkFolders and Bookmarks are then
 * started under Robolectric and driven by clicks on their list rows. Each test checks the intent a
 * screen starts next, and several pass that intent to ObjectActionTest's open, run and result
 * helpers to follow it into ObjectAction and back. tmp supplies real files so ObjectAction can
 * open the bookmarked paths. The last test calls DatabaseHelper's onUpgrade directly and reads the
 * tables afterwards.
 */
package com.talnevan.net.android.storagereport;

import static com.talnevan.net.android.storagereport.ObjectActionTest.click;
import static com.talnevan.net.android.storagereport.ObjectActionTest.open;
import static com.talnevan.net.android.storagereport.ObjectActionTest.result;
import static com.talnevan.net.android.storagereport.ObjectActionTest.run;
import static com.talnevan.net.android.storagereport.ObjectActionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so bookmarked paths
	 * never outlive their test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call builds a new helper on the test application, so callers must close the returned
	 * database, as the try-with-resources blocks below do.
	 */
	static SQLiteDatabase db() {
		return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/**
	 * Arguments come in column, value pairs, so insert(t, "folder", "music") sets one column. With
	 * an odd count, the last read goes past the array and throws.
	 */
	static void insert(String table, String... columnsAndValues) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			cv.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		// The connection is closed before the screen under test reads, so every insert is already
		// written when the screen loads.
		try (SQLiteDatabase db = db()) {
			db.insert(table, null, cv);
		}
	}

	/**
	 * Both the path and the folder must match, so the same path bookmarked in another folder is
	 * not counted.
	 */
	static int bookmarks(String objname, String folder) {
		try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(
				"select _id from bookmarksv1 where objname=? and folder=?", new String[] { objname, folder })) {
			return c.getCount();
		}
	}

	/** Opens Bookmarks on a folder as BookmarkFolders does and waits for its rows. */
	static Bookmarks bookmarksOf(String folder, int rows) throws Exception {
		// Passes the folder in the "Folder" extra, which is the extra the folder-list test checks
		// BookmarkFolders sending.
		Bookmarks screen = Robolectric.buildActivity(Bookmarks.class,
				new Intent(RuntimeEnvironment.getApplication(), Bookmarks.class).putExtra("Folder", folder))
				.setup().get();
		// The list fills after setup returns, so this polls until the adapter holds exactly rows
		// entries.
		waitFor(() -> screen.getListView().getAdapter().getCount() == rows);
		return screen;
	}

	/** Clicks Bookmarks' row and returns the ObjectAction intent it starts. */
	static Intent pick(Bookmarks screen, int row) {
		ListView list = screen.getListView();
		// performItemClick needs a row view; getView with a null convertView builds a fresh one.
		// The row index is also used as its id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Robolectric removes the intent it returns here, so repeated picks each see only their
		// own start.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void bookmarkFoldersListsTheFoldersAndOpensOne() throws Exception {
		insert("bookmarksfolderv1", "folder", "music");
		BookmarkFolders folders = Robolectric.buildActivity(BookmarkFolders.class).setup().get();
		ListView list = folders.getListView();
		// Two rows are listed although only one folder was inserted; the inserted folder is read
		// at position 1.
		waitFor(() -> list.getAdapter().getCount() == 2);
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals("music", row.getText().toString());
		list.performItemClick(row, 1, 1);
		Intent next = shadowOf(folders).getNextStartedActivity();
		assertEquals(Bookmarks.class.getName(), next.getComponent().getClassName());
		assertEquals("music", next.getStringExtra("Folder"));
	}

	@Test
	public void bookmarksListsAFoldersBookmarksAndOpensObjectActionOnOne() throws Exception {
		File song = tmp.newFile("song.mp3");
		// The "/other" bookmark sits in another folder, so a count of two for "music" shows that
		// the list filters by folder.
		insert("bookmarksv1", "objname", "/other", "folder", "default");
		insert("bookmarksv1", "objname", tmp.getRoot().getAbsolutePath(), "folder", "music");
		insert("bookmarksv1", "objname", song.getAbsolutePath(), "folder", "music");
		Bookmarks screen = bookmarksOf("music", 2);
		// Rows follow insertion order: the tmp folder is row 0 and song.mp3 is row 1.
		Intent action = pick(screen, 1);
		assertEquals(ObjectAction.class.getName(), action.getComponent().getClassName());
		assertEquals(song.getAbsolutePath(), action.getStringExtra("ObjName"));
		assertEquals(1, action.getIntExtra("POSITION", -1));
		assertTrue(action.getBooleanExtra("fromBookmarks", false));
		assertEquals("music", action.getStringExtra("bookmarkFolder"));
		// Building ObjectAction from this intent shows that the extras are enough to open it on
		// the file.
		open(action); // opens on the bookmarked file
	}

	@Test
	public void viewResultsReachTheRightViewer() throws Exception {
		// The three arrays are read by the same index. File i is run through ObjectAction's row
		// rows[i] and must reach viewers[i]. "pics" becomes a folder, the rest plain files.
		String[] files = { "photo.png", "song.mp3", "page.txt", "pics" };
		int[] rows = { R.string.objaction_view, R.string.objaction_playmedia,
				R.string.objaction_vwinbrow, R.string.objaction_explorefile };
		Class<?>[] viewers = { ViewImage.class, PlayMedia.class, StorageWebKit.class, FileExplorer.class };
		for (String name : files) {
			File f = name.equals("pics") ? tmp.newFolder(name) : tmp.newFile(name);
			insert("bookmarksv1", "objname", f.getAbsolutePath(), "folder", "default");
		}
		Bookmarks screen = bookmarksOf("default", 4);
		for (int i = 0; i < 4; i++) {
			Intent action = pick(screen, i);
			// The result ObjectAction would return is fed back to Bookmarks as RESULT_OK, and
			// Bookmarks must respond by starting the viewer.
			Intent data = result(run(open(action), rows[i]));
			shadowOf(screen).receiveResult(action, Activity.RESULT_OK, data);
			Intent viewer = shadowOf(screen).getNextStartedActivity();
			assertEquals(viewers[i].getName(), viewer.getComponent().getClassName());
			assertEquals(new File(tmp.getRoot(), files[i]).getAbsolutePath(), viewer.getStringExtra("ObjName"));
		}
	}

	@Test
	public void addToABookmarkFolderThenDeleteTheBookmark() throws Exception {
		File f = tmp.newFile("a.txt");
		ObjectAction screen = open(f);
		click(screen, R.string.objaction_add2bookmark);
		// Item 0 of the folder chooser is taken to be "default", matching the count below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "default"
		waitFor(screen::isFinishing);
		assertTrue(result(screen).getBooleanExtra("bookmarkChanged", false));
		assertEquals(1, bookmarks(f.getAbsolutePath(), "default"));

		// Carries the same extras Bookmarks sends on a row click, so ObjectAction treats the file
		// as bookmarked and offers the delete option.
		Intent fromBookmarks = new Intent(RuntimeEnvironment.getApplication(), ObjectAction.class)
				.putExtra("ObjName", f.getAbsolutePath()).putExtra("POSITION", 0)
				.putExtra("fromBookmarks", true).putExtra("bookmarkFolder", "default");
		screen = run(open(fromBookmarks), R.string.objaction_delbookmark);
		assertTrue(result(screen).getBooleanExtra("bookmarkChanged", false));
		assertEquals(0, bookmarks(f.getAbsolutePath(), "default"));
	}

	@Test
	public void upgradeKeepsTheFoldersAndBookmarks() {
		insert("bookmarksfolderv1", "folder", "music");
		insert("bookmarksv1", "objname", "/song.mp3", "folder", "music");
		try (SQLiteDatabase db = db()) {
			// Runs the version 1 to 2 upgrade on a database that already holds a custom folder and
			// a bookmark.
			new DatabaseHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, 2);
		}
		// Ordering by _id fixes the expected sequence: exactly two folders, "default" before
		// "music", so the upgrade neither drops nor duplicates folders.
		try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("select folder from bookmarksfolderv1 order by _id", null)) {
			assertEquals(2, c.getCount());
			c.moveToNext();
			assertEquals("default", c.getString(0));
			c.moveToNext();
			assertEquals("music", c.getString(0));
		}
		assertEquals(1, bookmarks("/song.mp3", "music"));
	}
}
