/*
 * Tests the app's own FTP server from end to end: the Ftpserver screen, its settings in
 * MyPreferenceActivity2 and FtpServerService, reached by a commons-net FTPClient over loopback.
 * Starting is refused until a connected Wi-Fi network is set through the ConnectivityManager
 * shadow. Settings are entered through the preference dialogs, and the screen is cycled so it
 * reads them again. Robolectric only records the service start, so the test builds the service
 * from that intent, waits for the status and notification, logs in, lists and fetches a file. It
 * then stops the service and checks that the port is closed and the notification is gone.
 */
package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's own FTP server (Ftpserver, FtpServerService, MyPreferenceActivity2) with a commons-net
 * client on loopback, on the port chosen in its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {

	private static String text(Ftpserver screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Clicks the preference and types the value into its dialog, as a user does. */
	private static void setPreference(MyPreferenceActivity2 prefs, String key, String value) {
		EditTextPreference preference = (EditTextPreference) prefs.findPreference(key);
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(null, i, i);
		preference.getEditText().setText(value);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serverTurnsOnServesItsAccountAndTurnsOff() throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed again so the
		// app's server can bind that number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The server serves external storage, so this file should appear in its listing.
		File home = Environment.getExternalStorageDirectory();
		home.mkdirs();
		Files.write(new File(home, "hello.txt").toPath(), "hello from the phone".getBytes("UTF-8"));
		Application app = RuntimeEnvironment.getApplication();

		ActivityController<Ftpserver> controller = Robolectric.buildActivity(Ftpserver.class).setup();
		Ftpserver screen = controller.get();
		assertEquals("FTP status: OFF", text(screen, R.id.status));
		screen.findViewById(R.id.start).performClick();
		// No Wi-Fi network is reported yet, so the start is refused and no service start is
		// recorded.
		assertEquals("Wi-Fi must be enabled!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(screen).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		MyPreferenceActivity2 prefs = Robolectric.buildActivity(MyPreferenceActivity2.class, settings).setup().get();
		setPreference(prefs, "port", String.valueOf(port));
		setPreference(prefs, "user", "bob");
		setPreference(prefs, "password", "pw42");
		// Bringing the screen back to the foreground makes it show the saved port and user.
		controller.pause().stop().restart().resume();
		assertEquals("Port: " + port, text(screen, R.id.port));
		assertEquals("User: bob", text(screen, R.id.account));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		screen.findViewById(R.id.start).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(FtpServerService.class.getName(), start.getComponent().getClassName());
		// startCommand is given flags 0 and start id 1.
		ServiceController<FtpServerService> service = Robolectric.buildService(FtpServerService.class, start)
				.create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		long end = System.currentTimeMillis() + 15000;
		// The server starts on its own thread, so the loop idles the main looper until the status
		// reads ON and a notification is posted, or 15 seconds pass.
		while (!text(screen, R.id.status).equals("FTP status: ON") || shadowOf(notifications).size() == 0) {
			if (System.currentTimeMillis() > end)
				fail("the server did not start");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(text(screen, R.id.url).matches("URL: ftp://[0-9.]+:" + port));
		Notification notification = shadowOf(notifications).getNotification(1);
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
				.matches("FTP Server started at ftp://[0-9.]+:" + port));
		assertEquals(Ftpserver.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		FTPClient client = new FTPClient();
		client.connect("127.0.0.1", port);
		// A wrong password is refused before the correct one is accepted on the same connection.
		assertFalse(client.login("bob", "test"));
		assertTrue(client.login("bob", "pw42"));
		// In passive mode the client opens the data connections for the listing and the file
		// fetch.
		client.enterLocalPassiveMode();
		assertTrue(Arrays.asList(client.listNames()).contains("hello.txt"));
		// The server's accounts file is kept in the app's own folder, not in the storage it serves.
		assertFalse(Arrays.asList(client.listNames()).contains("storagereportftp.properties"));
		ByteArrayOutputStream fetched = new ByteArrayOutputStream();
		assertTrue(client.retrieveFile("hello.txt", fetched));
		assertEquals("hello from the phone", fetched.toString("UTF-8"));
		client.logout();
		client.disconnect();

		screen.findViewById(R.id.stop).performClick();
		assertEquals("FTP status: OFF", text(screen, R.id.status));
		assertEquals(FtpServerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Destroying the service is what shuts the server; the stop click only records a
		// stopService. The connect attempt must then be refused and the notification must be gone.
		service.destroy();
		try (Socket socket = new Socket("127.0.0.1", port)) {
			fail("the port is still open");
		} catch (ConnectException expected) {
		}
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
