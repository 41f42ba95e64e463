/*
 * Stand-in for the Box SDK's folder record (com.box.androidlib), which is not served: a folder
 * with the subfolders and files a listing asked for.
 */
package com.box.androidlib.DAO;

import java.util.ArrayList;

public class BoxFolder {

	private final long id;
	private final String name;
	private final ArrayList<BoxFolder> folders = new ArrayList<BoxFolder>();
	private final ArrayList<BoxFile> files = new ArrayList<BoxFile>();

	public BoxFolder(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getFolderName() {
		return name;
	}

	public ArrayList<BoxFolder> getFoldersInFolder() {
		return folders;
	}

	public ArrayList<BoxFile> getFilesInFolder() {
		return files;
	}
}
