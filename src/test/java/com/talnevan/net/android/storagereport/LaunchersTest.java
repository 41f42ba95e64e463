/*
 * Checks the app's entry screens under Robolectric: GridMain tiles, StorageReport rows and
 * figures, FileExplorerRoot's list and menu, FTPManager rows, StorageWidget and the rate prompt.
 * External storage is mounted with fixed StatFs figures, so every screen shows 8.0GB total, 2.0GB
 * free and 75% used. Most checks go through started(), which reads the next intent the screen
 * recorded and compares its short class name or store link and extras. MediaStand records the rows
 * a ringtone change inserts, and ObjectActionTest reuses it.
 */
package com.talnevan.net.android.storagereport;

import static com.talnevan.net.android.storagereport.CloudScreens.waitForToast;
import static com.talnevan.net.android.storagereport.CloudScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The launchers (GridMain, StorageReport), FileExplorerRoot, FTPManager, the widget and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchersTest {
	/**
	 * Prefix that makes started() compare the intent's data string instead of its class.
	 */
	static final String STORE = "market://details?id=";
	File ext;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ext = Environment.getExternalStorageDirectory();
		ext.mkdirs();
		// 8 GB of 4 KB blocks, 2 GB of them free.
		ShadowStatFs.registerStats(ext, 2097152, 524288, 524288);
		// Static counter shared across tests, reset so each test starts from zero.
		StorageDiscover.count = 0;
	}

	/** Checks the next screen started: a class name, or a store link, then extras as name, value pairs. */
	static void started(Activity from, String what, Object... extras) {
		// Each call consumes one recorded start, so calls must follow the order in which the
		// screen started things.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (what.startsWith(STORE)) {
			assertEquals(what, next.getDataString());
		} else {
			// The greedy pattern strips up to the last dot, so ".FileReport" or a full name both
			// compare as "FileReport".
			assertEquals(what, next.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
		}
		// Extras come in pairs, key at an even index and expected value after it; values compare
		// as objects, so an int resource id must match a boxed int extra.
		for (int i = 0; i < extras.length; i += 2) {
			assertEquals(extras[i + 1], next.getExtras().get((String) extras[i]));
		}
	}

	/** The device's media store, as far as setting a ringtone uses it: it keeps the inserted rows. */
	public static class MediaStand extends ContentProvider {
		/**
		 * Static, so it outlives provider instances; callers clear it before use, and get(0) is
		 * then their insert.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Answers the caller's uri plus the row count, so the first insert on the internal
			// audio uri yields ".../internal/audio/media/1".
			return Uri.withAppendedPath(uri, "" + rows.size());
		}

		/**
		 * The remaining operations do nothing and report no rows.
		 */
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void gridTilesOpenTheirScreens() {
		GridMain grid = Robolectric.setupActivity(GridMain.class);
		GridView view = (GridView) grid.findViewById(R.id.gridview);
		String[] screens = { "FileExplorerRoot", "DirectoryReport", "FileReport", "Ftpserver", "DefaultPackages",
				"FileReportByFilter", "FileReportByFilter", "JukeBoxUI", "mainScreen", "InstalledPackages" };
		for (int i = 0; i < screens.length; i++) {
			view.getAdapter().getView(i, null, view).performClick();
			// Tiles 5 and 6 both open FileReportByFilter and differ only in FileType.
			if (i == 5 || i == 6) {
				started(grid, screens[i], "FileType", i == 5 ? "IMAGES" : "MEDIA");
			} else {
				started(grid, screens[i]);
			}
		}
	}

	@Test
	public void storageReportShowsFiguresAndRowsOpenTheirScreens() throws Exception {
		StorageReport report = Robolectric.setupActivity(StorageReport.class);
		assertEquals("SD CARD Storage: Total =8.0GB Free =2.0GB",
				((TextView) report.findViewById(R.id.main_space_stats)).getText().toString());
		assertEquals(75, ((ProgressBar) report.findViewById(R.id.progressbar_Horizontal)).getProgress());
		ListView list = report.getListView();
		// With no colour picked yet, the rows are black, readable on the light theme.
		assertEquals(Color.BLACK, ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.test4listelem)).getCurrentTextColor());
		String[] screens = { "FileExplorerRoot", "Reports", "BookmarkFolders", "JukeBoxUI", "FTPManager",
				"InstalledPackages", "MyPreferenceActivity", "FileReportByFilter", "netstats", "mainScreen", "Search",
				"StorageHelp", "StorageHelp", STORE + "com.talnevan.net.android.storagereportpro" };
		// The row count must equal the table, so a row added later cannot go unchecked.
		assertEquals(screens.length, list.getCount());
		for (int i = 0; i < screens.length; i++) {
			list.performItemClick(null, i, i);
			// Row 7 is the ringtone filter, rows 11 and 12 open StorageHelp with a raw text
			// resource.
			if (i == 7) {
				started(report, screens[i], "FileType", "MEDIA", "FORRINGTONE", "YES");
			} else if (i == 11 || i == 12) {
				started(report, screens[i], "RID", i == 11 ? R.raw.sdcardapp_help_txt : R.raw.disclaimer_sdcard);
			} else {
				started(report, screens[i]);
			}
		}

		// The ringtone change: the picked file comes back as MEDIAFILE and is set once confirmed.
		list.performItemClick(null, 7, 7);
		pickRingtone(report, shadowOf(report).getNextStartedActivity());
	}

	/** Answers the ringtone pick with a file, confirms, and checks the ringtone setting names it. */
	static void pickRingtone(Activity screen, Intent pick) throws Exception {
		// Cleared so row 0 below is this ringtone change's insert.
		MediaStand.rows.clear();
		// Registered under "media" so the screen's inserts into the media store reach MediaStand.
		Robolectric.setupContentProvider(MediaStand.class, "media");
		File song = CloudScreens.file(Environment.getExternalStorageDirectory(), "song.mp3", "id3");
		// Returns the pick as the picker screen would, with the path under MEDIAFILE.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("MEDIAFILE", song.getPath()));
		AlertDialog dialog = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			// FileExplorer lists the folder again behind it, with a progress dialog.
			dialog = shown instanceof ProgressDialog ? dialog : (AlertDialog) shown;
		}
		assertEquals("Are you sure you want set " + song.getPath() + " as Ringtone ?",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("Ringtone set successfully!");
		assertEquals(song.getPath(), MediaStand.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		// The ringtone setting must be the uri MediaStand returned for its first row.
		assertEquals("content://media/internal/audio/media/1",
				Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
	}

	@Test
	public void explorerRootListsVolumesAndOpensOne() throws Exception {
		FileExplorerRoot root = Robolectric.setupActivity(FileExplorerRoot.class);
		final ListView list = root.getListView();
		// The volume list fills in the background.
		waitUntil(() -> list.getCount() > 0);
		// The external storage path is listed with a trailing separator and is passed on in that
		// form.
		assertEquals(ext.getAbsolutePath() + File.separator, ((DirObj) list.getItemAtPosition(0)).name);
		list.performItemClick(null, 0, 0);
		started(root, "FileExplorer", "ObjName", ext.getAbsolutePath() + File.separator);
	}

	@Test
	public void explorerRootMenuOpensScreensAndClearsCaches() throws Exception {
		FileExplorerRoot root = Robolectric.setupActivity(FileExplorerRoot.class);
		Object[][] items = { { R.id.rigntone, "FileReportByFilter", "FORRINGTONE", "YES" },
				{ R.id.media, "FileReportByFilter", "FileType", "MEDIA" },
				{ R.id.image, "FileReportByFilter", "FileType", "IMAGES" }, { R.id.jukebox, "JukeBoxUI" },
				{ R.id.file_r, "FileReport" }, { R.id.search, "Search" }, { R.id.file_rt, "FileReportLastModified" },
				{ R.id.dir, "DirectoryReport" }, { R.id.apps, "InstalledPackages" },
				{ R.id.defaultapps, "DefaultPackages" }, { R.id.vault, "mainScreen" }, { R.id.ftp, "FTPManager" },
				{ R.id.network, "netstats" }, { R.id.bookmark, "BookmarkFolders" },
				{ R.id.help, "StorageHelp", "RID", R.raw.sdcardapp_help_txt },
				{ R.id.disclaimer, "StorageHelp", "RID", R.raw.disclaimer_sdcard },
				{ R.id.prefs, "MyPreferenceActivity" },
				{ R.id.adfree, STORE + "com.talnevan.net.android.storagereportpro" },
				{ R.id.handymanapp, STORE + "com.talnevan.net.android.TimberAndLumberCalc" } };
		for (Object[] item : items) {
			shadowOf(root).clickMenuItem((Integer) item[0]);
			// Four-element items carry one extra, as a key and its value.
			if (item.length > 2) {
				started(root, (String) item[1], item[2], item[3]);
			} else {
				started(root, (String) item[1]);
			}
		}

		clearCaches(root);
	}

	/** "Clear app caches" from the screen's menu, confirmed: submitted with no failure toast first. */
	static void clearCaches(Activity screen) throws Exception {
		// Counted first so the check below sees exactly one new toast, the success one.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(screen).clickMenuItem(R.id.cacheclear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("Task submitted!!");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void ftpManagerRowsOpenTheirScreens() throws Exception {
		FTPManager ftp = Robolectric.setupActivity(FTPManager.class);
		ListView list = ftp.getListView();
		// Null marks row 2, which needs a download folder that is not configured yet.
		String[] screens = { "FTPConfig", "RemoteHostFileList", null, "FTPUploadManager", "FTPDownloadManager" };
		for (int i = 0; i < screens.length; i++) {
			list.performItemClick(null, i, i);
			if (screens[i] == null) {
				// No download folder configured yet: a toast, no screen.
				waitForToast("Local Download Folder not selected! Update FTP Configuration.");
				assertNull(shadowOf(ftp).getNextStartedActivity());
			} else {
				started(ftp, screens[i]);
			}
		}
		// Once FTPDOWNLOADDIR is set, row 2 opens FileExplorer on that folder.
		ftp.getSharedPreferences("FTPCONFIG", 0).edit().putString("FTPDOWNLOADDIR", ext.getPath()).commit();
		list.performItemClick(null, 2, 2);
		started(ftp, "FileExplorer", "ObjName", ext.getPath());
		// Row 5 finishes the manager instead of starting a screen.
		list.performItemClick(null, 5, 5);
		assertTrue(ftp.isFinishing());
	}

	@Test
	public void widgetShowsFiguresAndOpensExplorerRoot() {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// Creating the widget runs the provider's update, which fills the view checked below.
		int id = shadowOf(manager).createWidget(StorageWidget.class, R.layout.widget_view);
		View widget = shadowOf(manager).getViewFor(id);
		TextView stats = (TextView) widget.findViewById(R.id.widget_space_stats);
		assertEquals("Total=8.0GB Free=2.0GB Used=75%", stats.getText().toString());
		assertEquals(75, ((ProgressBar) widget.findViewById(R.id.widget_progressbar_Horizontal)).getProgress());
		stats.performClick();
		// The widget's start is recorded on the application, not on an activity.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FileExplorerRoot.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void storageNotMountedWarnsAndShowsNoFigures() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		StorageReport report = Robolectric.setupActivity(StorageReport.class);
		waitForToast("WARNING: External storage media not mounted!!");
		// The report keeps no size figures when storage is removed.
		assertFalse(((TextView) report.findViewById(R.id.main_space_stats)).getText().toString().contains("GB"));
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(StorageWidget.class, R.layout.widget_view));
		assertEquals("", ((TextView) widget.findViewById(R.id.widget_space_stats)).getText().toString());
		assertEquals(0, ((ProgressBar) widget.findViewById(R.id.widget_progressbar_Horizontal)).getProgress());
	}

	@Test
	public void ratePromptAfterFiveLaunches() {
		// Alternating launchers shows that launches of both count toward the prompt; none before
		// the threshold prompts.
		for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
			// The cast gives the conditional a type setupActivity accepts.
			Robolectric.setupActivity((Class<? extends Activity>) (i % 2 == 0 ? GridMain.class : StorageReport.class));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		// This launch reaches AppRater.LAUNCHES_UNTIL_PROMPT and shows the prompt.
		GridMain grid = Robolectric.setupActivity(GridMain.class);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Storage Report", shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Rating opens the store page of this app's own package.
		started(grid, STORE + grid.getPackageName());

		// Rated: no prompt again.
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(GridMain.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
