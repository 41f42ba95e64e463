/*
 * Tests the Drive screens against a DriveServer started in setUp on a temporary "drive" folder, so
 * remote files are plain files on disk. Its returned address is stored under
 * GDriveScreens.ROOT_URL in the default preferences. setUp also clears the static
 * GDriveUpload.mRootDirId and MyConstants.sky_auth so nothing carries over between tests, and adds
 * one account to the AccountManager shadow. Each test starts a screen, answers its account-picker
 * request, then uses the CloudScreens helpers to check rows, press buttons and wait for toasts.
 */
package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talnevan.net.android.storagereport.CloudScreens.check;
import static com.talnevan.net.android.storagereport.CloudScreens.click;
import static com.talnevan.net.android.storagereport.CloudScreens.file;
import static com.talnevan.net.android.storagereport.CloudScreens.text;
import static com.talnevan.net.android.storagereport.CloudScreens.threeFiles;
import static com.talnevan.net.android.storagereport.CloudScreens.uploadChecked;
import static com.talnevan.net.android.storagereport.CloudScreens.uploadCheckedThenZipped;
import static com.talnevan.net.android.storagereport.CloudScreens.waitForToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class GDriveCloudTest {

	/**
	 * The toast the upload helpers wait for as the sign that an upload has ended.
	 */
	private static final String UPLOADED = "Upload finished. Files uploaded to App_StorageOptimizerPro Google Drive folder.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The stand-in server's Drive and its App_StorageOptimizerPro folder. */
	private File drive;
	/**
	 * Not created here; its absence after a cancelled upload shows that nothing was sent.
	 */
	private File cloud;

	@Before
	public void setUp() throws Exception {
		GDriveUpload.mRootDirId = null;
		MyConstants.sky_auth = null;
		drive = tmp.newFolder("drive");
		cloud = new File(drive, "App_StorageOptimizerPro");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(GDriveScreens.ROOT_URL, DriveServer.start(drive, 2)).commit();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("me@example.com", "com.google"));
	}

	/** Starts the screen and answers its account picker with the account (none: cancelled). */
	private static <T extends Activity> T start(Class<T> screen, String extra, String value, String account) {
		// The screen's first request for a result must be the account picker. A null account
		// answers RESULT_CANCELED. Idling afterwards runs anything posted while the result was
		// handled.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, value);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GDriveUpload.REQUEST_ACCOUNT_PICKER, picker.requestCode);
		shadowOf(activity).receiveResult(picker.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void explorerUploadsTheCheckedFilesAndThenTheSameFilesAsOneZip() throws Exception {
		File folder = threeFiles(tmp.newFolder("photos"));
		FileExplorerMultiGDrive screen = start(FileExplorerMultiGDrive.class, "ObjName", folder.getPath(), "me@example.com");
		uploadCheckedThenZipped(screen, folder, cloud, UPLOADED);
	}

	@Test
	public void storageReportUploadsTheCheckedFile() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		file(new File(storage, "Download"), "big.bin", "the bigger of the two files");
		file(storage, "small.txt", "small");
		FileReportMultiGDrive screen = start(FileReportMultiGDrive.class, "none", null, "me@example.com");
		// big.bin sits in the Download folder and small.txt at the storage root; only the checked
		// file may reach the upload folder.
		assertEquals("the bigger of the two files", uploadChecked(screen, 2, "big.bin", cloud, UPLOADED));
		assertFalse(new File(cloud, "small.txt").exists());
	}

	@Test
	public void mediaReportListsOnlyMediaAndUploadsTheCheckedOne() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		file(new File(storage, "Music"), "song.mp3", "not really an mp3");
		file(storage, "notes.txt", "text");
		FileReportByFilterGDrive screen = start(FileReportByFilterGDrive.class, "FileType", "MEDIA", "me@example.com");
		assertEquals("not really an mp3", uploadChecked(screen, 1, "song.mp3", cloud, UPLOADED));
	}

	@Test
	public void downloadsTheCheckedDriveFilesIntoTheFolder() throws Exception {
		// Files in the upload folder and in the Drive root are both offered; left.jpg stays
		// unchecked and must not be downloaded.
		file(cloud, "report.pdf", "pdf bytes");
		file(drive, "letter.txt", "letter bytes");
		file(drive, "left.jpg", "left on the drive");
		File target = tmp.newFolder("downloads");
		FileReportGDriveDownload screen = start(FileReportGDriveDownload.class, "ObjName", target.getPath(), "me@example.com");
		check(screen, 3, "report.pdf", "letter.txt");
		click(screen, R.id.download, null);
		waitForToast("Download finished");
		assertEquals("pdf bytes", text(new File(target, "report.pdf")));
		assertEquals("letter bytes", text(new File(target, "letter.txt")));
		assertFalse(new File(target, "left.jpg").exists());
	}

	@Test
	public void aDriveNameThatLeavesTheFolderIsRefused() throws Exception {
		file(drive, "good.txt", "good bytes");
		File target = tmp.newFolder("downloads");
		FileReportGDriveDownload screen = start(FileReportGDriveDownload.class, "ObjName", target.getPath(), "me@example.com");
		DirObj good = (DirObj) check(screen, 1).getItemAtPosition(0);
		// Reuses the real file's id, size and url, so the task fetches real content but is given a
		// name that climbs out of the target folder.
		DirObj evil = new DirObj("../evil.txt", "../evil.txt", null, good.fileid, good.size);
		evil.url = good.url;
		GDriveDownload task = new GDriveDownload(screen, screen.service, target.getPath(), new DirObj[] { evil });
		// The task is run directly and given the screen and folder before execute. The refusal
		// must leave no evil.txt in the target's parent.
		task.AsyncTaskActivity(screen, target.getPath());
		task.execute();
		waitForToast("Read/Write exception : Invalid file name: ../evil.txt");
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void aSignInNotGrantedLeavesNoUpload() throws Exception {
		// A null account cancels the picker, so the upload buttons stay hidden.
		FileExplorerMultiGDrive screen = start(FileExplorerMultiGDrive.class, "ObjName", tmp.getRoot().getPath(), null);
		assertEquals("Not signed in.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.upload).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.uploadzip).getVisibility());
	}

	@Test
	public void anEmptyZipNameCancelsTheUpload() throws Exception {
		File folder = tmp.newFolder("photos");
		file(folder, "a.txt", "first file");
		FileExplorerMultiGDrive screen = start(FileExplorerMultiGDrive.class, "ObjName", folder.getPath(), "me@example.com");
		check(screen, 1, "a.txt");
		// An empty zip name cancels the upload: the screen finishes, the folder keeps only its one
		// file and the upload folder is never created.
		click(screen, R.id.uploadzip, "");
		assertEquals("Zip file name is not provided. Upload cancelled!!", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(1, folder.list().length);
		assertFalse(cloud.exists());
	}
}
