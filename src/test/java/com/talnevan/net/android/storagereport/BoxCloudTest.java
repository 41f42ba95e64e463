/*
 * Drives the Box upload and download screens end to end under Robolectric. Every screen first
 * starts BoxAuthentication. start answers that request either with a given result code or with
 * whatever a BoxAuthentication activity built from the request returns. The tests then use
 * CloudScreens helpers to check rows, press buttons, confirm dialogs and wait for toasts. A file
 * counts as uploaded when it appears under the app's files directory at
 * box/App_StorageOptimizerPro, which the tests use as the account's folder. signInAgain switches
 * accounts by returning another folder's path as AUTH_TOKEN.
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
import static com.talnevan.net.android.storagereport.CloudScreens.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.box.androidlib.activities.BoxAuthentication;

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
public class BoxCloudTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The App_StorageOptimizerPro folder of the stand-in's Box account. */
	private File cloud;

	@Before
	public void setUp() {
		// These root ids are static, so without this reset a value from one test would carry into
		// the next. All three transfer classes are set to -1 before each test.
		BoxUpload.mRootDirId = -1;
		BoxDownload.mRootDirId = -1;
		FileReportBoxDownload.mRootDirId = -1;
		// Uploads are checked here, and downloads are seeded here.
		cloud = new File(RuntimeEnvironment.getApplication().getFilesDir(), "box/App_StorageOptimizerPro");
	}

	/** Starts the screen, answers its Box sign-in request with resultCode, or with what BoxAuthentication answers. */
	private <T extends Activity> T start(Class<T> screen, Intent intent, Integer resultCode) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// The first activity each screen starts must be the Box sign-in, carrying the API_KEY
		// extra checked below.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(BoxAuthentication.class.getName(), request.getComponent().getClassName());
		assertEquals("YOUR_BOX_API_KEY", request.getStringExtra("API_KEY"));
		// A given code tests a refused or forced sign-in. Null runs the real sign-in activity and
		// hands its own result code and data back to the screen.
		if (resultCode != null) {
			shadowOf(activity).receiveResult(request, resultCode, null);
		} else {
			Activity auth = Robolectric.buildActivity(BoxAuthentication.class, request).setup().get();
			shadowOf(activity).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		}
		return activity;
	}

	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/** Logs out and in again with the screen's button, and answers the sign-in with the Box account folder account. */
	private static void signInAgain(Activity screen, File account) {
		// The first press logs out and the second starts a new sign-in, whose request is read
		// next.
		screen.findViewById(R.id.login).performClick();
		screen.findViewById(R.id.login).performClick();
		Intent request = shadowOf(screen).getNextStartedActivity();
		// Answers with result code 1 and the account folder's path as AUTH_TOKEN. Passing
		// cloud.getParentFile() signs back into the default account.
		shadowOf(screen).receiveResult(request, 1, new Intent().putExtra("AUTH_TOKEN", account.getPath()));
	}

	@Test
	public void explorerUploadsTheCheckedFilesAndThenTheSameFilesAsOneZip() throws Exception {
		File folder = threeFiles(tmp.newFolder("photos"));
		FileExplorerMultiBox screen = start(FileExplorerMultiBox.class,
				intent(FileExplorerMultiBox.class).putExtra("ObjName", folder.getPath()), null);
		// The same checked pair is uploaded twice, first as separate files and then as both.zip.
		uploadCheckedThenZipped(screen, folder, cloud, "Upload finished");
	}

	@Test
	public void storageReportUploadsTheCheckedFile() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// Two files in different folders are listed together as two rows, and only big.bin is
		// checked, so small.txt must stay out of the cloud.
		file(new File(storage, "Music"), "big.bin", "the bigger of the two files");
		file(storage, "small.txt", "small");
		FileReportMultiBox screen = start(FileReportMultiBox.class, intent(FileReportMultiBox.class), null);
		assertEquals("the bigger of the two files", uploadChecked(screen, 2, "big.bin", cloud, "Upload finished"));
		assertFalse(new File(cloud, "small.txt").exists());
	}

	@Test
	public void imageReportListsOnlyImagesAndUploadsTheCheckedOne() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// With FileType IMAGES only photo.jpg is listed: the count of one shows that notes.txt is
		// filtered out.
		file(new File(storage, "DCIM"), "photo.jpg", "not really a jpeg");
		file(storage, "notes.txt", "text");
		FileReportByFilterBox screen = start(FileReportByFilterBox.class,
				intent(FileReportByFilterBox.class).putExtra("FileType", "IMAGES"), null);
		assertEquals("not really a jpeg", uploadChecked(screen, 1, "photo.jpg", cloud, "Upload finished"));
	}

	@Test
	public void downloadsTheCheckedCloudFilesIntoTheFolder() throws Exception {
		file(cloud, "report.pdf", "pdf bytes");
		file(cloud, "other.txt", "left in the cloud");
		File target = tmp.newFolder("downloads");
		FileReportBoxDownload screen = start(FileReportBoxDownload.class,
				intent(FileReportBoxDownload.class).putExtra("ObjName", target.getPath()), null);
		// Only report.pdf is checked, so other.txt must stay in the cloud.
		check(screen, 2, "report.pdf");
		click(screen, R.id.download, null);
		waitForToast("Download finished");
		assertEquals("pdf bytes", text(new File(target, "report.pdf")));
		assertFalse(new File(target, "other.txt").exists());
	}

	@Test
	public void signingInAgainListsTheFilesOnceAndAnotherAccountGetsItsOwnFolder() throws Exception {
		file(cloud, "report.pdf", "pdf bytes");
		File other = tmp.newFolder("other");
		FileReportBoxDownload screen = start(FileReportBoxDownload.class,
				intent(FileReportBoxDownload.class).putExtra("ObjName", tmp.newFolder("downloads").getPath()), null);
		// No names are given, so this only waits for the single cloud row.
		ListView list = check(screen, 1);
		signInAgain(screen, cloud.getParentFile());
		// The list reloads behind MyDialog after a sign-in, so the count is read only once the
		// dialog closes.
		waitUntil(() -> !screen.MyDialog.isShowing());
		// Still one row after signing into the same account, so a reload replaces the rows rather
		// than appending.
		assertEquals(1, list.getCount());
		signInAgain(screen, other);
		waitUntil(() -> !screen.MyDialog.isShowing());
		assertEquals(0, list.getCount());
		// Signing into an empty account leaves an empty list and creates the app folder inside
		// that account.
		assertTrue(new File(other, "App_StorageOptimizerPro").isDirectory());
	}

	@Test
	public void afterSigningIntoAnotherAccountTheUploadGoesThere() throws Exception {
		File folder = threeFiles(tmp.newFolder("photos"));
		File other = tmp.newFolder("other");
		FileExplorerMultiBox screen = start(FileExplorerMultiBox.class,
				intent(FileExplorerMultiBox.class).putExtra("ObjName", folder.getPath()), null);
		assertEquals("first file", uploadChecked(screen, 3, "a.txt", cloud, "Upload finished"));
		signInAgain(screen, other);
		// Clears the earlier "Upload finished" toast, so the wait below stops only on the second
		// upload's toast.
		ShadowToast.reset();
		assertEquals("second file", uploadChecked(screen, 3, "b.txt", new File(other, "App_StorageOptimizerPro"), "Upload finished"));
	}

	@Test
	public void imageThumbnailsLeaveNoImageFileOpen() throws Exception {
		File folder = tmp.newFolder("photos");
		file(folder, "photo.jpg", "not really a jpeg");
		// Listing the folder builds a thumbnail for photo.jpg. openFiles then counts this
		// process's descriptors under the folder, which must be zero.
		check(start(FileExplorerMultiBox.class, intent(FileExplorerMultiBox.class).putExtra("ObjName", folder.getPath()), null), 1);
		assertEquals(0, openFiles(folder));
		File storage = Environment.getExternalStorageDirectory();
		file(new File(storage, "DCIM"), "photo.jpg", "not really a jpeg");
		// Built directly, leaving its sign-in request unanswered; only the listing and its
		// thumbnail matter here.
		check(Robolectric.buildActivity(FileReportByFilterBox.class,
				intent(FileReportByFilterBox.class).putExtra("FileType", "IMAGES")).setup().get(), 1);
		assertEquals(0, openFiles(storage));
	}

	@Test
	public void anUploadCancelledBeforeItRunsReportsNothingUploaded() throws Exception {
		File folder = threeFiles(tmp.newFolder("photos"));
		FileExplorerMultiBox screen = start(FileExplorerMultiBox.class,
				intent(FileExplorerMultiBox.class).putExtra("ObjName", folder.getPath()), null);
		// Uses one file so that the report title gives an exact 0 of 1 count after the cancel.
		BoxUpload task = new BoxUpload(screen, cloud.getParent(), "/", new File[] { new File(folder, "a.txt") }, false);
		task.AsyncTaskActivity(screen);
		// The task never runs, so the report says nothing was uploaded, and a.txt must not reach
		// the cloud.
		assertEquals("Uploaded 0 of 1. Uploaded file list:", cancelBeforeItRuns(task));
		assertFalse(new File(cloud, "a.txt").exists());
	}

	@Test
	public void aRefusedSignInLeavesNoUpload() throws Exception {
		File folder = tmp.newFolder("photos");
		// Answers the sign-in with code 2. The screen must show the refusal toast and hide both
		// upload buttons.
		FileExplorerMultiBox screen = start(FileExplorerMultiBox.class,
				intent(FileExplorerMultiBox.class).putExtra("ObjName", folder.getPath()), 2);
		assertEquals("Unable to log into Box", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.upload).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.uploadzip).getVisibility());
	}

	@Test
	public void anEmptyZipNameCancelsTheUpload() throws Exception {
		File folder = tmp.newFolder("photos");
		file(folder, "a.txt", "first file");
		FileExplorerMultiBox screen = start(FileExplorerMultiBox.class,
				intent(FileExplorerMultiBox.class).putExtra("ObjName", folder.getPath()), null);
		check(screen, 1, "a.txt");
		// An empty zip name must stop the upload and finish the screen. The folder still holding
		// only a.txt shows no zip was written beside it.
		click(screen, R.id.uploadzip, "");
		assertEquals("Zip file name is not provided. Upload cancelled!!", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(1, folder.list().length);
	}
}
