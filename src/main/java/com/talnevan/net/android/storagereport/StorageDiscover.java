package com.talnevan.net.android.storagereport;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Finds the mounted storage volumes: the primary external storage when it is mounted, then every
 * removable or emulated volume mounted under /storage or /mnt.
 */
public class StorageDiscover {
	/**
	 * After a run that does not throw, count always equals paths.length. If reading /proc/mounts
	 * fails, both keep their previous values.
	 */
	static int count = 0;
	static String[] paths = new String[0];

	static void determineStorageOptions() throws Exception {
		ArrayList<String> found = new ArrayList<String>();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			found.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		// Each line of /proc/mounts: device, mount point, file system type, options, ...
		BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.split(" ");
				// Field 2 is the file system type. Short lines and other file systems are skipped.
				if (parts.length < 3 || !parts[2].matches("vfat|exfat|fuse|sdcardfs")) {
					continue;
				}
				String mountPoint = parts[1];
				File dir = new File(mountPoint);
				// The contains check keeps a mount point that is listed twice, or that equals the
				// primary path, from being added twice.
				if ((mountPoint.startsWith("/storage/") || mountPoint.startsWith("/mnt/"))
						&& dir.isDirectory() && dir.canRead() && !found.contains(mountPoint)) {
					found.add(mountPoint);
				}
			}
		} finally {
			in.close();
		}

		paths = found.toArray(new String[found.size()]);
		count = paths.length;
	}
}
