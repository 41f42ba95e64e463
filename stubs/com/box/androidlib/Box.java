/*
 * Stand-in for the Box SDK's client (com.box.androidlib), which is not served and whose server
 * can't be had. A Box account is a local folder, and the auth token BoxAuthentication hands out
 * is that folder's path (<app files dir>/box). Folder id 0 is the account's root; every other
 * file and folder has a fixed id made from its path inside the account. Uploads and downloads
 * copy the bytes on a thread of their own, report progress and end with one final callback.
 */
package com.box.androidlib;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.Utils.Cancelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Box {

	private Box() {
	}

	public static Box getInstance(String apiKey) {
		return new Box();
	}

	/**
	 * Copies file into the folder destinationId under filename, replacing a file of that name.
	 */
	public Cancelable upload(final String authToken, String action, final File file, final String filename,
			final long destinationId, final FileUploadListener listener) {
		Transfer upload = new Transfer() {
			void progress(long bytes) {
				listener.onProgress(bytes);
			}

			public void run() {
				try {
					File root = account(authToken);
					File folder = find(root, root, destinationId);
					if (folder == null || !folder.isDirectory()) {
						throw new IOException("No Box folder with id " + destinationId);
					}
					File target = new File(folder, filename);
					if (copy(file, target)) {
						listener.onComplete(new BoxFile(idOf(root, target), filename, target.length()), "upload_ok");
					} else {
						listener.onComplete(null, "upload_cancelled");
					}
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		};
		upload.start();
		return upload;
	}

	/**
	 * Copies the file fileId into destinationFile; every failure comes back through onIOException.
	 */
	public Cancelable download(final String authToken, final long fileId, final File destinationFile,
			Long versionId, final FileDownloadListener listener) {
		Transfer download = new Transfer() {
			void progress(long bytes) {
				listener.onProgress(bytes);
			}

			public void run() {
				try {
					File root = account(authToken);
					File file = find(root, root, fileId);
					if (file == null || !file.isFile()) {
						throw new FileNotFoundException("No Box file with id " + fileId);
					}
					listener.onComplete(copy(file, destinationFile) ? "download_ok" : "download_cancelled");
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		};
		download.start();
		return download;
	}

	static File account(String authToken) throws IOException {
		File root = authToken == null ? null : new File(authToken);
		if (root == null || !root.isDirectory()) {
			throw new IOException("Not signed in to Box");
		}
		return root;
	}

	static long idOf(File root, File entry) {
		if (entry.equals(root)) {
			return 0;
		}
		String path = entry.getPath().substring(root.getPath().length() + 1);
		return UUID.nameUUIDFromBytes(path.getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
	}

	/**
	 * The file or folder under entry whose id is id, or null.
	 */
	static File find(File root, File entry, long id) {
		if (idOf(root, entry) == id) {
			return entry;
		}
		File[] entries = entry.listFiles();
		if (entries != null) {
			for (File sub : entries) {
				File found = find(root, sub, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private abstract static class Transfer extends Thread implements Cancelable {
		private volatile boolean cancelled;

		public boolean cancel() {
			cancelled = true;
			return true;
		}

		abstract void progress(long bytes);

		/**
		 * Copies from into to; false when cancelled. A cancelled or failed copy leaves no part of
		 * to behind.
		 */
		boolean copy(File from, File to) throws IOException {
			boolean done = false;
			InputStream in = new FileInputStream(from);
			OutputStream out = null;
			try {
				out = new FileOutputStream(to);
				byte[] buffer = new byte[8192];
				long bytes = 0;
				int len;
				while (!cancelled && (len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
					bytes += len;
					progress(bytes);
				}
				done = !cancelled;
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
				if (!done) {
					to.delete();
				}
			}
			return done;
		}
	}
}
