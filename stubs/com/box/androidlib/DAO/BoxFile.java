/*
 * Stand-in for the Box SDK's file record (com.box.androidlib), which is not served.
 */
package com.box.androidlib.DAO;

public class BoxFile {

	private final long id;
	private final String name;
	private final long size;

	public BoxFile(long id, String name, long size) {
		this.id = id;
		this.name = name;
		this.size = size;
	}

	public long getId() {
		return id;
	}

	public String getFileName() {
		return name;
	}

	public long getSize() {
		return size;
	}
}
