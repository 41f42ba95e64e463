/*
 * Runs the Search screen over three files in the mounted storage directory: Photos/2020/beach.jpg,
 * docs/photo-list.txt (2048 bytes) and notes.txt. A search puts the pattern in the edit field and
 * clicks the search button. The tests then wait for result rows or toasts, using the ReportsTest
 * and CloudScreens helpers.
 */
package com.talnevan.net.android.storagereport;

import static com.talnevan.net.android.storagereport.CloudScreens.file;
import static com.talnevan.net.android.storagereport.CloudScreens.waitForToast;
import static com.talnevan.net.android.storagereport.CloudScreens.waitUntil;
import static com.talnevan.net.android.storagereport.ReportsTest.rows;
import static com.talnevan.net.android.storagereport.ReportsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private File sd;
	private Search search;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		file(new File(sd, "Photos/2020"), "beach.jpg", "jpg");
		file(new File(sd, "docs"), "photo-list.txt", new String(new char[2048]));
		file(sd, "notes.txt", "text");
		search = Robolectric.buildActivity(Search.class, ReportsTest.intent(Search.class)).setup().get();
	}

	private void search(String pattern) {
		((EditText) search.findViewById(R.id.search_edit)).setText(pattern);
		search.findViewById(R.id.searchbtn).performClick();
	}

	@Test
	public void aNamePatternFindsFilesAndFoldersAcrossStorage() throws Exception {
		// ^PHOTO matches the Photos folder and photo-list.txt but neither beach.jpg nor notes.txt,
		// so matching ignores case and anchors at the start of each name. The two rows may come in
		// either order, so the folder is found by its trailing slash.
		search("^PHOTO");
		ListView list = rows(search, 2);
		String first = text(list, 0, R.id.dirname), second = text(list, 1, R.id.dirname);
		boolean dirFirst = first.endsWith("/");
		assertEquals(new File(sd, "Photos").getAbsolutePath() + "/", dirFirst ? first : second);
		assertEquals(new File(sd, "docs/photo-list.txt").getAbsolutePath(), dirFirst ? second : first);
		// A folder shows <DIR> as its size; the 2048-byte file shows 2.0 KB.
		assertEquals("<DIR>", text(list, dirFirst ? 0 : 1, R.id.dirsize));
		assertEquals("2.0 KB", text(list, dirFirst ? 1 : 0, R.id.dirsize));
		assertEquals(View.GONE, search.findViewById(R.id.progressbar_search).getVisibility());
	}

	@Test
	public void anInvalidOrEmptyPatternIsReported() throws Exception {
		// photo[ does not compile as a regular expression. The toast carries the parser's
		// description, and no rows are listed.
		search("photo[");
		waitUntil(() -> search.findViewById(R.id.progressbar_search).getVisibility() == View.GONE);
		assertTrue(ShadowToast.showedToast("Error: Invalid regular expression pattern: Unclosed character class"));
		assertEquals(0, ((ListView) search.findViewById(android.R.id.list)).getCount());
		// A pattern of spaces alone counts as empty and gets its own toast.
		search("  ");
		waitForToast("Error: Specify pattern to search");
	}
}
