/*
 * Stand-in for the Box SDK's create-folder answer (com.box.androidlib), which is not served.
 * getFolder() is null when the folder could not be made.
 */
package com.box.androidlib.ResponseParsers;

import com.box.androidlib.DAO.BoxFolder;

public class FolderResponseParser {

	private final BoxFolder folder;

	public FolderResponseParser(BoxFolder folder) {
		this.folder = folder;
	}

	public BoxFolder getFolder() {
		return folder;
	}
}
