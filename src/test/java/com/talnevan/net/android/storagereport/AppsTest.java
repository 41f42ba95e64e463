/*
 * Robolectric tests of the package, backup, default-app and traffic screens. Each test installs
 * fake packages whose APKs are real files in a temporary folder and starts a screen. It then polls
 * with waitFor, which idles the main looper, until the screen's background work shows. Next it
 * drives rows, buttons, menus and confirmation dialogs and checks lists, files, toasts and started
 * intents. Per-app traffic comes from a shadow keyed by uid, and setUp clears it and resets the
 * device totals before each test.
 */
package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The custom shadow stands in for TrafficStats in every test of the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppsTest.ShadowUidTrafficStats.class)
public class AppsTest {

	/** ShadowTrafficStats with per-app figures, which Robolectric's own always reports unsupported. */
	@Implements(TrafficStats.class)
	public static class ShadowUidTrafficStats extends ShadowTrafficStats {
		/**
		 * Maps a uid to {received, transmitted} bytes; any uid missing from the map reports
		 * UNSUPPORTED.
		 */
		static final Map<Integer, long[]> uidBytes = new HashMap<Integer, long[]>();

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return uidBytes.containsKey(uid) ? uidBytes.get(uid)[0] : TrafficStats.UNSUPPORTED;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return uidBytes.containsKey(uid) ? uidBytes.get(uid)[1] : TrafficStats.UNSUPPORTED;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File backupDir;

	@Before
	public void setUp() {
		// Resets the static traffic figures an earlier test may have set.
		ShadowTrafficStats.restoreDefaults();
		ShadowUidTrafficStats.uidBytes.clear();
		// Where the screens are expected to put backups: a folder per package and version,
		// followed by the APK's own folder path.
		backupDir = new File(Environment.getExternalStorageDirectory(), "storageoptimizer/appbackup");
	}

	private static PackageManager pm() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	/** Installs a package whose APK is a real file under the temporary folder. */
	private File install(String pkg, String version, int uid, String... permissions) throws Exception {
		// Each package gets its own folder, e.g. com.example.alpha-1/base.apk, and this absolute
		// path later appears inside the backup path.
		File apk = new File(tmp.newFolder(pkg + "-1"), "base.apk");
		// The content only has to differ per package, since the backup test compares the copies
		// byte for byte.
		Files.write(apk.toPath(), ("apk of " + pkg).getBytes("UTF-8"));
		ApplicationInfo appInfo = new ApplicationInfo();
		appInfo.packageName = pkg;
		// The label is the last name segment, e.g. alpha for com.example.alpha, and this is the
		// text the default-apps list and netstats_app rows are expected to show.
		appInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		appInfo.sourceDir = apk.getAbsolutePath();
		appInfo.publicSourceDir = apk.getAbsolutePath();
		// The uid links the package to its ShadowUidTrafficStats figures.
		appInfo.uid = uid;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.applicationInfo = appInfo;
		info.requestedPermissions = permissions;
		shadowOf(pm()).installPackage(info);
		return apk;
	}

