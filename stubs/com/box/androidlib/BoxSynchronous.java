/*
 * Stand-in for the Box SDK's blocking client (com.box.androidlib), which is not served: it lists
 * and makes folders in the local account folder Box describes.
 */
package com.box.androidlib;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseParsers.AccountTreeResponseParser;
import com.box.androidlib.ResponseParsers.FolderResponseParser;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class BoxSynchronous {

	private BoxSynchronous() {
	}

	public static BoxSynchronous getInstance(String apiKey) {
		return new BoxSynchronous();
	}

	/**
	 * Lists the folder folderId: "onelevel" leaves out the contents of its subfolders, "nofiles"
	 * leaves out files.
	 */
	public AccountTreeResponseParser getAccountTree(String authToken, long folderId, String[] params)
			throws IOException {
		File root = Box.account(authToken);
		List<String> options = Arrays.asList(params);
		File folder = Box.find(root, root, folderId);
		if (folder == null || !folder.isDirectory()) {
			return new AccountTreeResponseParser(null);
		}
		return new AccountTreeResponseParser(folder(root, folder, !options.contains("onelevel"),
				!options.contains("nofiles"), true));
	}

	/**
	 * Makes the folder name in parentFolderId, or finds it there.
	 */
	public FolderResponseParser createFolder(String authToken, long parentFolderId, String name, boolean share)
			throws IOException {
		// share is ignored here; the Box SDK shares the new folder when it is true.
		File root = Box.account(authToken);
		File parent = Box.find(root, root, parentFolderId);
		if (parent == null || !parent.isDirectory()) {
			return new FolderResponseParser(null);
		}
		File dir = new File(parent, name);
		if (!dir.isDirectory() && !dir.mkdir()) {
			return new FolderResponseParser(null);
		}
		return new FolderResponseParser(folder(root, dir, false, false, false));
	}

	private static BoxFolder folder(File root, File dir, boolean deep, boolean files, boolean contents) {
		BoxFolder folder = new BoxFolder(Box.idOf(root, dir), dir.getName());
		File[] entries = contents ? dir.listFiles() : null;
		if (entries != null) {
			for (File entry : entries) {
				if (entry.isDirectory()) {
					folder.getFoldersInFolder().add(folder(root, entry, deep, files, deep));
				} else if (files) {
					folder.getFilesInFolder().add(new BoxFile(Box.idOf(root, entry), entry.getName(), entry.length()));
				}
			}
		}
		return folder;
	}
}
