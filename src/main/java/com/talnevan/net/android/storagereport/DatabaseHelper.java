/*
 * Creates and upgrades the SQLite database for bookmarks: a folder table seeded with a "default"
 * row and a bookmark table where an object name appears at most once per folder.
 */
package com.talnevan.net.android.storagereport;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/* Database helper class */

public class DatabaseHelper extends SQLiteOpenHelper {
	
private static final String DATABASE_NAME = "storagereport";
		
	public DatabaseHelper(Context context) {
        // Version 1; onUpgrade runs when this number is higher than the stored one.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Dropping first lets onUpgrade call onCreate after renaming the old tables.
    	db.execSQL("drop index if exists bookmarksv1_idx ");
    	db.execSQL("drop table if exists bookmarksv1");
    	db.execSQL("drop table if exists bookmarksfolderv1");
    	
    	db.execSQL("create table bookmarksv1 (_id integer primary key autoincrement, objname TEXT, folder TEXT);");
    	db.execSQL("create table bookmarksfolderv1 (_id integer primary key autoincrement, folder TEXT unique);");
    	// Rejects a second bookmark with the same object name in the same folder.
    	db.execSQL("create unique index bookmarksv1_idx ON bookmarksv1(objname, folder);");
    	ContentValues cv = new ContentValues(1);
    	cv.put("folder", "default");
    	db.insert("bookmarksfolderv1", "folder", cv);
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
    	super.onOpen(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int OldVersion, int newVersion) {
    	// Renaming keeps old rows while onCreate builds fresh tables; clearing stale _old tables
    	// first keeps the renames from failing.
    	db.execSQL("drop table if exists bookmarksfolderv1_old");
    	db.execSQL("alter table bookmarksfolderv1 rename to bookmarksfolderv1_old");
    	db.execSQL("drop table if exists bookmarksv1_old");
    	db.execSQL("alter table bookmarksv1 rename to bookmarksv1_old");
    	onCreate(db);
    	// select * copies columns by position, so the old and new tables must keep the same column
    	// order and count; an old row replaces the fresh "default" row where their _id or name meet.
    	db.execSQL("insert or replace into bookmarksfolderv1 select * from bookmarksfolderv1_old");
    	db.execSQL("drop table if exists bookmarksfolderv1_old");
    	// The fresh bookmark table starts empty, so a plain insert is enough here.
    	db.execSQL("insert into bookmarksv1 select * from bookmarksv1_old");
    	db.execSQL("drop table if exists bookmarksv1_old");
    }
}
