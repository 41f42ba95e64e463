package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One row of the file lists: a file or folder with its size, and for cloud files the name shown,
 * the cloud id and an optional thumbnail.
 */
public class DirObj {
	String name;
	String displayname;
	String fileid;
	/** For a Google Drive file, the address its bytes are downloaded from. */
	String url;
	long size;
	long lastModified;
	boolean isDir;
	Drawable icon;

	public DirObj(String name, long size) {
		this.name = name;
		this.size = size;
	}

	public DirObj(String name, long size, boolean isDir) {
		this(name, size);
		this.isDir = isDir;
	}

	public DirObj(String name, long size, long lastModified) {
		this(name, size);
		this.lastModified = lastModified;
	}

	/**
	 * A cloud file: the path shown in the list, its plain name, a thumbnail (or null), the cloud's
	 * id for it and its size.
	 */
	public DirObj(String displayname, String name, Drawable icon, String fileid, long size) {
		// Name and size go through the base constructor. displayname can differ from name, for
		// example a path shown for a plain file name.
		this(name, size);
		this.displayname = displayname;
		this.icon = icon;
		this.fileid = fileid;
	}

	/**
	 * The MIME type of a file name by its extension; any other name gets the
	 * wildcard type that matches every viewer.
	 */
	static String getMimeType(String fileName) {
		String type = null;
		// Only the last extension counts, so "a.tar.gz" looks up "gz". A name ending in a dot
		// looks up "" and gets the wildcard.
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					fileName.substring(dot + 1).toLowerCase(Locale.US));
		}
		return type != null ? type : "*/*";
	}

	/**
	 * Writes the files into the zip file zipFile, each under its own name. Returns 0 on success and
	 * 1 on failure, which is also shown on the activity.
	 */
	static int zipIt(final Activity activity, String zipFile, ArrayList<File> files) {
		// Each file is copied in 8 KB chunks, so a large file never has to fit in memory.
		byte[] buffer = new byte[8192];
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				for (File file : files) {
					// Entries are flat and keyed by file name only. Two files with the same name
					// make putNextEntry throw, and the whole call returns 1.
					zos.putNextEntry(new ZipEntry(file.getName()));
					InputStream in = new FileInputStream(file);
					try {
						int len;
						while ((len = in.read(buffer)) > 0) {
							zos.write(buffer, 0, len);
						}
					} finally {
						// This inner finally closes each input, and the outer one closes the zip
						// even when a copy fails.
						in.close();
					}
					zos.closeEntry();
				}
			} finally {
				zos.close();
			}
			return 0;
		} catch (final Exception e) {
			// This is called from a background thread, so the toast is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, "Failed to create the zip file. Error: " + e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			});
			return 1;
		}
	}
}
