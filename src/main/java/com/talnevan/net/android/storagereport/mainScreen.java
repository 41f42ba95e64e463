/*
 * Unlocks or creates the vault held in passwordStaticData. onStart looks for the vault file in app
 * storage and switches the screen between create mode, which shows a confirmation field, and open
 * mode. onClick checks the fields and stores the master password. For a new vault it also seeds
 * the lists. OpenVaultTask then writes or reads the file off the main thread. A receiver sets the
 * shared screenoff flag whenever the screen turns off, and a successful unlock clears it.
 */
package com.talnevan.net.android.storagereport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Entry screen of the password vault: with no vault file yet it asks for a new master password
 * and creates the vault, otherwise it opens the vault with the master password; then it starts
 * mainMenu.
 */
public class mainScreen extends BaseActivity implements View.OnClickListener {

	EditText passfld, confirmfld;
	Button login_btn;
	boolean newVault;

	/**
	 * The open vault the vault screens share. The file holds an 8 byte salt, then the encrypted
	 * lists (PBEWithMD5AndDES keyed by the master password, as ObjectAction encrypts files).
	 */
	public static class passwordStaticData {
		/**
		 * Written first in the plain data and checked first on reading, so a wrong password whose
		 * decryption happens not to fail on padding is still rejected.
		 */
		static final String VAULT_MAGIC = "PasswordVault1";

		/**
		 * Set by onStart; both file methods open app-private files through it, so they must not
		 * run before a mainScreen has started.
		 */
		static Context context;
		static boolean screenoff = false;
		static ArrayList<String> categoryList = new ArrayList<String>();
		static ArrayList<passwordEelem> passwordList = new ArrayList<passwordEelem>();
		static String encryptedFile = "passwordvault.enc";
		/**
		 * The master password in plain text, the only key source for vaultCipher; onClick sets it
		 * before any file work.
		 */
		static String password;

		/**
		 * Derives a key from the master password and binds it to the given salt with 100
		 * iterations; decryption needs the same password and the same salt that encryption used.
		 */
		static Cipher vaultCipher(int mode, byte[] salt) throws Exception {
			SecretKey passwordKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
					.generateSecret(new PBEKeySpec(password.toCharArray()));
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(mode, passwordKey, new PBEParameterSpec(salt, 100));
			return cipher;
		}

		/** Writes both lists to encryptedFile under the master password; 0 on success. */
		static synchronized int createPasswordFile() {
			try {
				ByteArrayOutputStream plain = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(plain);
				// Plain layout: the magic string, the category count and names, the entry count,
				// then six modified UTF-8 strings per entry in the fixed order parsePasswordFile
				// reads back.
				out.writeUTF(VAULT_MAGIC);
				out.writeInt(categoryList.size());
				for (String category : categoryList) {
					out.writeUTF(category);
				}
				out.writeInt(passwordList.size());
				for (passwordEelem elem : passwordList) {
					out.writeUTF(elem.category);
					out.writeUTF(elem.description);
					out.writeUTF(elem.userid);
					out.writeUTF(elem.password);
					out.writeUTF(elem.comments);
					out.writeUTF(elem.modifydate);
				}
				// A fresh random salt is made on every save and stored ahead of the ciphertext, so
				// reading can rebuild the same key.
				byte[] salt = new byte[8];
				new SecureRandom().nextBytes(salt);
				byte[] data = vaultCipher(Cipher.ENCRYPT_MODE, salt).doFinal(plain.toByteArray());

				// MODE_PRIVATE replaces any earlier file, so the vault is rewritten whole on each
				// save.
				FileOutputStream outFile = context.openFileOutput(encryptedFile, Context.MODE_PRIVATE);
				outFile.write(salt);
				outFile.write(data);
				outFile.close();
			} catch (Exception e) {
				// Any exception gives 1, including a null field in an entry, since writeUTF throws
				// on null.
				return 1;
			}
			return 0;
		}

