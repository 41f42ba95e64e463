/*
 * Drives the password vault screens end to end under Robolectric, through static state in
 * passwordStaticData that every test resets first. Tests seed an encrypted vault file with the
 * code's own create routine. They then log in through mainScreen, follow each started intent to
 * the next activity, and click rows, buttons and dialogs as a user would. Background work is
 * awaited by pumping the main looper until a progress dialog closes, a toast appears or an
 * activity starts. Results are checked by parsing the file back with the master password, so the
 * order and index numbering on disk are verified too.
 */
package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnevan.net.android.storagereport.mainScreen.passwordStaticData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordVaultTest {

	// mainMenu rows
	static final int ALL = 0, BYCAT = 1, SEARCH = 2, NEW = 3, CHANGE = 4, BACKUP = 5;

	/**
	 * Static lists, flags and the rename holder would otherwise carry one test's vault into the
	 * next, so each test starts with no categories, no entries, no master password and screenoff
	 * false.
	 */
	@Before
	public void resetVault() {
		passwordStaticData.categoryList.clear();
		passwordStaticData.passwordList.clear();
		passwordStaticData.screenoff = false;
		passwordStaticData.password = null;
		ListCategories.category2rename_static = null;
	}

	/**
	 * Polls up to 1000 times, draining the main looper and sleeping 10 ms each round, so a
	 * background task gets roughly ten seconds. On timeout it returns silently and leaves the
	 * failure to the caller's assertions. The final idle runs callbacks posted during the last
	 * round.
	 */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the background task behind the progress dialog just shown. */
	private static void waitForTask() throws InterruptedException {
		// The dialog is captured before waiting, so a dialog opened later cannot be mistaken for
		// the one whose closing marks the task's end.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
	}

	/** A vault written by the code's own create: master password "master", entries out of order. */
	private static void seed() {
		passwordStaticData.context = RuntimeEnvironment.getApplication();
		passwordStaticData.password = "master";
		passwordStaticData.categoryList.addAll(Arrays.asList("General", "Work"));
		// Entries go in out of name and date order, so sorted lists (bank, mail, vpn) can be told
		// apart from the stored order (vpn, bank, mail).
		passwordStaticData.passwordList.add(new passwordEelem("Work", "vpn", "jdoe", "tunnel9", "gateway", "2023-11-20"));
		passwordStaticData.passwordList.add(new passwordEelem("General", "bank", "joe", "s3cret", "pin", "2024-01-05"));
		passwordStaticData.passwordList.add(new passwordEelem("Work", "mail", "joe@work", "letmein", "imap", "2024-03-01"));
		// 0 is the success result. The lists are cleared afterwards, so every test has to load the
		// vault through login or reread.
		assertEquals(0, passwordStaticData.createPasswordFile());
		passwordStaticData.categoryList.clear();
		passwordStaticData.passwordList.clear();
	}

	/** Reads the vault file back through the code's own parse; returns the entries' descriptions. */
	private static List<String> reread(String password) {
		passwordStaticData.password = password;
		assertEquals(0, passwordStaticData.parsePasswordFile());
		List<String> out = new ArrayList<String>();
		for (passwordEelem elem : passwordStaticData.passwordList) {
			// Each parsed entry's index must equal its position, so a save that leaves gaps or
			// duplicate indexes fails here.
			assertEquals(out.size(), elem.index);
			out.add(elem.description);
		}
		return out;
	}

	/**
	 * Returns the first entry whose description matches exactly, or null if there is none.
	 */
	private static passwordEelem entry(String description) {
		for (passwordEelem elem : passwordStaticData.passwordList) {
			if (elem.description.equals(description)) {
				return elem;
			}
		}
		return null;
	}

	/**
	 * Builds a fresh login screen each call; the confirmation field matters only when no vault
	 * exists yet. The wait ends on either outcome of a login attempt: the next activity is
	 * started, or one toast more than before the click has been shown.
	 */
	private static mainScreen submit(String password, String confirm) throws Exception {
		mainScreen screen = Robolectric.buildActivity(mainScreen.class).setup().get();
		((EditText) screen.findViewById(R.id.vaultpassword)).setText(password);
		((EditText) screen.findViewById(R.id.vaultpassword2)).setText(confirm);
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(R.id.vaultlogin).performClick();
		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
		return screen;
	}

	/**
	 * Consumes the next started intent, checks that it targets the expected class, and builds that
	 * activity from the same intent, so its extras reach the new screen.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static mainMenu login(String password) throws Exception {
		// The confirmation is left empty because with an existing vault that field is hidden.
		return next(submit(password, ""), mainMenu.class);
	}

	private static void click(ListActivity screen, int position) {
		// There is no row view, so the position doubles as the id. The idle runs any work the
		// click handler posts.
		screen.getListView().performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListPasswords list(mainMenu menu, int row) {
		click(menu, row);
		return next(menu, ListPasswords.class);
	}

	private static List<String> rows(ListPasswords list, int count) throws Exception {
		// Rows load in the background. The wait is for at least count rows, then every row is
		// read, so an extra row shows up in the result instead of being cut off.
		waitUntil(() -> list.getListAdapter().getCount() >= count);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			out.add(((passwordEelem) list.getListAdapter().getItem(i)).description);
		}
		return out;
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the latest dialog's EditText field and presses its positive button. */
	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		press(dialog);
	}

	@Test
	public void createsTheVaultUnderANewMasterPassword() throws Exception {
		// The vault path is resolved up front, to show that a mismatched confirmation writes no
		// file.
		File vault = RuntimeEnvironment.getApplication().getFileStreamPath(passwordStaticData.encryptedFile);
		mainScreen screen = submit("master", "masterr");
		assertEquals("Error: Master Password and Confirmation Password do not match!",
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(vault.exists());

		next(submit("master", "master"), mainMenu.class);
		// Cleared, so the assertion below can only pass if parsing restores the single General
		// category from the file.
		passwordStaticData.categoryList.clear();
		assertTrue(reread("master").isEmpty());
		assertEquals(Arrays.asList("General"), passwordStaticData.categoryList);
	}

	@Test
	public void logsInWithTheMasterPasswordAndRefusesAWrongOneOrADamagedFile() throws Exception {
		seed();
		// With a vault present the confirmation field is hidden. A wrong password starts no
		// activity and loads no entries.
		mainScreen screen = submit("masterr", "");
		assertEquals(View.GONE, screen.findViewById(R.id.vaultpassword2).getVisibility());
		assertEquals("Wrong master password or damaged vault file!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(passwordStaticData.passwordList.isEmpty());

		login("master");
		assertEquals(Arrays.asList("General", "Work"), passwordStaticData.categoryList);
		assertEquals("tunnel9", entry("vpn").password);

		// Mode 0 is private and replaces the file's contents. Plain text then fails parsing with
		// the same toast as a wrong password.
		FileOutputStream out = RuntimeEnvironment.getApplication()
				.openFileOutput(passwordStaticData.encryptedFile, 0);
		out.write("not a vault, just some text".getBytes());
		out.close();
		assertNull(shadowOf(submit("master", "")).getNextStartedActivity());
		assertEquals("Wrong master password or damaged vault file!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addsAnEntryWithTheGeneratedPassword() throws Exception {
		seed();
		mainMenu menu = login("master");
		click(menu, NEW);
		EditPassword edit = next(menu, EditPassword.class);
		// A generated password is ten lowercase hex characters. Over 400 further presses all 16
		// hex digits must appear as the first character, a rough check that the output varies.
		edit.findViewById(R.id.genpass).performClick();
		String generated = text(edit, R.id.password);
		assertTrue(generated, generated.matches("[0-9a-f]{10}"));
		Set<Character> leading = new HashSet<Character>();
		for (int i = 0; i < 400; i++) {
			edit.findViewById(R.id.genpass).performClick();
			leading.add(text(edit, R.id.password).charAt(0));
		}
		assertEquals(16, leading.size());

		// The description is still empty here, so the save is refused. After a description is
		// typed, clearing the password shows the second check, and the screen stays open.
		edit.findViewById(R.id.newpasssave).performClick();
		assertEquals("Description field cannot be empty!", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.description, "wifi");
		type(edit, R.id.password, "");
		edit.findViewById(R.id.newpasssave).performClick();
		assertEquals("Password field cannot be empty!", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		type(edit, R.id.password, generated);
		edit.findViewById(R.id.newpasssave).performClick();
		waitForTask();
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// On disk the new entry is appended after the seeded ones, and added from the menu with no
		// category chosen it lands in General.
		assertEquals(Arrays.asList("vpn", "bank", "mail", "wifi"), reread("master"));
		assertEquals(generated, entry("wifi").password);
		assertEquals("General", entry("wifi").category);
	}

	@Test
	public void listsAllEntriesByNameAndByDate() throws Exception {
		seed();
		ListPasswords list = list(login("master"), ALL);
		// By name the order is bank, mail, vpn. By date the newest comes first: mail 2024-03-01,
		// bank 2024-01-05, vpn 2023-11-20.
		assertEquals(Arrays.asList("bank", "mail", "vpn"), rows(list, 3));
		list.findViewById(R.id.sortbydate).performClick();
		assertEquals(Arrays.asList("mail", "bank", "vpn"), rows(list, 3));
	}

	@Test
	public void listsTheEntriesOfOneCategory() throws Exception {
		seed();
		mainMenu menu = login("master");
		click(menu, BYCAT);
		ListCategories cats = next(menu, ListCategories.class);
		// Row 1 is Work, the second seeded category. Its entries mail and vpn are listed by name.
		click(cats, 1);
		assertEquals(Arrays.asList("mail", "vpn"), rows(next(cats, ListPasswords.class), 2));
	}

	@Test
	public void searchesEveryField() throws Exception {
		seed();
		mainMenu menu = login("master");
		click(menu, SEARCH);
		// "joe" matches bank's userid joe and mail's joe@work, but not vpn's jdoe, so the search
		// matches substrings.
		answer("joe");
		assertEquals(Arrays.asList("bank", "mail"), rows(next(menu, ListPasswords.class), 2));
	}

	@Test
	public void editsAnEntry() throws Exception {
		seed();
		ListPasswords list = list(login("master"), ALL);
		rows(list, 3);
		// Row 1 in name order is mail. For an existing entry the genpass button reads Show.
		click(list, 1);
		EditPassword edit = next(list, EditPassword.class);
		assertEquals("mail", text(edit, R.id.description));
		assertEquals("Show", text(edit, R.id.genpass));

		type(edit, R.id.description, "email");
		type(edit, R.id.userid, "jane");
		edit.findViewById(R.id.newpasssave).performClick();
		waitForTask();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Feeding the result back makes the list reload. The renamed entry, email, now sorts
		// between bank and vpn.
		shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("bank", "email", "vpn"), rows(list, 3));

		// On disk the edited entry keeps its position, password and category, while modifydate
		// becomes today's date as yyyy-MM-dd.
		assertEquals(Arrays.asList("vpn", "bank", "email"), reread("master"));
		passwordEelem edited = entry("email");
		assertEquals("jane", edited.userid);
		assertEquals("letmein", edited.password);
		assertEquals("Work", edited.category);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), edited.modifydate);
	}

	@Test
	public void deletesAnEntry() throws Exception {
		seed();
		ListPasswords list = list(login("master"), ALL);
		rows(list, 3);
		// Row 0 in name order is bank. Deleting asks for confirmation, and its positive button
		// starts the save task.
		click(list, 0);
		EditPassword edit = next(list, EditPassword.class);
		assertEquals("bank", text(edit, R.id.description));
		edit.findViewById(R.id.newpassdelete).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog());
		waitForTask();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals(Arrays.asList("vpn", "mail"), reread("master"));
	}

	@Test
	public void createsRenamesAndDeletesCategories() throws Exception {
		seed();
		mainMenu menu = login("master");
		click(menu, BYCAT);
		ListCategories cats = next(menu, ListCategories.class);

		cats.findViewById(R.id.createcat).performClick();
		// An existing name is refused with a toast and no task. A new name is appended after the
		// others.
		answer("Work");
		assertEquals("Category Work already exist! Action Cancelled.", ShadowToast.getTextOfLatestToast());
		cats.findViewById(R.id.createcat).performClick();
		answer("Home");
		waitForTask();
		reread("master");
		assertEquals(Arrays.asList("General", "Work", "Home"), passwordStaticData.categoryList);

		cats.findViewById(R.id.renamecat).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(dialog).getView();
		((Spinner) view.findViewById(R.id.renamecategoryspinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) view.findViewById(R.id.category2rename)).setText("Office");
		press(dialog);
		waitForTask();
		reread("master");
		// The renamed category moves to the end of the list, and both former Work entries now
		// carry Office.
		assertEquals(Arrays.asList("General", "Home", "Office"), passwordStaticData.categoryList);
		assertEquals("Office", entry("mail").category);
		assertEquals("Office", entry("vpn").category);

		cats.findViewById(R.id.deletecat).performClick();
		// Item 0 is General. After it is deleted, bank, its only entry, carries Home, and the
		// screen's list shrinks to two rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForTask();
		assertEquals("Category deleted.", ShadowToast.getTextOfLatestToast());
		reread("master");
		assertEquals(Arrays.asList("Home", "Office"), passwordStaticData.categoryList);
		assertEquals("Home", entry("bank").category);
		assertEquals(2, cats.getListAdapter().getCount());

		// Deleting Home leaves only Office. A further delete is refused with a toast before any
		// task runs, and bank has been moved again, to Office.
		cats.findViewById(R.id.deletecat).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForTask();
		cats.findViewById(R.id.deletecat).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Category Office is the only one! Action Cancelled.", ShadowToast.getTextOfLatestToast());
		reread("master");
		assertEquals(Arrays.asList("Office"), passwordStaticData.categoryList);
		assertEquals("Office", entry("bank").category);
	}

	@Test
	public void changesTheMasterPassword() throws Exception {
		seed();
		mainMenu menu = login("master");
		// A mismatched confirmation shows a toast and leaves the master password as it was.
		click(menu, CHANGE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		type(dialog, R.id.change_vaultpassword, "newpass");
		type(dialog, R.id.change_vaultpassword2, "newpas");
		press(dialog);
		assertEquals("Error:New Vault Password and Confirmation Password do not match!",
				ShadowToast.getTextOfLatestToast());
		assertEquals("master", passwordStaticData.password);

		click(menu, CHANGE);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		type(dialog, R.id.change_vaultpassword, "newpass");
		type(dialog, R.id.change_vaultpassword2, "newpass");
		press(dialog);
		waitForTask();
		assertEquals("Vault Password changed successfully!", ShadowToast.getTextOfLatestToast());

		passwordStaticData.passwordList.clear();
		// The old password now fails. The new one opens a file holding the same three entries in
		// their stored order.
		assertNull(shadowOf(submit("master", "")).getNextStartedActivity());
		login("newpass");
		assertEquals(Arrays.asList("vpn", "bank", "mail"), reread("newpass"));
	}

	/**
	 * Dialog fields are looked up through the dialog rather than an activity, hence this overload.
	 */
	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	@Test
	public void backsTheVaultUpToExternalStorage() throws Exception {
		// Backup needs mounted external storage. The file must be copied byte for byte to
		// samplebackups under that directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		seed();
		mainMenu menu = login("master");
		click(menu, BACKUP);
		waitForTask();
		File backup = new File(Environment.getExternalStorageDirectory(),
				"samplebackups/" + passwordStaticData.encryptedFile);
		assertArrayEquals(Files.readAllBytes(RuntimeEnvironment.getApplication()
				.getFileStreamPath(passwordStaticData.encryptedFile).toPath()), Files.readAllBytes(backup.toPath()));
	}

	@Test
	public void logsOffAfterTheScreenTurnsOff() throws Exception {
		seed();
		// The menu is kept as a controller built from the login intent, so the test can drive its
		// lifecycle.
		ActivityController<mainMenu> menu = Robolectric.buildActivity(mainMenu.class,
				shadowOf(submit("master", "")).getNextStartedActivity()).setup();
		// After the screen-off broadcast, a stop and restart cycle makes the menu finish with
		// RESULT_CANCELED and show the auto logoff toast.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		menu.pause().stop().restart().start();
		assertTrue(menu.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(menu.get()).getResultCode());
		assertEquals("Auto LogOff due to inactivity", ShadowToast.getTextOfLatestToast());

		// A fresh login clears screenoff, and the new menu stays open.
		assertFalse(login("master").isFinishing());
		assertFalse(passwordStaticData.screenoff);
	}
}
