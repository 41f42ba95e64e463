/*
 * Drives the jukebox screens and JukeBoxService under Robolectric with external storage in a
 * temporary folder, capturing each MediaPlayer the shadow creates so assertions can read what is
 * playing. Songs are picked through SongSelection or the bookmark screens, which save the pick
 * under "SONGLIST" in the "JUKEBOX" preferences as newline-terminated paths; the tests then return
 * to JukeBoxUI and check its rows and the player. JukeBoxUI is bound to the real service built in
 * setUp, and some tests call that service's interface directly. Helpers that open a started screen
 * must follow the click that started it, and firstPlay must come before later plays so only the
 * first bind succeeds.
 */
package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class JukeboxTest {

	/**
	 * Duration every registered song reports to the shadow player; idling the looper SONG_MS + 100
	 * ms lets the current song reach its end.
	 */
	private static final int SONG_MS = 60000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared application context: preferences, bind wiring and started-service shadows all go
	 * through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Always the most recently created MediaPlayer, set by the create listener, so assertions
	 * follow a player the service replaces.
	 */
	private MediaPlayer player;
	private JukeBoxService service;
	/**
	 * Kept as a controller so tests can pause, stop, restart and resume JukeBoxUI around the
	 * screens it opens.
	 */
	private ActivityController<JukeBoxUI> ui;

	@Before
	public void setUp() {
		// Every file song() writes lands under this root, so the pickers find them there.
		ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each new MediaPlayer overwrites player, so a later assertion never reads an older one.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		// The service JukeBoxUI binds to: the real JukeBoxService and its binder.
		service = Robolectric.buildService(JukeBoxService.class).create().get();
		// A bindService to this component then receives this service's binder, so the UI and the
		// direct interface calls in later tests act on one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, JukeBoxService.class), service.onBind(null));
		// Built only after the bind wiring, since setup runs the whole create, start and resume
		// sequence.
		ui = Robolectric.buildActivity(JukeBoxUI.class).setup();
	}

	/** An audio file on external storage that the MediaPlayer knows, older by ageMs. */
	private String song(String name, long ageMs) throws Exception {
		// The name may hold a folder, as "Music/tune.mp3", hence the mkdirs.
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[16]);
		out.close();
		// The age orders the pickers' rows, newest first: with ages 1000, 2000 and 3000 ms,
		// one.mp3 is row 0 and three.wav row 2.
		file.setLastModified(System.currentTimeMillis() - ageMs);
		// Without registered media info the shadow player would not accept this path as a data
		// source; it reports SONG_MS with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new MediaInfo(SONG_MS, 0));
		return file.getAbsolutePath();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives background work up to 10 seconds; each round first idles the main looper so
		// results posted to it take effect before the check.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// Checked before sleeping, so the test fails as soon as the deadline passes rather
			// than looping on.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void click(int id) {
		ui.get().findViewById(id).performClick();
		// Idling runs whatever the click posted, so the next assertion sees its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen JukeBoxUI started, after JukeBoxUI went to the background. */
	private <T extends Activity> T openStarted(Class<T> screen) {
		// Robolectric only records the start, so the screen is built by hand from this intent
		// after checking it names the expected class.
		Intent started = shadowOf(ui.get()).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// Moves JukeBoxUI to the stopped state, as Android does when another screen covers it;
		// backToJukebox undoes this.
		ui.pause().stop();
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Taps play the first time: JukeBoxUI binds to the service and plays once connected. */
	private void firstPlay() {
		ui.get().findViewById(R.id.play_songs).performClick();
		// Android hands a connection the service's binder once; Robolectric would hand it again on
		// each later bindService (and play repeats it), so those are refused from here on.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, JukeBoxService.class));
		// Delivers the queued connection from the one allowed bind, which is when playback begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void backToJukebox() {
		// Restart then resume mirrors returning to a stopped activity, letting JukeBoxUI reload
		// the saved pick.
		ui.restart().resume();
	}

	/** Opens the song picker and comes back with these songs saved as the pick. */
	private void pickInThePicker(String first, String second) {
		click(R.id.song_selection);
		openStarted(SongSelection.class);
		// Writes the pick straight into preferences in the same newline-terminated form the picker
		// saves, as the first test checks.
		app.getSharedPreferences("JUKEBOX", Context.MODE_PRIVATE).edit()
				.putString("SONGLIST", first + "\n" + second + "\n").commit();
		backToJukebox();
	}

	/**
	 * Each row's toString, which the tests compare with bare file names such as "one.mp3".
	 */
	private static List<String> rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getItem(i).toString());
		}
		return rows;
	}

	private static void clickRow(ListView list, int position) {
		// The row view is built from the adapter because the list may not be laid out;
		// performItemClick then fires the item listener with that view.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	private String songList() {
		// Null when no pick has been saved or the last one was cleared.
		return app.getSharedPreferences("JUKEBOX", Context.MODE_PRIVATE).getString("SONGLIST", null);
	}

	private void assertPlaying(String song) {
		// Compared as data sources, so any path form the shadow normalises still matches.
		assertEquals(DataSource.toDataSource(song), shadowOf(player).getDataSource());
	}

	@Test
	public void picksSongsFromStorageAndPlaysThemThroughTheService() throws Exception {
		String one = song("one.mp3", 1000);
		song("two.ogg", 2000);
		String three = song("three.wav", 3000);
		song("notes.txt", 0);

		click(R.id.song_selection);
		SongSelection picker = openStarted(SongSelection.class);
		ListView list = picker.getListView();
		// Three rows: notes.txt is not offered; rows are one (newest), two, three (oldest).
		waitFor(() -> list.getAdapter().getCount() == 3);
		clickRow(list, 0);
		clickRow(list, 2);
		picker.findViewById(R.id.close).performClick();
		assertTrue(picker.isFinishing());
		// Checked rows are saved in list order, each path ending with a newline.
		assertEquals(one + "\n" + three + "\n", songList());

		backToJukebox();
		assertEquals(List.of("one.mp3", "three.wav"), rows(ui.get().getListAdapter()));

		firstPlay();
		assertPlaying(one);
		assertEquals(State.STARTED, shadowOf(player).getState());
		click(R.id.pause_songs);
		assertEquals(State.PAUSED, shadowOf(player).getState());
		click(R.id.resume_songs);
		assertEquals(State.STARTED, shadowOf(player).getState());
		click(R.id.next_song);
		assertPlaying(three);
		click(R.id.prev_song);
		assertPlaying(one);
		// A finished song hands on to the next one, and the last one back to the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 100));
		assertPlaying(three);
		// Three is last, so its end wraps to one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 100));
		assertPlaying(one);
		click(R.id.stop_songs);
		assertEquals(State.STOPPED, shadowOf(player).getState());
		// A tapped row plays that song.
		clickRow(ui.get().getListView(), 1);
		assertPlaying(three);
	}

	@Test
	public void aSongTappedBeforeTheServiceIsBoundPlaysThatSong() throws Exception {
		String one = song("one.mp3", 0);
		String two = song("two.mp3", 0);
		pickInThePicker(one, two);

		clickRow(ui.get().getListView(), 1);
		// Declared after the tap for the same reason as in firstPlay: only the bind the tap made
		// may connect.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, JukeBoxService.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertPlaying(two);
		// The tap only plays; it opens no other screen.
		assertNull(shadowOf(ui.get()).getNextStartedActivity());
		assertEquals(List.of("one.mp3", "two.mp3"), rows(ui.get().getListAdapter()));
	}

	@Test
	public void aSongTappedAfterANewPickPlaysFromTheNewPick() throws Exception {
		String one = song("one.mp3", 0);
		String two = song("two.mp3", 0);
		String three = song("three.mp3", 0);
		// A pick already saved before the first play, so the service starts with one and two.
		app.getSharedPreferences("JUKEBOX", Context.MODE_PRIVATE).edit()
				.putString("SONGLIST", one + "\n" + two + "\n").commit();
		firstPlay();
		assertPlaying(one);

		// The new pick reverses order relative to the old list, so row 0 now means three; playing
		// one instead would show the service still held the old list.
		pickInThePicker(three, one);
		clickRow(ui.get().getListView(), 0);
		assertPlaying(three);
	}

	@Test
	public void theServiceSkipsOnlyWithinThePlaylistItHolds() throws Exception {
		String one = song("one.mp3", 0);
		String two = song("two.mp3", 0);
		// The same binder JukeBoxUI gets, wrapped in the generated interface, so calls go straight
		// to this service.
		JukeBoxInterface jukebox = JukeBoxInterface.Stub.asInterface(service.onBind(null));
		jukebox.addSongPlaylist(one);
		jukebox.addSongPlaylist(two);
		// Index 1 is two.mp3.
		jukebox.playFile(1);
		// A position past the end plays nothing and leaves the index on the song playing.
		jukebox.playFile(2);
		// From index 1, one step back reaches index 0, one.mp3; had playFile(2) moved the index,
		// this would land elsewhere.
		jukebox.skipBack();
		assertPlaying(one);
		// With the playlist cleared, a skip back and the end of the song play nothing.
		jukebox.clearPlaylist();
		jukebox.skipBack();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 100));
		assertPlaying(one);
	}

	@Test
	public void musicPausedForAnAnsweredCallResumesWhenItEnds() throws Exception {
		JukeBoxInterface jukebox = JukeBoxInterface.Stub.asInterface(service.onBind(null));
		jukebox.addSongPlaylist(song("one.mp3", 0));
		jukebox.playFile(0);
		// The shadow of the service's own telephony manager, so call-state changes reach the
		// listener the service registered.
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(State.PAUSED, shadowOf(player).getState());
		// The call is answered and then ends; only after IDLE does the player return to STARTED.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void playsTheSongsBookmarkedInTheFolderPicked() throws Exception {
		String first = song("first.mp3", 0);
		String other = song("other.mp3", 0);
		String second = song("second.m4a", 0);
		// Filled as ObjectAction's "add to bookmark" does.
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		ContentValues folder = new ContentValues();
		folder.put("folder", "Party");
		db.insert("bookmarksfolderv1", "folder", folder);
		// other.mp3 sits in "default", and gone.mp3 is never written to disk, so only first and
		// second should be offered for Party.
		String[][] bookmarks = { { first, "Party" }, { other, "default" },
				{ tmp.getRoot() + "/gone.mp3", "Party" }, { second, "Party" } };
		for (String[] b : bookmarks) {
			ContentValues cv = new ContentValues();
			cv.put("objname", b[0]);
			cv.put("folder", b[1]);
			db.insert("bookmarksv1", "objname", cv);
		}
		db.close();

		click(R.id.bookmarks_songselection);
		Intent started = shadowOf(ui.get()).getNextStartedActivity();
		ui.pause().stop();
		ActivityController<SongBookmarkFolders> folders = Robolectric
				.buildActivity(SongBookmarkFolders.class, started).setup();
		ListView folderList = folders.get().getListView();
		// Two folder rows, with Party at position 1 as the extra check below confirms.
		waitFor(() -> folderList.getAdapter().getCount() == 2);
		clickRow(folderList, 1);
		Intent bookmarksIntent = shadowOf(folders.get()).getNextStartedActivity();
		assertEquals("Party", bookmarksIntent.getStringExtra("Folder"));

		SongBookmarks songs = Robolectric.buildActivity(SongBookmarks.class, bookmarksIntent)
				.setup().get();
		// The bookmark of a file no longer there is left out.
		waitFor(() -> songs.findViewById(R.id.progressbar_multichoice).getVisibility() == View.GONE
				&& songs.getListAdapter().getCount() == 2);
		// selectall_close saves every listed song as the pick and closes.
		songs.findViewById(R.id.selectall_close).performClick();
		assertTrue(songs.isFinishing());
		assertEquals(first + "\n" + second + "\n", songList());
		// Closing the folder list too returns control to JukeBoxUI.
		folders.get().findViewById(R.id.close).performClick();
		assertTrue(folders.get().isFinishing());

		backToJukebox();
		assertEquals(List.of("first.mp3", "second.m4a"), rows(ui.get().getListAdapter()));
		firstPlay();
		assertPlaying(first);
		click(R.id.next_song);
		assertPlaying(second);
	}

	@Test
	public void musicFolderButtonListsOnlyTheMusicFolder() throws Exception {
		// tune.mp3 is 1000 ms older than talk.mp3, so with both listed talk.mp3 would come first.
		String tune = song("Music/tune.mp3", 1000);
		song("Download/talk.mp3", 0);

		click(R.id.music_folder);
		SongSelection picker = openStarted(SongSelection.class);
		// Rows come newest first, so the newer song outside Music would be the first row.
		waitFor(() -> picker.getListAdapter().getCount() >= 1);
		// DirObj.name holds the full path, compared with the absolute path song() returned.
		assertEquals(tune, ((DirObj) picker.getListAdapter().getItem(0)).name);
	}

	@Test
	public void anEmptySelectionLeavesNothingToPlay() throws Exception {
		song("one.mp3", 0);
		// An old pick is seeded so the test can see a new pick remove it.
		app.getSharedPreferences("JUKEBOX", Context.MODE_PRIVATE).edit()
				.putString("SONGLIST", tmp.getRoot() + "/old.mp3\n").commit();

		// A new pick clears the old list; closing the picker with no song checked saves none.
		click(R.id.song_selection);
		SongSelection picker = openStarted(SongSelection.class);
		waitFor(() -> picker.getListAdapter().getCount() == 1);
		picker.findViewById(R.id.close).performClick();
		// No row checked, so the picker reports cancelled and writes no list.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertNull(songList());

		backToJukebox();
		// With no saved pick, play refuses with a toast before any bind is attempted.
		click(R.id.play_songs);
		assertEquals("Select atleast one song to play!", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// The player never got a data source, so it stays IDLE.
		assertEquals(State.IDLE, shadowOf(player).getState());

		// A bookmark folder with no song in it gives nothing to select either.
		Intent intent = new Intent(app, SongBookmarks.class).putExtra("Folder", "default");
		SongBookmarks songs = Robolectric.buildActivity(SongBookmarks.class, intent).setup().get();
		waitFor(() -> songs.findViewById(R.id.progressbar_multichoice).getVisibility() == View.GONE);
		songs.findViewById(R.id.selectall_close).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(songs).getResultCode());
		assertNull(songList());
	}
}
