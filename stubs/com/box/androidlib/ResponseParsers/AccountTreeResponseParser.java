/*
 * Stand-in for the Box SDK's folder-listing answer (com.box.androidlib), which is not served.
 * getFolder() is null when the folder asked for does not exist.
 */
package com.box.androidlib.ResponseParsers;

import com.box.androidlib.DAO.BoxFolder;

public class AccountTreeResponseParser {

	private final BoxFolder folder;

	public AccountTreeResponseParser(BoxFolder folder) {
		this.folder = folder;
	}

	public BoxFolder getFolder() {
		return folder;
	}
}
