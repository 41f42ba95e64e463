/*
 * Tests the OneDrive (SkyDrive) upload and download screens against an account kept as the folder
 * skydrive in the app's files directory, with the app folder App_StorageOptimizerPro inside it.
 * Each test puts files on the device or in the account folder and starts a screen with start. It
 * then checks rows and clicks upload or download through the CloudScreens helpers, and reads
 * results back from folders and toast texts.
 */
package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talnevan.net.android.storagereport.CloudScreens.cancelBeforeItRuns;
import static com.talnevan.net.android.storagereport.CloudScreens.check;
import static com.talnevan.net.android.storagereport.CloudScreens.click;
import static com.talnevan.net.android.storagereport.CloudScreens.file;
import static com.talnevan.net.android.storagereport.CloudScreens.openFiles;
import static com.talnevan.net.android.storagereport.CloudScreens.text;
import static com.talnevan.net.android.storagereport.CloudScreens.threeFiles;
import static com.talnevan.net.android.storagereport.CloudScreens.uploadChecked;
import static com.talnevan.net.android.storagereport.CloudScreens.uploadCheckedThenZipped;
import static com.talnevan.net.android.storagereport.CloudScreens.waitForToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkyDriveCloudTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The stand-in's OneDrive account and its App_StorageOptimizerPro folder. */
	private File account;
	private File cloud;

	@Before
	public void setUp() {
		// These root folder ids and MyConstants.sky_auth are static and keep their values from one
		// test to the next. Clearing them makes every test look up the root folder and sign in
		// afresh.
		SkyDriveUpload.mRootDirId = null;
		SkyDriveDownload.mRootDirId = null;
		FileReportSDriveDownload.mRootDirId = null;
		MyConstants.sky_auth = null;
		account = new File(RuntimeEnvironment.getApplication().getFilesDir(), "skydrive");
		cloud = new File(account, "App_StorageOptimizerPro");
	}

	/** Starts the screen and lets its sign-in answer. */
	private static <T extends Activity> T start(Class<T> screen, String extra, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, value);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// The sign-in answers through the main looper, so idling it lets the screen finish signing
		// in before the test uses it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void explorerUploadsTheCheckedFilesAndThenTheSameFilesAsOneZip() throws Exception {
		File folder = threeFiles(tmp.newFolder("photos"));
		FileExplorerMultiSDrive screen = start(FileExplorerMultiSDrive.class, "ObjName", folder.getPath());
		uploadCheckedThenZipped(screen, folder, cloud, "Upload finished. Files uploaded to App_StorageOptimizerPro SkyDrive folder.");
	}

	@Test
	public void storageReportUploadsTheCheckedFile() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		file(new File(storage, "Download"), "big.bin", "the bigger of the two files");
		file(storage, "small.txt", "small");
		// This screen reads no extra, so the key none with a null value is passed.
		FileReportMultiSDrive screen = start(FileReportMultiSDrive.class, "none", null);
		// Of the two listed files only big.bin is checked, so small.txt must not reach the cloud
		// folder.
		assertEquals("the bigger of the two files", uploadChecked(screen, 2, "big.bin", cloud, "Upload finished. Files uploaded to App_StorageOptimizerPro SkyDrive folder."));
		assertFalse(new File(cloud, "small.txt").exists());
	}

	@Test
	public void mediaReportListsOnlyMediaAndUploadsTheCheckedOne() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		file(new File(storage, "Music"), "song.mp3", "not really an mp3");
		file(storage, "notes.txt", "text");
		// The MEDIA filter lists only song.mp3, so the list has one row and notes.txt is left out.
		FileReportByFilterSDrive screen = start(FileReportByFilterSDrive.class, "FileType", "MEDIA");
		assertEquals("not really an mp3", uploadChecked(screen, 1, "song.mp3", cloud, "Upload finished. Files uploaded to App_StorageOptimizerPro SkyDrive folder."));
	}

	@Test
	public void downloadsTheCheckedCloudFilesIntoTheFolder() throws Exception {
		file(cloud, "report.pdf", "pdf bytes");
		file(new File(account, "Documents"), "letter.txt", "letter bytes");
		file(new File(account, "Pictures"), "left.jpg", "left in the cloud");
		File target = tmp.newFolder("downloads");
		FileReportSDriveDownload screen = start(FileReportSDriveDownload.class, "ObjName", target.getPath());
		// The list spans the app folder, Documents and Pictures, giving three rows. Only
		// report.pdf and letter.txt are checked, so left.jpg stays in the cloud.
		check(screen, 3, "report.pdf", "letter.txt");
		click(screen, R.id.download, null);
		waitForToast("Download finished");
		assertEquals("pdf bytes", text(new File(target, "report.pdf")));
		assertEquals("letter bytes", text(new File(target, "letter.txt")));
		assertFalse(new File(target, "left.jpg").exists());
	}

	@Test
	public void aCloudNameThatLeavesTheFolderIsSkippedAndTheRestDownloaded() throws Exception {
		file(cloud, "good.txt", "good bytes");
		File target = tmp.newFolder("downloads");
		FileReportSDriveDownload screen = start(FileReportSDriveDownload.class, "ObjName", target.getPath());
		DirObj good = (DirObj) check(screen, 1).getItemAtPosition(0);
		// A listed row supplies a valid file id and size. The second object reuses them under a
		// name with ../ that would resolve outside the target folder.
		DirObj evil = new DirObj("App_StorageOptimizerPro/../evil.txt", "../evil.txt", null, good.fileid, good.size);
		final LiveConnectSession[] session = new LiveConnectSession[1];
		// Signs in directly to get the session the download task needs; the callback runs once the
		// main looper is idled below.
		MyConstants.sky_auth.login(screen, null, new LiveAuthListener() {
			public void onAuthComplete(LiveStatus status, LiveConnectSession s, Object userState) {
				session[0] = s;
			}

			public void onAuthError(LiveAuthException exception, Object userState) {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		SkyDriveDownload task = new SkyDriveDownload(screen, new LiveConnectClient(session[0]),
				FileReportSDriveDownload.mRootDirId, new DirObj[] { evil, good });
		// The task is given its screen and target folder before execute.
		task.AsyncTaskActivity(screen, target.getPath());
		task.execute();
		waitForToast("Download finished");
		assertTrue(ShadowToast.showedToast("Skipped invalid file name: App_StorageOptimizerPro/../evil.txt"));
		// From the downloads folder, ../evil.txt would land in tmp's root. Its absence there, next
		// to the skip toast, shows the name was refused while good.txt was still downloaded.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertEquals("good bytes", text(new File(target, "good.txt")));
	}

	@Test
	public void imageThumbnailsLeaveNoImageFileOpen() throws Exception {
		File folder = tmp.newFolder("photos");
		file(folder, "photo.jpg", "not really a jpeg");
		// Each screen loads a thumbnail for its one listed image. openFiles must then report
		// nothing left open, first under the folder for the explorer, then under storage for the
		// IMAGES report.
		check(start(FileExplorerMultiSDrive.class, "ObjName", folder.getPath()), 1);
		assertEquals(0, openFiles(folder));
		File storage = Environment.getExternalStorageDirectory();
		file(new File(storage, "DCIM"), "photo.jpg", "not really a jpeg");
		check(start(FileReportByFilterSDrive.class, "FileType", "IMAGES"), 1);
		assertEquals(0, openFiles(storage));
	}

	@Test
	public void anUploadCancelledBeforeItRunsReportsNothingUploaded() throws Exception {
		File folder = threeFiles(tmp.newFolder("photos"));
		FileExplorerMultiSDrive screen = start(FileExplorerMultiSDrive.class, "ObjName", folder.getPath());
		// A task built by hand with a null client, cancelled before it runs, must sum up as 0 of 1
		// uploaded and leave a.txt out of the cloud.
		SkyDriveUpload task = new SkyDriveUpload(screen, null, "/", new File[] { new File(folder, "a.txt") }, false);
		task.AsyncTaskActivity(screen);
		assertEquals("Uploaded 0 of 1. Uploaded file list:", cancelBeforeItRuns(task));
		assertFalse(new File(cloud, "a.txt").exists());
	}

	@Test
	public void aSignInThatCantReachTheAccountLeavesNoUpload() throws Exception {
		// A plain file named skydrive takes the place of the account folder, so sign-in fails. The
		// screen toasts Not signed in. and keeps both upload buttons INVISIBLE.
		file(account.getParentFile(), "skydrive", "a file where the account folder should be");
		FileExplorerMultiSDrive screen = start(FileExplorerMultiSDrive.class, "ObjName", tmp.getRoot().getPath());
		assertEquals("Not signed in.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.upload).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.uploadzip).getVisibility());
	}

	@Test
	public void anEmptyZipNameCancelsTheUpload() throws Exception {
		File folder = tmp.newFolder("photos");
		file(folder, "a.txt", "first file");
		FileExplorerMultiSDrive screen = start(FileExplorerMultiSDrive.class, "ObjName", folder.getPath());
		check(screen, 1, "a.txt");
		// Answers the zip name prompt with an empty name. The upload stops, the screen finishes,
		// and the folder still holds only a.txt, so no zip was written there.
		click(screen, R.id.uploadzip, "");
		assertEquals("Zip file name is not provided. Upload cancelled!!", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(1, folder.list().length);
	}
}
