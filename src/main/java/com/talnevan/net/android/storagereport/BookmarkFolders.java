package com.talnevan.net.android.storagereport;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

/**
 * Lists the bookmark folders of bookmarksfolderv1, as SongBookmarkFolders does, and opens Bookmarks
 * for the folder picked.
 */
public class BookmarkFolders extends SongBookmarkFolders
{
    @Override
	public void onListItemClick(ListView lview, View view, int position, long id) {
		Cursor cursor = (Cursor)myadapter.getItem(position);
		String folder = cursor.getString(cursor.getColumnIndex("folder"));

		Intent intent = new Intent(this, Bookmarks.class);
		// The folder name travels under the key "Folder", and the receiving screen must read that
		// exact key.
		intent.putExtra("Folder", folder);
		startActivity(intent);
	}
}