		/**
		 * Reads encryptedFile with the master password back into the same two lists; 0 on success,
		 * 1 (lists untouched) on a wrong password or a damaged or missing file.
		 */
		static synchronized int parsePasswordFile() {
			// Parses into local lists and copies them into the shared lists only after the whole
			// file has been read.
			ArrayList<String> categories = new ArrayList<String>();
			ArrayList<passwordEelem> passwords = new ArrayList<passwordEelem>();
			try {
				FileInputStream inFile = context.openFileInput(encryptedFile);
				// Reads the whole file at once; its first 8 bytes are the salt and the rest is
				// ciphertext.
				byte[] data = new byte[(int) inFile.getChannel().size()];
				new DataInputStream(inFile).readFully(data);
				inFile.close();

				// A wrong password usually fails here at doFinal with a padding error and ends in
				// the catch.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						vaultCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 8)).doFinal(data, 8, data.length - 8)));
				if (!in.readUTF().equals(VAULT_MAGIC)) {
					return 1;
				}
				// Each count is read before its items; a count of 0 or below reads none.
				for (int i = in.readInt(); i > 0; i--) {
					categories.add(in.readUTF());
				}
				for (int i = in.readInt(); i > 0; i--) {
					passwordEelem elem = new passwordEelem(in.readUTF(), in.readUTF(), in.readUTF(),
							in.readUTF(), in.readUTF(), in.readUTF());
					// Records the entry's position in the new list, e.g. the third entry read gets
					// 2.
					elem.index = passwords.size();
					passwords.add(elem);
				}
			} catch (Exception e) {
				return 1;
			}
			categoryList.clear();
			categoryList.addAll(categories);
			passwordList.clear();
			passwordList.addAll(passwords);
			return 0;
		}
	}

	/** ACTION_SCREEN_OFF reaches only receivers registered at run time. */
	BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			passwordStaticData.screenoff = true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainscreen);

		passfld = (EditText) findViewById(R.id.vaultpassword);
		confirmfld = (EditText) findViewById(R.id.vaultpassword2);
		login_btn = (Button) findViewById(R.id.vaultlogin);
		login_btn.setOnClickListener(this);

		// Registered in onCreate and unregistered in onDestroy, so the flag is kept up while this
		// activity exists, even when other screens are in front.
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed on every start so the static file methods use the live activity.
		passwordStaticData.context = this;
		// Checked on each start, so once a vault has been created, coming back here shows open
		// mode.
		newVault = !getFileStreamPath(passwordStaticData.encryptedFile).exists();
		confirmfld.setVisibility(newVault ? View.VISIBLE : View.GONE);
		login_btn.setText(newVault ? R.string.vault_create : R.string.vault_open);
		// Both fields are cleared whenever the screen returns, so the master password must be
		// typed again.
		passfld.setText("");
		confirmfld.setText("");
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(screenOffReceiver);
		super.onDestroy();
	}

	public void onClick(View v) {
		String password = passfld.getText().toString();
		if (password.equals("")) {
			Toast.makeText(getApplicationContext(), "Master password not specified.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (newVault && !password.equals(confirmfld.getText().toString())) {
			Toast.makeText(getApplicationContext(),
					"Error: Master Password and Confirmation Password do not match!", Toast.LENGTH_LONG).show();
			return;
		}
		// Set before the task starts because both file methods key their cipher from this field.
		passwordStaticData.password = password;
		if (newVault) {
			// A new vault starts with one General category and no entries; createPasswordFile then
			// saves exactly this.
			passwordStaticData.categoryList.clear();
			passwordStaticData.categoryList.add("General");
			passwordStaticData.passwordList.clear();
		}
		new OpenVaultTask().execute();
	}

	private class OpenVaultTask extends AsyncTask<Void, Integer, Long> {
		@Override
		protected Long doInBackground(Void... urls) {
			// Runs off the main thread; the 0 or 1 from either file method is widened to Long, and
			// only 0 counts as success.
			return (long) (newVault ? passwordStaticData.createPasswordFile() : passwordStaticData.parsePasswordFile());
		}

		@Override
		protected void onPostExecute(Long result) {
			if (result != 0) {
				Toast.makeText(getApplicationContext(), newVault ? "Error: Failed to create the Password Vault."
						: "Wrong master password or damaged vault file!", Toast.LENGTH_LONG).show();
				return;
			}
			// Cleared on each successful unlock, before mainMenu starts.
			passwordStaticData.screenoff = false;
			startActivity(new Intent(mainScreen.this, mainMenu.class));
		}
	}
}
