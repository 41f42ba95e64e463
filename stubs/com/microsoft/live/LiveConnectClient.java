/*
 * Stand-in for the Live SDK's REST client (com.microsoft.live), which is not served and whose
 * server can't be had. It answers the app's requests from the session's local account folder:
 * "me/skydrive" is that folder, me/skydrive/my_documents, my_photos and public_documents are its
 * Documents, Pictures and Public folders, and each file or folder has the id "file." or "folder."
 * followed by its path in the account. GET <folder>/files lists a folder as
 * {"data": [{"id", "name", "type", "size"}]}, POST <folder> with a "name" makes a folder there,
 * and a request that can't be met answers {"error": {"code", "message"}}. Uploads and downloads
 * copy the bytes on a thread of their own, report progress and end with one final callback.
 */
package com.microsoft.live;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveConnectClient {

	static final Map<String, String> FOLDERS = new HashMap<String, String>();
	static {
		FOLDERS.put("my_documents", "Documents");
		FOLDERS.put("my_photos", "Pictures");
		FOLDERS.put("public_documents", "Public");
	}

	private final File account;

	public LiveConnectClient(LiveConnectSession session) {
		account = session.account;
	}

	public LiveOperation get(String path) throws LiveOperationException {
		// Only folder listings are answered here. A plain id or me/skydrive gives
		// resource_not_found, though the Live service returns that item's properties.
		File folder = path.endsWith("/files") ? resolve(path.substring(0, path.length() - 6)) : null;
		File[] entries = folder == null ? null : folder.listFiles();
		if (entries == null) {
			return new LiveOperation(error("resource_not_found", path + " was not found."));
		}
		List<JSONObject> data = new ArrayList<JSONObject>();
		for (File entry : entries) {
			data.add(entry(entry));
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("data", new JSONArray(data));
		return new LiveOperation(new JSONObject(answer));
	}

	public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
		File parent = resolve(path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
		if (parent == null || !parent.isDirectory()) {
			return new LiveOperation(error("resource_not_found", path + " was not found."));
		}
		File folder = new File(parent, body.optString("name"));
		if (folder.exists()) {
			return new LiveOperation(error("resource_already_exists", folder.getName() + " already exists."));
		}
		if (!folder.mkdir()) {
			return new LiveOperation(error("request_failed", folder.getName() + " could not be created."));
		}
		return new LiveOperation(entry(folder));
	}

	/**
	 * Copies file into the folder path under filename, replacing a file of that name.
	 */
	public LiveOperation uploadAsync(final String path, final String filename, final File file,
			OverwriteOption overwrite, final LiveUploadOperationListener listener, Object userState) {
		final LiveOperation operation = new LiveOperation(null);
		final File folder = resolve(path);
		new Transfer(operation) {
			void progress(int totalBytes, int bytesRemaining) {
				listener.onUploadProgress(totalBytes, bytesRemaining, operation);
			}

			public void run() {
				try {
					if (folder == null || !folder.isDirectory()) {
						operation.result = error("resource_not_found", path + " was not found.");
					} else {
						File target = new File(folder, filename);
						copy(file, target);
						operation.result = entry(target);
					}
				} catch (LiveOperationException e) {
					listener.onUploadFailed(e, operation);
					return;
				}
				listener.onUploadCompleted(operation);
			}
		}.start();
		return operation;
	}

	/**
	 * Copies the file path, "<file id>/content", into file.
	 */
	public LiveDownloadOperation downloadAsync(final String path, final File file,
			final LiveDownloadOperationListener listener) {
		final LiveDownloadOperation operation = new LiveDownloadOperation();
		final File source = path.endsWith("/content") ? resolve(path.substring(0, path.length() - 8)) : null;
		new Transfer(operation) {
			void progress(int totalBytes, int bytesRemaining) {
				listener.onDownloadProgress(totalBytes, bytesRemaining, operation);
			}

			public void run() {
				try {
					if (source == null || !source.isFile()) {
						throw new LiveOperationException(path + " was not found.");
					}
					copy(source, file);
				} catch (LiveOperationException e) {
					listener.onDownloadFailed(e, operation);
					return;
				}
				listener.onDownloadCompleted(operation);
			}
		}.start();
		return operation;
	}

	private File resolve(String path) {
		if (path.equals("me/skydrive")) {
			return account;
		}
		if (path.startsWith("me/skydrive/")) {
			String folder = FOLDERS.get(path.substring("me/skydrive/".length()));
			return folder == null ? null : new File(account, folder);
		}
		if (path.startsWith("folder.") || path.startsWith("file.")) {
			return new File(account, path.substring(path.indexOf('.') + 1));
		}
		return null;
	}

	private JSONObject entry(File file) {
		String type = file.isDirectory() ? "folder" : "file";
		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put("id", type + "." + file.getPath().substring(account.getPath().length() + 1));
		entry.put("name", file.getName());
		entry.put("type", type);
		entry.put("size", file.length());
		return new JSONObject(entry);
	}

	private static JSONObject error(String code, String message) {
		Map<String, Object> error = new HashMap<String, Object>();
		error.put("code", code);
		error.put("message", message);
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("error", new JSONObject(error));
		return new JSONObject(answer);
	}

	private abstract static class Transfer extends Thread {
		private final LiveOperation operation;

		Transfer(LiveOperation operation) {
			this.operation = operation;
		}

		abstract void progress(int totalBytes, int bytesRemaining);

		/**
		 * Copies from into to. A cancelled or failed copy leaves no part of to behind.
		 */
		void copy(File from, File to) throws LiveOperationException {
			OutputStream out = null;
			try {
				InputStream in = new FileInputStream(from);
				try {
					out = new FileOutputStream(to);
					int total = (int) from.length();
					int bytes = 0;
					byte[] buffer = new byte[8192];
					int len;
					while (!operation.cancelled && (len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
						bytes += len;
						progress(total, total - bytes);
					}
				} finally {
					in.close();
					if (out != null) {
						out.close();
					}
				}
				if (operation.cancelled) {
					throw new IOException("The operation was cancelled.");
				}
			} catch (IOException e) {
				if (out != null) {
					to.delete();
				}
				throw new LiveOperationException(e.getMessage());
			}
		}
	}
}