	/**
	 * Polls for up to 10 seconds, running pending main-thread tasks before each check so AsyncTask
	 * results get delivered; the final assertion reports a timeout.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Returns the package's row index, or -1 when it is not listed; every item must be a PackObj.
	 */
	private static int position(ListAdapter adapter, String pkg) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((PackObj) adapter.getItem(i)).name.equals(pkg)) {
				return i;
			}
		}
		return -1;
	}

	/** Starts a package list screen and waits for the package to be listed. */
	private static <T extends Activity> T startWithPackage(Class<T> screen, String pkg) throws Exception {
		T activity = Robolectric.buildActivity(screen).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor(() -> position(list.getAdapter(), pkg) >= 0);
		return activity;
	}

	/**
	 * Clicks the package's row, which toggles its check, and returns the row view built for that
	 * click.
	 */
	private static View check(Activity activity, String pkg) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		int pos = position(list.getAdapter(), pkg);
		View row = list.getAdapter().getView(pos, null, list);
		list.performItemClick(row, pos, pos);
		return row;
	}

	/**
	 * Presses the positive button of the newest alert dialog and fails if no dialog was shown.
	 */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Beta is installed first, yet alpha is expected above it, so the test expects name order
	 * rather than install order; the text view checked last must stay hidden once packages are
	 * listed.
	 */
	@Test
	public void installedPackagesListsTheAppsByNameWithTheirIcons() throws Exception {
		install("com.example.beta", "2.0", 10002);
		install("com.example.alpha", "1.0", 10001);
		InstalledPackages screen = startWithPackage(InstalledPackages.class, "com.example.beta");
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		int alpha = position(list.getAdapter(), "com.example.alpha");
		assertTrue(alpha >= 0 && alpha < position(list.getAdapter(), "com.example.beta"));

		TextView row = (TextView) list.getAdapter().getView(alpha, null, list).findViewById(R.id.packname);
		assertEquals("com.example.alpha", row.getText().toString());
		assertNotNull(row.getCompoundDrawables()[0]);
		assertEquals(View.GONE, screen.findViewById(R.id.installedpack_txt).getVisibility());
	}

	/**
	 * Alpha and beta are backed up and gamma is not. The test waits until the copies are complete
	 * and the screen is finishing, then compares them byte for byte. A second backup of alpha is
	 * then expected to end with a toast.
	 */
	@Test
	public void installedPackagesBacksUpTheCheckedApksAndRefusesAnExistingBackup() throws Exception {
		File alphaApk = install("com.example.alpha", "1.0", 10001);
		File betaApk = install("com.example.beta", "2.0", 10002);
		install("com.example.gamma", "3.0", 10003);
		InstalledPackages screen = startWithPackage(InstalledPackages.class, "com.example.gamma");
		check(screen, "com.example.alpha");
		check(screen, "com.example.beta");
		screen.findViewById(R.id.backup).performClick();
		confirm();

		// Package/version followed by the APK's absolute folder, e.g. com.example.alpha/1.0 plus
		// the temporary folder path plus com.example.alpha-1/base.apk.
		File alphaBackup = new File(backupDir, "com.example.alpha/1.0" + alphaApk.getParent() + "/base.apk");
		File betaBackup = new File(backupDir, "com.example.beta/2.0" + betaApk.getParent() + "/base.apk");
		waitFor(() -> betaBackup.exists() && screen.isFinishing());
		// A second wait, because the file can exist before its copy is finished.
		waitFor(() -> betaBackup.length() == betaApk.length());
		// One progress dialog for the whole run, closed with the screen at the end.
		List<Dialog> progress = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				progress.add(d);
			}
		}
		assertEquals(1, progress.size());
		assertFalse(progress.get(0).isShowing());
		assertArrayEquals(Files.readAllBytes(alphaApk.toPath()), Files.readAllBytes(alphaBackup.toPath()));
		assertArrayEquals(Files.readAllBytes(betaApk.toPath()), Files.readAllBytes(betaBackup.toPath()));
		assertFalse(new File(backupDir, "com.example.gamma").exists());

		InstalledPackages again = startWithPackage(InstalledPackages.class, "com.example.alpha");
		check(again, "com.example.alpha");
		again.findViewById(R.id.backup).performClick();
		confirm();
		waitFor(() -> again.isFinishing());
		// The repeat backup must be refused with this toast while the screen still finishes.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Package already exist at Backup location"));
	}

	/**
	 * Each checked package should start its own ACTION_DELETE with a package: URI; collecting the
	 * URIs into a set ignores their order.
	 */
	@Test
	public void installedPackagesAsksToUninstallEachCheckedApp() throws Exception {
		install("com.example.alpha", "1.0", 10001);
		install("com.example.beta", "2.0", 10002);
		InstalledPackages screen = startWithPackage(InstalledPackages.class, "com.example.beta");
		check(screen, "com.example.alpha");
		check(screen, "com.example.beta");
		screen.findViewById(R.id.uninstall).performClick();
		confirm();
		waitFor(() -> screen.isFinishing());

		Set<Uri> uninstalled = new HashSet<Uri>();
		Intent intent;
		// Drains every started intent, so any intent that is not a delete fails the test.
		while ((intent = shadowOf(screen).getNextStartedActivity()) != null) {
			assertEquals(Intent.ACTION_DELETE, intent.getAction());
			uninstalled.add(intent.getData());
		}
		assertEquals(new HashSet<Uri>(Arrays.asList(Uri.parse("package:com.example.alpha"),
				Uri.parse("package:com.example.beta"))), uninstalled);
	}

	/**
	 * Runs backup, uninstall and the defaults menu with nothing checked and expects no dialog, no
	 * finishing screen, no started intent and no backup folder.
	 */
	@Test
	public void nothingCheckedAsksNothingAndStartsNothing() throws Exception {
		install("com.example.alpha", "1.0", 10001);
		InstalledPackages screen = startWithPackage(InstalledPackages.class, "com.example.alpha");
		// A row checked and unchecked again stays in the list's checked positions as false.
		check(screen, "com.example.alpha");
		check(screen, "com.example.alpha");
		screen.findViewById(R.id.backup).performClick();
		screen.findViewById(R.id.uninstall).performClick();

		// A preferred activity for ACTION_VIEW makes alpha a default app, so DefaultPackages lists
		// it.
		ComponentName component = new ComponentName("com.example.alpha", "com.example.alpha.Main");
		shadowOf(pm()).addActivityIfNotPresent(component);
		pm().addPreferredActivity(new IntentFilter(Intent.ACTION_VIEW), IntentFilter.MATCH_CATEGORY_EMPTY,
				new ComponentName[] { component }, component);
		DefaultPackages defaults = startWithPackage(DefaultPackages.class, "com.example.alpha");
		shadowOf(defaults).clickMenuItem(R.id.defaults);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(screen.isFinishing());
		assertFalse(defaults.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(backupDir.exists());
	}

	/**
	 * With no backups the list is empty and the empty view shows. Two APK files are then written
	 * under the backup layout, beta first. A new screen must list them as "package version" with
	 * alpha first, and a click must hand the picked APK to the package installer.
	 */
	@Test
	public void backedupPackegesListsTheBackupsAndHandsThePickedOneToTheInstaller() throws Exception {
		InstalledPackages screen = startWithPackage(InstalledPackages.class, "com.talnevan.net.android.storagereport");
		screen.findViewById(R.id.restore).performClick();
		Intent restore = shadowOf(screen).getNextStartedActivity();
		assertEquals(BackedupPackeges.class.getName(), restore.getComponent().getClassName());

		BackedupPackeges empty = Robolectric.buildActivity(BackedupPackeges.class, restore).setup().get();
		assertEquals(0, empty.getListAdapter().getCount());
		assertEquals(View.VISIBLE, empty.findViewById(android.R.id.empty).getVisibility());

		// Made under the same package/version/path layout the backup test produces.
		File alpha = new File(backupDir, "com.example.alpha/1.0/data/app/com.example.alpha-1/base.apk");
		File beta = new File(backupDir, "com.example.beta/2.0/data/app/com.example.beta-2/base.apk");
		for (File apk : new File[] { beta, alpha }) {
			apk.getParentFile().mkdirs();
			Files.write(apk.toPath(), new byte[] { 1 });
		}
		BackedupPackeges backups = Robolectric.buildActivity(BackedupPackeges.class, restore).setup().get();
		ListView list = backups.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("com.example.alpha 1.0", list.getAdapter().getItem(0));
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals("com.example.beta 2.0", row.getText().toString());
		list.performItemClick(row, 1, 1);

		Intent install = shadowOf(backups).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(beta), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	/**
	 * Only alpha has a preferred activity, so it is the only row and shows its label. With it
	 * checked, the defaults menu should open alpha's app details settings after confirmation.
	 */
	@Test
	public void defaultPackagesListsTheDefaultAppsAndOpensTheirSettings() throws Exception {
		install("com.example.alpha", "1.0", 10001);
		install("com.example.beta", "2.0", 10002);
		ComponentName component = new ComponentName("com.example.alpha", "com.example.alpha.Main");
		shadowOf(pm()).addActivityIfNotPresent(component);
		pm().addPreferredActivity(new IntentFilter(Intent.ACTION_VIEW), IntentFilter.MATCH_CATEGORY_EMPTY,
				new ComponentName[] { component }, component);

		DefaultPackages screen = startWithPackage(DefaultPackages.class, "com.example.alpha");
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		TextView row = (TextView) check(screen, "com.example.alpha");
		assertEquals("alpha", row.getText().toString());
		shadowOf(screen).clickMenuItem(R.id.defaults);
		confirm();
		waitFor(() -> screen.isFinishing());

		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:com.example.alpha"), settings.getData());
	}

	/**
	 * Figures are whole MB of 1048576 bytes. Mobile is expected at 1 MB up, 3 down and 4 total.
	 * The all-traffic fields are expected to show the one INTERNET app's own bytes, 2 MB down and
	 * 3 MB total, rather than the 50 MB device totals.
	 */
	@Test
	public void netstatsShowsTheMobileAndAllTrafficSinceBoot() throws Exception {
		ShadowTrafficStats.setMobileRxBytes(3 * 1048576);
		ShadowTrafficStats.setMobileTxBytes(1048576);
		ShadowTrafficStats.setTotalRxBytes(50 * 1048576);
		ShadowTrafficStats.setTotalTxBytes(50 * 1048576);
		install("com.example.alpha", "1.0", 10001, "android.permission.INTERNET");
		ShadowUidTrafficStats.uidBytes.put(10001, new long[] { 2 * 1048576, 1048576 });

		netstats screen = Robolectric.buildActivity(netstats.class).setup().get();
		TextView allTotal = (TextView) screen.findViewById(R.id.a_total);
		waitFor(() -> allTotal.getText().length() > 0);
		assertEquals("1.0 MB", ((TextView) screen.findViewById(R.id.m_up)).getText().toString());
		assertEquals("3.0 MB", ((TextView) screen.findViewById(R.id.m_down)).getText().toString());
		assertEquals("4.0 MB", ((TextView) screen.findViewById(R.id.m_total)).getText().toString());
		assertEquals("2.0 MB", ((TextView) screen.findViewById(R.id.a_down)).getText().toString());
		assertEquals("3.0 MB", allTotal.getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.statsSince)).getText().toString()
				.startsWith("Network Stats Since "));
	}

	/**
	 * With no mobile figures set, the toast appears and mobile shows 0.0 MB. With no per-app
	 * figures, the all-traffic fields use the device totals: 5 MB down plus 2 MB up gives 7.0 MB.
	 */
	@Test
	public void netstatsWithoutFiguresShowsZeroAndFallsBackToTheDeviceTotals() throws Exception {
		ShadowTrafficStats.setTotalRxBytes(5 * 1048576);
		ShadowTrafficStats.setTotalTxBytes(2 * 1048576);
		install("com.example.alpha", "1.0", 10001, "android.permission.INTERNET");

		netstats screen = Robolectric.buildActivity(netstats.class).setup().get();
		TextView allTotal = (TextView) screen.findViewById(R.id.a_total);
		waitFor(() -> allTotal.getText().length() > 0);
		assertEquals("Mobile Network statistics not supported on this device", ShadowToast.getTextOfLatestToast());
		assertEquals("0.0 MB", ((TextView) screen.findViewById(R.id.m_total)).getText().toString());
		assertEquals("5.0 MB", ((TextView) screen.findViewById(R.id.a_down)).getText().toString());
		assertEquals("7.0 MB", allTotal.getText().toString());
	}

	/**
	 * Only apps requesting INTERNET are expected, so offline is left out despite its traffic.
	 * Alpha is expected in row 1, and its 2048 received and 1024 sent bytes give 2.00 KB down,
	 * 1.00 KB up and 3.00 KB total.
	 */
	@Test
	public void netstatsAppListsTheTrafficOfEachAppOnTheInternet() throws Exception {
		install("com.example.alpha", "1.0", 10001, "android.permission.INTERNET");
		install("com.example.beta", "2.0", 10002, "android.permission.INTERNET");
		install("com.example.offline", "1.0", 10003);
		ShadowUidTrafficStats.uidBytes.put(10001, new long[] { 2048, 1024 });
		ShadowUidTrafficStats.uidBytes.put(10002, new long[] { 512, 0 });
		ShadowUidTrafficStats.uidBytes.put(10003, new long[] { 4096, 4096 });

		netstats stats = Robolectric.buildActivity(netstats.class).setup().get();
		// The per-app screen is reached through the netstats button, and the intent it starts is
		// reused to build that screen.
		stats.findViewById(R.id.appstats_btn).performClick();
		Intent appStats = shadowOf(stats).getNextStartedActivity();
		assertEquals(netstats_app.class.getName(), appStats.getComponent().getClassName());

		netstats_app screen = Robolectric.buildActivity(netstats_app.class, appStats).setup().get();
		ListView list = screen.getListView();
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		TextView name = (TextView) row.findViewById(R.id.appname);
		assertEquals("alpha", name.getText().toString());
		assertNotNull(name.getCompoundDrawables()[0]);
		assertEquals("Up 1.00 KB, down 2.00 KB, total 3.00 KB",
				((TextView) row.findViewById(R.id.apptraffic)).getText().toString());
	}
}
