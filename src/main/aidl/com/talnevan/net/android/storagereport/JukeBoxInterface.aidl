package com.talnevan.net.android.storagereport;

/** The calls JukeBoxUI makes on JukeBoxService's playlist and player. */
interface JukeBoxInterface {
	void clearPlaylist();
	void addSongPlaylist(String song);
	void playFile(int position);
	void pause();
	void resume();
	void stop();
	void skipForward();
	void skipBack();
}
