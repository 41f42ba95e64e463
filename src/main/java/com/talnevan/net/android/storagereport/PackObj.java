/*
 * Holds one package's name, version name, source directory and icon, with a null or empty version
 * name stored as "UNKNOWN".
 */
package com.talnevan.net.android.storagereport;

import android.graphics.drawable.Drawable;

public class PackObj {
	public PackObj(String _name, String _verName, String _srcDir, Drawable _icon) {
		this.name = _name;
		this.srcDir = _srcDir;
		// absPath starts null and verCode is not set by the constructor.
		this.absPath = null;
		this.icon = _icon;
		if (_verName == null || _verName.equals("")){
			this.verName = "UNKNOWN";
		}else{
			this.verName = _verName;
		}
	}
	Drawable	icon;
	public String name;
	public int verCode;
	public String verName, srcDir;
	public String absPath;
	}
