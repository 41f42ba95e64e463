package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The FTP client screens against a real FTP server (Apache FtpServer) on 127.0.0.1:21, the port
 * FTPClient.connect(host) uses; the host is set through FTPConfig as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpClientTest {

	/**
	 * Gives each test fresh folders for the server's home, its users file and download targets,
	 * all removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stays null in tests that never call startServer, which is why stopServer checks it.
	 */
	private FtpServer server;
	private File remote; // the remote folder "/shared" of the server's user
	private CountDownLatch listing; // when set, the server answers LIST once it is counted down

	/**
	 * Stops the server after each test so the next test's startServer can bind port 21 again.
	 */
	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * The user's home is the temporary "home" folder, and its child "shared" is what the remote
	 * folder "/shared" typed by configure resolves to. Users are saved to a temporary properties
	 * file, so no account data is written outside the temporary folder.
	 */
	private void startServer() throws Exception {
		File home = tmp.newFolder("home");
		remote = new File(home, "shared");
		remote.mkdir();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		serverFactory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile(tmp.newFile("users.properties"));
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("alice");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// Without WritePermission the server refuses writes, so uploads would fail and the test
		// connection could not recreate the remote folder.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		userManager.save(user);
		serverFactory.setUserManager(userManager);
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		// Runs before every command. Only LIST waits, and only while listing is set; the wait is
		// capped at 15 seconds, after which DEFAULT lets the server handle the command as usual.
		ftplets.put("hold", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws IOException {
				try {
					if (listing != null && request.getCommand().equals("LIST"))
						listing.await(15, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return FtpletResult.DEFAULT;
			}
		});
		serverFactory.setFtplets(ftplets);
		server = serverFactory.createServer();
		server.start();
	}

	/**
	 * Resolves the path under Robolectric's external storage and creates its parent folders. With
	 * text it writes the text as UTF-8; with null it creates no file. For "Download/" the parent
	 * is the storage root, so the caller must create Download itself.
	 */
	private static File external(String path, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		if (text != null)
			Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Each pass runs every task queued on the paused main looper before testing the condition, so
	 * results posted by worker threads become visible. The 20 ms sleep gives those threads time to
	 * work, and the test fails once 15 seconds have passed.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits for the threads that run the screen's code to end. */
	private static void joinWorkers(Class<?> screen) throws InterruptedException {
		// Any thread other than this one with a stack frame whose class name starts with the
		// screen's name is joined for up to 15 seconds. This prefix also matches the screen's
		// inner classes. The break makes sure each thread is joined at most once.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith(screen.getName())) {
					thread.getKey().join(15000);
					break;
				}
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static SharedPreferences ftpConfig() {
		// Mode 0 is MODE_PRIVATE. This is the file where FTPConfig keeps the settings and where
		// the screens keep FTPUPLOADLIST and FTPDOWNLOADLIST.
		return RuntimeEnvironment.getApplication().getSharedPreferences("FTPCONFIG", 0);
	}

	/** Saves host, account, remote folder and download folder in FTPConfig; returns the screen. */
	private FTPConfig configure(String password, File downloadDir) {
		// setup() runs create, start and resume, so the views exist before typing.
		FTPConfig config = Robolectric.buildActivity(FTPConfig.class).setup().get();
		type(config, R.id.ftphost, "127.0.0.1");
		type(config, R.id.ftpuser, "alice");
		type(config, R.id.ftppassword, password);
		type(config, R.id.remoteworkdir, "/shared");
		type(config, R.id.downloaddir, downloadDir.getAbsolutePath());
		// Saving writes the fields to preferences; screens built later read the host and account
		// from there.
		config.findViewById(R.id.ftpsave).performClick();
		return config;
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row each call, so rows are read from
		// the adapter whatever the ListView has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int textId) {
		return ((TextView) row(list, position).findViewById(textId)).getText().toString();
	}

	/** Clicks the rows whose text (view textId) ends with one of the names. */
	private static void clickRows(ListView list, int textId, String... names) {
		// Matching by suffix lets a name match rows that show full paths, for example "/Download"
		// against the storage's Download folder. Each matching row is clicked once for each name
		// that matches it.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			for (String name : names)
				if (rowText(list, i, textId).endsWith(name))
					list.performItemClick(row(list, i), i, i);
	}

	private static boolean allRowsShow(ListView list, int drawableId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Index 2 of getCompoundDrawables is the right-hand drawable, the status icon. An
			// empty list makes this return true, so callers also check the row count.
			Drawable icon = ((TextView) row(list, i).findViewById(R.id.ftpobjname)).getCompoundDrawables()[2];
			if (shadowOf(icon).getCreatedFromResId() != drawableId)
				return false;
		}
		return true;
	}

	/** Picks the local files in SelectFileListForFTP as FTPUploadManager's first row opens it. */
	private static FTPUploadManager pickForUpload(String... names) throws Exception {
		// Row 0 of the manager's menu clears FTPUPLOADLIST and starts SelectFileListForFTP.
		// Robolectric only records that start, so the picker is built here from the intent. Its
		// result code is RESULT_OK when at least one name was picked and RESULT_CANCELED for none.
		FTPUploadManager manager = Robolectric.buildActivity(FTPUploadManager.class).setup().get();
		ListView menu = manager.getListView();
		menu.performItemClick(row(menu, 0), 0, 0);
		assertNull(ftpConfig().getString("FTPUPLOADLIST", null));
		Intent intent = shadowOf(manager).getNextStartedActivity();
		assertEquals(SelectFileListForFTP.class.getName(), intent.getComponent().getClassName());
		SelectFileListForFTP select = Robolectric.buildActivity(SelectFileListForFTP.class, intent).setup().get();
		ListView list = select.getListView();
		// The picker lists storage in the background. The count may exceed the number of names
		// because storage can hold other entries.
		waitFor(() -> list.getAdapter().getCount() >= names.length);
		clickRows(list, R.id.dirname, names);
		select.findViewById(R.id.close).performClick();
		assertEquals(names.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				shadowOf(select).getResultCode());
		assertTrue(select.isFinishing());
		return manager;
	}

	private static void upload(FTPUploadManager manager) {
		ListView menu = manager.getListView();
		// Row 1 of the manager's menu starts sending the picked list.
		menu.performItemClick(row(menu, 1), 1, 1);
	}

	@Test
	public void configSavesTheSettingsWithThePickedFolderAndTestsTheConnection() throws Exception {
		File downloads = external("Download/", null);
		downloads.mkdirs();
		// Configured with the temporary root first, so the download field must be replaced by the
		// picked folder.
		FTPConfig config = configure("secret", tmp.getRoot());
		config.findViewById(R.id.downloadfolder_btn).performClick();
		Intent pick = shadowOf(config).getNextStartedActivityForResult().intent;
		SelectFolderForDownload folders = Robolectric.buildActivity(SelectFolderForDownload.class, pick).setup().get();
		ListView list = folders.getListView();
		waitFor(() -> list.getAdapter().getCount() >= 2);
		clickRows(list, R.id.dirname, "/Download");
		assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
		shadowOf(config).receiveResult(pick, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
		assertEquals(downloads.getAbsolutePath(),
				((EditText) config.findViewById(R.id.downloaddir)).getText().toString());

		config.findViewById(R.id.ftpsave).performClick();
		assertEquals("FTP Configuration Information Saved to Disk!", ShadowToast.getTextOfLatestToast());
		SharedPreferences settings = ftpConfig();
		assertEquals("127.0.0.1", settings.getString("FTPHOST", null));
		assertEquals("alice", settings.getString("FTPUSER", null));
		assertEquals("secret", settings.getString("FTPPASS", null));
		assertEquals("/shared", settings.getString("FTPREMWORKDIR", null));
		assertEquals(downloads.getAbsolutePath(), settings.getString("FTPDOWNLOADDIR", null));

		startServer();
		// The remote folder is deleted before the test connection, so the isDirectory check
		// afterwards shows the connection created it.
		remote.delete();
		config.findViewById(R.id.ftptestconn).performClick();
		waitFor(() -> ShadowToast.showedToast("Test connection is successful."));
		assertTrue(remote.isDirectory());
	}

	@Test
	public void remoteHostFileListShowsFoldersThenFiles() throws Exception {
		startServer();
		configure("secret", tmp.getRoot());
		// 2048 bytes are shown as "2.0 KB" (2048 / 1024 = 2.0). The folder "photos" is listed
		// before the file.
		Files.write(new File(remote, "a.txt").toPath(), new byte[2048]);
		new File(remote, "photos").mkdir();
		RemoteHostFileList screen = Robolectric.buildActivity(RemoteHostFileList.class).setup().get();
		ListView list = screen.getListView();
		waitFor(() -> list.getAdapter().getCount() == 2 && ShadowToast.showedToast("FTP connection made successfully."));
		assertEquals("photos", rowText(list, 0, R.id.dirname));
		assertEquals("a.txt", rowText(list, 1, R.id.dirname));
		assertEquals("2.0 KB", rowText(list, 1, R.id.dirsize));

		// A remote folder saved as a relative path lists the same folder.
		ftpConfig().edit().putString("FTPREMWORKDIR", "shared").commit();
		ListView relative = Robolectric.buildActivity(RemoteHostFileList.class).setup().get().getListView();
		waitFor(() -> relative.getAdapter().getCount() == 2);
		assertEquals("a.txt", rowText(relative, 1, R.id.dirname));
	}

	@Test
	public void remoteFilesListOneByOneWhileTheUserDragsTheList() throws Exception {
		startServer();
		configure("secret", tmp.getRoot());
		ftpConfig().edit().putString("FTPREMWORKDIR", "shared").commit();
		for (String name : new String[] { "one.txt", "two.txt", "three.txt" })
			Files.write(new File(remote, name).toPath(), name.getBytes("UTF-8"));
		// The latch holds the listing's LIST until after the screen is built; countDown then
		// releases it.
		listing = new CountDownLatch(1);
		ListView list = Robolectric.buildActivity(SelectFileListForDownload.class).setup().get().getListView();
		listing.countDown();
		// Each message from the listing is handled on its own, with a drag on the list after it.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 15000;
		// Runs one main-looper task at a time and sends a drag after each, so every new row
		// reaches the adapter while the list is being moved. The loop ends once three rows are
		// shown.
		while (list.getAdapter().getCount() < 3) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			if (looper.isIdle()) {
				Thread.sleep(20);
				continue;
			}
			looper.runOneTask();
			// The arguments are down time 0, event time 0, ACTION_MOVE at x 10, y 10, with meta
			// state 0.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
		}
	}

	@Test
	public void pickedRemoteFilesDownloadIntoTheDownloadFolder() throws Exception {
		startServer();
		File downloads = tmp.newFolder("downloads");
		configure("secret", downloads);
		// 70000 seeded random bytes give a binary file that is compared byte for byte after
		// download.
		byte[] bytes = new byte[70000];
		new java.util.Random(6).nextBytes(bytes);
		Files.write(new File(remote, "one.bin").toPath(), bytes);
		Files.write(new File(remote, "two.txt").toPath(), "two".getBytes("UTF-8"));
		Files.write(new File(remote, "three.txt").toPath(), "three".getBytes("UTF-8"));
		// This stale entry must be cleared when the picker opens, as the assertNull below checks.
		ftpConfig().edit().putString("FTPDOWNLOADLIST", "stale.txt\n").commit();

		FTPDownloadManager manager = Robolectric.buildActivity(FTPDownloadManager.class).setup().get();
		ListView menu = manager.getListView();
		menu.performItemClick(row(menu, 0), 0, 0);
		assertNull(ftpConfig().getString("FTPDOWNLOADLIST", null));
		Intent intent = shadowOf(manager).getNextStartedActivity();
		SelectFileListForDownload select = Robolectric.buildActivity(SelectFileListForDownload.class, intent).setup().get();
		ListView list = select.getListView();
		waitFor(() -> list.getAdapter().getCount() == 3);
		clickRows(list, R.id.dirname, "one.bin", "two.txt");
		select.findViewById(R.id.close).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

		// An upload list is set before the download so the test can show that closing the download
		// leaves it alone.
		ftpConfig().edit().putString("FTPUPLOADLIST", "/picked.txt\n").commit();
		menu.performItemClick(row(menu, 1), 1, 1);
		intent = shadowOf(manager).getNextStartedActivity();
		ActivityController<FTPDownload> screen = Robolectric.buildActivity(FTPDownload.class, intent).setup();
		ListView rows = screen.get().getListView();
		// Two rows with the OK icon mean that one.bin and two.txt both finished; three.txt was
		// never picked.
		waitFor(() -> rows.getAdapter().getCount() == 2 && allRowsShow(rows, R.drawable.ok_32x32));
		assertArrayEquals(bytes, Files.readAllBytes(new File(downloads, "one.bin").toPath()));
		assertEquals("two", new String(Files.readAllBytes(new File(downloads, "two.txt").toPath()), "UTF-8"));
		assertFalse(new File(downloads, "three.txt").exists());
		// Closing the download clears its own list; files picked for upload stay picked.
		screen.pause().stop().destroy();
		assertNull(ftpConfig().getString("FTPDOWNLOADLIST", null));
		assertEquals("/picked.txt\n", ftpConfig().getString("FTPUPLOADLIST", null));
	}

	@Test
	public void aFailedDownloadIsMarkedFailed() throws Exception {
		startServer();
		File downloads = tmp.newFolder("downloads");
		configure("secret", downloads);
		Files.write(new File(remote, "there.txt").toPath(), "there".getBytes("UTF-8"));
		// "gone.txt" does not exist on the server, so its row must turn to the fail icon and no
		// local file may appear.
		ftpConfig().edit().putString("FTPDOWNLOADLIST", "gone.txt\n").commit();
		ListView rows = Robolectric.buildActivity(FTPDownload.class).setup().get().getListView();
		waitFor(() -> allRowsShow(rows, R.drawable.fail32x32));
		assertFalse(new File(downloads, "gone.txt").exists());

		// A download folder that is not there fails the file and says so.
		configure("secret", new File(downloads, "missing"));
		ftpConfig().edit().putString("FTPDOWNLOADLIST", "there.txt\n").commit();
		ListView missing = Robolectric.buildActivity(FTPDownload.class).setup().get().getListView();
		// Only the prefix is checked, because the error text after it comes from the failed write.
		waitFor(() -> allRowsShow(missing, R.drawable.fail32x32)
				&& ShadowToast.getTextOfLatestToast().startsWith("Download failed. Error: "));
	}

	@Test
	public void pickedLocalFilesUploadToTheRemoteFolder() throws Exception {
		startServer();
		configure("secret", tmp.getRoot());
		byte[] bytes = new byte[50000];
		new java.util.Random(7).nextBytes(bytes);
		// One file sits in a subfolder and one at the storage root; other.txt is left unpicked.
		Files.write(external("DCIM/up1.jpg", null).toPath(), bytes);
		external("notes.txt", "my notes");
		external("other.txt", "stays here");
		ftpConfig().edit().putString("FTPUPLOADLIST", "/stale\n").commit();

		FTPUploadManager manager = pickForUpload("up1.jpg", "notes.txt");
		upload(manager);
		ListView rows = manager.getListView();
		waitFor(() -> rows.getAdapter().getCount() == 2 && allRowsShow(rows, R.drawable.ok_32x32));
		assertArrayEquals(bytes, Files.readAllBytes(new File(remote, "up1.jpg").toPath()));
		assertEquals("my notes", new String(Files.readAllBytes(new File(remote, "notes.txt").toPath()), "UTF-8"));
		assertFalse(new File(remote, "other.txt").exists());
		manager.findViewById(R.id.ftpuploadclose).performClick();
		assertTrue(manager.isFinishing());
	}

	@Test
	public void aHostThatRefusesIsReported() throws Exception {
		// No server is started here, so the connection to port 21 is refused, both from the test
		// button and from the upload.
		FTPConfig config = configure("secret", tmp.getRoot());
		config.findViewById(R.id.ftptestconn).performClick();
		waitFor(() -> ShadowToast.showedToast("Could not connect to server. Error: Connection refused"));

		external("notes.txt", "my notes");
		FTPUploadManager manager = pickForUpload("notes.txt");
		upload(manager);
		waitFor(() -> ShadowToast.showedToast("Could not connect to server."));
		// The rows stay pending because no transfer was attempted.
		assertTrue(allRowsShow(manager.getListView(), R.drawable.pending32x32));
	}

	@Test
	public void aWrongPasswordIsReportedAndNothingIsSent() throws Exception {
		startServer();
		FTPConfig config = configure("wrong", tmp.getRoot());
		config.findViewById(R.id.ftptestconn).performClick();
		waitFor(() -> ShadowToast.showedToast("User name or password information is incorrect."));

		// Clears the recorded toasts, so the next matching toast must come from the upload.
		ShadowToast.reset();
		external("notes.txt", "my notes");
		FTPUploadManager manager = pickForUpload("notes.txt");
		upload(manager);
		waitFor(() -> ShadowToast.showedToast("User name or password information is incorrect."));
		assertTrue(allRowsShow(manager.getListView(), R.drawable.pending32x32));
		assertFalse(new File(remote, "notes.txt").exists());

		// The download stops at the refused login too.
		ShadowToast.reset();
		Files.write(new File(remote, "fetch.txt").toPath(), "fetch".getBytes("UTF-8"));
		ftpConfig().edit().putString("FTPDOWNLOADLIST", "fetch.txt\n").commit();
		ListView rows = Robolectric.buildActivity(FTPDownload.class).setup().get().getListView();
		waitFor(() -> ShadowToast.showedToast("User name or password information is incorrect."));
		// Waits for FTPDownload's threads to end and then runs anything they posted, so the row
		// icons and toast count are final. One toast means the refused login was reported only
		// once.
		joinWorkers(FTPDownload.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(allRowsShow(rows, R.drawable.pending32x32));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void nothingSelectedLeavesTheListsEmpty() throws Exception {
		configure("secret", tmp.getRoot());
		external("notes.txt", "my notes");
		// With no names, the picker returns RESULT_CANCELED and no upload list is saved.
		FTPUploadManager manager = pickForUpload();
		assertNull(ftpConfig().getString("FTPUPLOADLIST", null));
		upload(manager);
		assertEquals("File Upload List is Empty!", ShadowToast.getTextOfLatestToast());
		// The menu keeps its three rows and gains no file rows.
		assertEquals(3, manager.getListView().getAdapter().getCount());

		FTPDownload download = Robolectric.buildActivity(FTPDownload.class).setup().get();
		// With no download list, the screen shows the toast and finishes at once.
		assertEquals("File Download List is Empty!", ShadowToast.getTextOfLatestToast());
		assertTrue(download.isFinishing());
	}
}
