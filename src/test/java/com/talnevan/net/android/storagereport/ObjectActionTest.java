/*
 * Runs ObjectAction, the action list for one file or folder, against a temporary folder and checks
 * disk contents, result intents, toasts and started screens. Each test opens the screen on a path
 * as FileExplorer does, clicks the row labelled with a string resource, answers any dialog, then
 * waits until the screen finishes. Copy and paste are separate runs joined by shared state;
 * paste-all reads the newline-separated list under "COPYALLOBJSTR" in the "COPYPASTE" preferences.
 * Archives are made or read with java.util.zip, jtar and a hand-built RAR writer, and encrypted
 * files are checked with PBEWithMD5AndDES, salt first.
 */
package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;
import org.xeustechnologies.jtar.TarOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ObjectActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts ObjectAction on a path as FileExplorer does (ObjName and the row's POSITION). */
	static ObjectAction open(File obj) {
		// POSITION 4 is arbitrary but checked later, to show the screen returns it unchanged.
		return open(new Intent(RuntimeEnvironment.getApplication(), ObjectAction.class)
				.putExtra("ObjName", obj.getAbsolutePath()).putExtra("POSITION", 4));
	}

	static ObjectAction open(Intent intent) {
		return Robolectric.buildActivity(ObjectAction.class, intent).setup().get();
	}

	/** Clicks the list row labelled with string rid. */
	static void click(ListActivity screen, int rid) {
		ListView list = screen.getListView();
		String label = screen.getString(rid);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		fail("no row " + label);
	}

	/** Idles the main looper until done holds (the workers post to it). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of idle plus 10 ms sleep, about 10 seconds; the final assert reports a
		// timeout.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Clicks row rid, answers its dialog (text into its field, or null for a plain yes) and waits for the close. */
	static ObjectAction run(ObjectAction screen, int rid, String... answer) throws Exception {
		click(screen, rid);
		if (answer.length > 0) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (answer[0] != null) {
				((EditText) shadowOf(dialog).getView()).setText(answer[0]);
			}
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Finishing is the signal that the action, including any background work, is done.
		waitFor(screen::isFinishing);
		return screen;
	}

	static Intent result(Activity screen) {
		// Asserted first, so tests never read a result the screen did not set as OK.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent();
	}

	File file(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	static byte[] pbe(int mode, String password, byte[] salt, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(mode, SecretKeyFactory.getInstance("PBEWithMD5AndDES")
				.generateSecret(new PBEKeySpec(password.toCharArray())), new PBEParameterSpec(salt, 100));
		return cipher.doFinal(data);
	}

	/** Decrypts a file ObjectAction encrypted: 8 bytes of salt, then the cipher text. */
	static byte[] decrypt(File enc, String password) throws Exception {
		byte[] all = Files.readAllBytes(enc.toPath());
		// The first 8 bytes are the salt, and everything after them is cipher text.
		byte[] salt = java.util.Arrays.copyOf(all, 8);
		return pbe(Cipher.DECRYPT_MODE, password, salt, java.util.Arrays.copyOfRange(all, 8, all.length));
	}

	@Test
	public void openAFolderReturnsItToExplore() throws Exception {
		File dir = tmp.newFolder("pics");
		Intent data = result(run(open(dir), R.string.objaction_explorefile));
		// Opening a folder only hands it back: EXPLORE is "true" and DIR2EXPLORE names the folder.
		assertEquals("true", data.getStringExtra("EXPLORE"));
		assertEquals(dir.getAbsolutePath(), data.getStringExtra("DIR2EXPLORE"));
		assertEquals(4, data.getIntExtra("POSITION", -1));
	}

	@Test
	public void copyAFolderThenPasteItIntoAnother() throws Exception {
		file("src/album/a.jpg", "AAA");
		file("src/album/sub/b.jpg", "BB");
		File dest = tmp.newFolder("dest");
		run(open(new File(tmp.getRoot(), "src/album")), R.string.objaction_copy);
		// Paste asks for confirmation; the copied folder lands as a subfolder of dest with its
		// tree intact.
		run(open(dest), R.string.objaction_paste, (String) null);
		assertEquals("AAA", read(new File(dest, "album/a.jpg")));
		assertEquals("BB", read(new File(dest, "album/sub/b.jpg")));
	}

	@Test
	public void pastingAFileIntoItsOwnFolderKeepsIt() throws Exception {
		File f = file("docs/a.txt", "keep me");
		run(open(f), R.string.objaction_copy);
		// Pasting into the source's own folder must leave the original's content intact.
		run(open(f.getParentFile()), R.string.objaction_paste, (String) null);
		assertEquals("keep me", read(f));
	}

	@Test
	public void multiSelectCopyThenPasteAll() throws Exception {
		file("src/A/a.txt", "a");
		file("src/B/b.txt", "b");
		file("src/c.txt", "c");
		File dest = tmp.newFolder("dest");
		// Multi-copy starts MultiSelection rather than finishing with a result.
		ObjectAction src = run(open(new File(tmp.getRoot(), "src")), R.string.objaction_multicopy);
		Intent pick = shadowOf(src).getNextStartedActivity();
		assertEquals(MultiSelection.class.getName(), pick.getComponent().getClassName());
		MultiSelection ms = Robolectric.buildActivity(MultiSelection.class, pick).setup().get();
		// Three entries; folder names end with the separator, as "A/", which the check below
		// relies on.
		waitFor(() -> ms.objList.size() == 3);
		for (int i = 0; i < 3; i++) {
			String name = ms.objList.get(i).name;
			// Only A and c.txt are checked, so B must not be pasted.
			ms.listView.setItemChecked(i, name.equals("A" + File.separator) || name.equals("c.txt"));
		}
		ms.close.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(ms).getResultCode());

		run(open(dest), R.string.objaction_pasteall, (String) null);
		assertEquals("a", read(new File(dest, "A/a.txt")));
		assertEquals("c", read(new File(dest, "c.txt")));
		assertFalse(new File(dest, "B").exists());
	}

	@Test
	public void pasteAllCopiesEachSelectedFolderOnce() throws Exception {
		file("src/A/a.txt", "a");
		file("src/B/b.txt", "b");
		File dest = tmp.newFolder("dest");
		String src = tmp.getRoot() + "/src/";
		// Each folder path ends with "/" and a newline; COPYALLOBJ marks the list as pending.
		RuntimeEnvironment.getApplication().getSharedPreferences("COPYPASTE", 0).edit()
				.putBoolean("COPYALLOBJ", true).putString("COPYALLOBJSTR", src + "A/\n" + src + "B/\n").commit();
		run(open(dest), R.string.objaction_pasteall, (String) null);
		// one "Copied ..." toast per file, then "Copy operation completed!!"
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("b", read(new File(dest, "B/b.txt")));
	}

	@Test
	public void renameAFile() throws Exception {
		File f = file("a.txt", "x");
		// The new name is typed into the dialog and stays in the same folder.
		ObjectAction screen = run(open(f), R.string.objaction_rename, "b.txt");
		File renamed = new File(tmp.getRoot(), "b.txt");
		assertEquals("true", result(screen).getStringExtra("RENAME"));
		assertEquals(renamed.getAbsolutePath(), result(screen).getStringExtra("RENAME_FILE"));
		assertEquals("x", read(renamed));
		assertFalse(f.exists());
	}

	@Test
	public void deleteAFileAndAFolder() throws Exception {
		File f = file("a.txt", "x");
		// dir is "dir", two levels above b.txt, so the delete must remove a non-empty tree.
		File dir = file("dir/sub/b.txt", "y").getParentFile().getParentFile();
		assertEquals("true", result(run(open(f), R.string.objaction_delete, (String) null))
				.getStringExtra("DELETE"));
		run(open(dir), R.string.objaction_delete, (String) null);
		assertFalse(f.exists());
		assertFalse(dir.exists());
	}

	@Test
	public void createAFolder() throws Exception {
		File dir = tmp.newFolder("pics");
		ObjectAction screen = run(open(dir), R.string.objaction_creatfolder, "2024");
		assertTrue(new File(dir, "2024").isDirectory());
		// Creating a folder reports EXPLORE as "false".
		assertEquals("false", result(screen).getStringExtra("EXPLORE"));
	}

	@Test
	public void zipThenUnzip() throws Exception {
		File dir = file("docs/sub/a.txt", "aaa").getParentFile().getParentFile();
		file("docs/b.txt", "b");
		// Compress asks nothing; it writes docs.zip beside the folder.
		run(open(dir), R.string.objaction_compress);
		// The source is removed so the unpacked files can only come from the archive.
		ObjectActionTest.deleteAll(dir);
		run(open(new File(tmp.getRoot(), "docs.zip")), R.string.objaction_uncompress);
		assertEquals("aaa", read(new File(dir, "sub/a.txt")));
		assertEquals("b", read(new File(dir, "b.txt")));
	}

	@Test
	public void tarThenUntar() throws Exception {
		File dir = file("docs/sub/a.txt", "aaa").getParentFile().getParentFile();
		run(open(dir), R.string.objaction_tar, (String) null);
		ObjectActionTest.deleteAll(dir);
		run(open(new File(tmp.getRoot(), "docs.tar")), R.string.objaction_untar, (String) null);
		assertEquals("aaa", read(new File(dir, "sub/a.txt")));
	}

	/**
	 * Archives listing a folder entry before its files, which extraction must turn into folders.
	 */
	@Test
	public void unzipAndUntarMakeTheArchivesFolders() throws Exception {
		File zip = new File(tmp.getRoot(), "z.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("zd/"));
		zos.putNextEntry(new ZipEntry("zd/a.txt"));
		zos.write("zip".getBytes());
		zos.close();
		run(open(zip), R.string.objaction_uncompress);
		assertEquals("zip", read(new File(tmp.getRoot(), "zd/a.txt")));

		File src = file("in/td/a.txt", "tar");
		File tar = new File(tmp.getRoot(), "t.tar");
		TarOutputStream tos = new TarOutputStream(new FileOutputStream(tar));
		// The header is taken from the file, under the given entry name.
		tos.putNextEntry(new TarEntry(src.getParentFile(), "td/"));
		tos.putNextEntry(new TarEntry(src, "td/a.txt"));
		tos.write("tar".getBytes());
		tos.close();
		run(open(tar), R.string.objaction_untar, (String) null);
		assertEquals("tar", read(new File(tmp.getRoot(), "td/a.txt")));
	}

	@Test
	public void unrarExtractsAStoredArchiveIntoItsFolders() throws Exception {
		byte[] data = "stored in rar".getBytes();
		CRC32 crc = new CRC32();
		crc.update(data);
		ByteArrayOutputStream rar = new ByteArrayOutputStream();
		rar.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 }); // marker block
		rarBlock(rar, 0x73, 0, new byte[6]); // archive header
		// The folder entry precedes its file, as in the zip and tar cases.
		rarBlock(rar, 0x74, 0x80e0, rarFileHead("rd", 0, 0, 0x41ed)); // folder entry
		rarBlock(rar, 0x74, 0x8000, rarFileHead("rd\\a.txt", data.length, crc.getValue(), 0x81a4)); // RAR keeps paths with \
		// A stored entry's bytes follow its header directly.
		rar.write(data);
		rarBlock(rar, 0x7b, 0x4000, new byte[0]); // end of archive
		File f = new File(tmp.getRoot(), "r.rar");
		Files.write(f.toPath(), rar.toByteArray());
		run(open(f), R.string.objaction_unrar, (String) null);
		assertEquals("stored in rar", read(new File(tmp.getRoot(), "rd/a.txt")));
	}

	/** A RAR 1.5-4.x block: CRC16 (low half of CRC32 from the type on), type, flags, size, rest. */
	static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest) {
		// Seven header bytes, 2 of CRC then 1 type, 2 flags and 2 size, followed by rest; an empty
		// rest gives a 7-byte block.
		ByteBuffer b = ByteBuffer.allocate(7 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
		// Skips the CRC slot, filled once the rest is written.
		b.position(2);
		b.put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
		CRC32 crc = new CRC32();
		// Covers the 5 header bytes after the CRC plus rest.
		crc.update(b.array(), 2, rest.length + 5);
		// Absolute put writes the low 16 bits into the reserved slot without moving the position.
		b.putShort(0, (short) crc.getValue());
		out.write(b.array(), 0, b.capacity());
	}

	/** A stored (method 0x30), Unix-host file header after its first 7 bytes. */
	static byte[] rarFileHead(String name, int size, long crc, int attr) {
		// 25 fixed bytes: two 4-byte sizes, host, 4-byte CRC, 4-byte time, version, method, 2-byte
		// name length and 4-byte attributes.
		ByteBuffer b = ByteBuffer.allocate(25 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
		// Size is written twice since a stored entry's packed and unpacked sizes are equal.
		b.putInt(size).putInt(size).put((byte) 3).putInt((int) crc).putInt(0x00210000)
				.put((byte) 20).put((byte) 0x30).putShort((short) name.length()).putInt(attr)
				.put(name.getBytes());
		return b.array();
	}

	@Test
	public void encryptThenDecrypt() throws Exception {
		File f = file("notes.txt", "my secret notes");
		run(open(f), R.string.objaction_encrypt, "pw1");
		// Encryption writes alongside the original with ".enc" appended.
		File enc = new File(tmp.getRoot(), "notes.txt.enc");
		// Longer than 8 bytes means cipher text follows the salt.
		assertTrue(enc.length() > 8);
		f.delete();
		run(open(enc), R.string.objaction_decrypt, "pw1");
		assertEquals("my secret notes", read(f));
	}

	@Test
	public void decryptWithAWrongPasswordFails() throws Exception {
		File enc = new File(tmp.getRoot(), "notes.txt.enc");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[8]);
		out.write(pbe(Cipher.ENCRYPT_MODE, "right", new byte[8], "my secret notes".getBytes()));
		Files.write(enc.toPath(), out.toByteArray());
		// A wrong password must end in the abort toast rather than a written file.
		run(open(enc), R.string.objaction_decrypt, "wrong");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Decryption aborted"));
	}

	@Test
	public void zipOrTarThenEncrypt() throws Exception {
		File dir = file("docs/a.txt", "aaa").getParentFile();
		run(open(dir), R.string.objaction_compenc, "pw");
		// Only the encrypted archive is left; the intermediate one is removed.
		assertFalse(new File(tmp.getRoot(), "docs.zip").exists());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
				decrypt(new File(tmp.getRoot(), "docs.zip.enc"), "pw")));
		// Entry names start with the folder's own name.
		assertEquals("docs/a.txt", zip.getNextEntry().getName());

		run(open(dir), R.string.objaction_tarenc, "pw");
		assertFalse(new File(tmp.getRoot(), "docs.tar").exists());
		TarInputStream tar = new TarInputStream(new ByteArrayInputStream(
				decrypt(new File(tmp.getRoot(), "docs.tar.enc"), "pw")));
		assertEquals("docs/a.txt", tar.getNextEntry().getName());
	}

	@Test
	public void setAsRingtone() throws Exception {
		LaunchersTest.MediaStand.rows.clear();
		// Registered under the media store's authority so the screen's insert reaches MediaStand.
		Robolectric.setupContentProvider(LaunchersTest.MediaStand.class, MediaStore.AUTHORITY);
		File song = file("song.mp3", "ID3");
		run(open(song), R.string.objaction_setring, (String) null);
		assertEquals("Ringtone set successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals(song.getAbsolutePath(), LaunchersTest.MediaStand.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(LaunchersTest.MediaStand.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		// The setting is the file's media content uri plus "/1", the id MediaStand gave its first
		// row.
		assertEquals(MediaStore.Audio.Media.getContentUriForPath(song.getAbsolutePath()) + "/1",
				Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(),
						Settings.System.RINGTONE));
	}

	@Test
	public void installAnApk() throws Exception {
		File apk = file("app.apk", "PK");
		ObjectAction screen = run(open(apk), R.string.objaction_installapp, (String) null);
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install is handed to the system as a view of the file with the package-archive type.
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void sendAFileAPictureAndMediaByMail() throws Exception {
		String[][] cases = { { "notes.txt", "text/plain" }, { "photo.jpg", "image/jpeg" },
				{ "song.mp3", "audio/mp3" } };
		int[] rows = { R.string.objaction_mailfile, R.string.objaction_mailpic, R.string.objaction_mailmedia };
		// Each mail row wraps a send in a chooser, with the type matching the file's kind and the
		// file as the stream.
		for (int i = 0; i < 3; i++) {
			File f = file(cases[i][0], "data");
			ObjectAction screen = run(open(f), rows[i]);
			Intent chooser = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(cases[i][1], send.getType());
			assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
		}
	}

	static void deleteAll(File f) {
		File[] kids = f.listFiles();
		// listFiles is null for a plain file, which ends the recursion.
		if (kids != null) {
			for (File k : kids) {
				deleteAll(k);
			}
		}
		// Children go first because a folder can only be deleted once empty.
		f.delete();
	}
}
