package com.talnevan.net.android.storagereport;

// This class is used to hold FTP download list object status
public class FTPObj {
	public String name;
	public int status;
	static int COMPLETED = 1;
	static int PENDING = 2;
	static int INPROGRESS = 3;
	static int FAILED = 4;
	static int SKIPPED = 5;
	public FTPObj(String _name, int _status) {
		this.name = _name;
		this.status = _status;
	}
}
