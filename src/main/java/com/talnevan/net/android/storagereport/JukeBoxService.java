/*
 * Plays a playlist of file paths in a background service through a single MediaPlayer, controlled
 * by clients through the JukeBoxInterface binder that onBind returns. Clients fill the playlist
 * with addSongPlaylist and then choose an index with playFile. Each playSong resets the player,
 * and its completion listener calls nextSong, so playback runs through the list and wraps to the
 * start. skipForward and skipBack move the same currentPosition that this chain uses. A
 * phone-state listener, registered in onCreate and removed in onDestroy, pauses the player during
 * a ringing or off-hook call and restarts it at idle only when it did the pausing.
 */
package com.talnevan.net.android.storagereport;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JukeBoxService extends Service {
    /**
     * One player serves the whole life of the service: playSong reuses it through reset, and
     * onDestroy stops and releases it, after which no method may touch it.
     */
    private MediaPlayer mp = new MediaPlayer();
    /**
     * Holds file paths in play order and changes only through the binder; clearing it leaves
     * currentPosition unchanged, which is why prevSong checks the index against the size.
     */
    private List<String> songs = new ArrayList<String>();
    /**
     * Index into songs of the song last started; it begins at 0 and moves only through playFile,
     * nextSong and prevSong.
     */
    private int currentPosition;
    private static final int NOTIFY_ID = R.layout.songlist;

    MusicServicePhoneStateListener mPhoneListener;

    @Override
    public void onCreate() {
        super.onCreate();

        mPhoneListener = new MusicServicePhoneStateListener();
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state events go to MusicServicePhoneStateListener until onDestroy switches
        // listening off with LISTEN_NONE.
        mgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        mp.stop();
        mp.release();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    private void playSong(String file) {
        try {
            // reset returns the player to idle from any state, so setDataSource is accepted even
            // while a song is playing or has finished.
            mp.reset();
            mp.setDataSource(file);
            // prepare blocks until the file is ready; an unreadable path throws IOException, which
            // is only logged, and that song does not play.
            mp.prepare();
            mp.start();
            // The listener is set again on every call; when a song ends it advances, so one
            // playFile plays the rest of the list and then loops from index 0.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    nextSong();
                }
            });
        } catch (IOException e) {
            Log.e(getString(R.string.app_name), e.getMessage());
        }
    }

    private void nextSong() {
        // Wraps past the end to the first song, e.g. with 3 songs at index 2 the next index is 0;
        // an empty playlist plays nothing.
        if (songs.isEmpty()) {
            return;
        }
        if (++currentPosition >= songs.size()) {
            currentPosition = 0;
            playSong(songs.get(currentPosition));
        } else {
            playSong(songs.get(currentPosition));
        }
    }

    private void prevSong() {
        // Within the first 3000 ms of a song this goes to the previous one; later it restarts the
        // current one. At index 0 it always restarts; an index the playlist no longer holds plays
        // nothing.
        if (currentPosition >= songs.size()) {
            return;
        }
        if (mp.getCurrentPosition() < 3000 && (currentPosition >= 1)) {
            playSong(songs.get(--currentPosition));
        } else {
            playSong(songs.get(currentPosition));
        }
    }

    /**
     * Clients get this object through onBind; every method acts on the same songs list,
     * currentPosition and mp that the completion callback uses, with no locking.
     */
    private final JukeBoxInterface.Stub mBinder = new JukeBoxInterface.Stub() {

        public void playFile(int position) throws DeadObjectException {
            try {
                // The index is stored after the lookup, so an out-of-range position only logs and
                // leaves the current index.
                playSong(songs.get(position));
                currentPosition = position;
            } catch (IndexOutOfBoundsException e) {
                Log.e(getString(R.string.app_name), e.getMessage());
            }
        }

        public void addSongPlaylist(String song) throws DeadObjectException {
            // Appends without checking for duplicates, so the same path can appear and play more
            // than once.
            songs.add(song);
        }

        public void clearPlaylist() throws DeadObjectException {
            songs.clear();
        }

        public void skipBack() throws DeadObjectException {
            prevSong();
        }

        public void skipForward() throws DeadObjectException {
            nextSong();
        }

        public void pause() throws DeadObjectException {
            mp.pause();
        }

        public void resume() throws DeadObjectException {
            // start on a paused player continues from the point where pause left it.
            mp.start();
        }

        public void stop() throws DeadObjectException {
            // A stopped player has to be prepared again before it plays; the reset and prepare in
            // playSong do that, so playback restarts through playFile or a skip.
            mp.stop();
        }
    };

    private class MusicServicePhoneStateListener extends PhoneStateListener {
        /**
         * True while music that this listener paused for a call is waiting to resume.
         */
        private boolean mResumeAfterCall = false;

        @Override
        public void onCallStateChanged(int state, String incoming_number) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Toast.makeText(getApplicationContext(), "Resuming music service",
                    Toast.LENGTH_SHORT).show();
                if (mResumeAfterCall) {
                    Toast.makeText(getApplicationContext(),
                        "Resuming music service", Toast.LENGTH_SHORT).show();

                    // start music
                    mp.start();
                    mResumeAfterCall = false;

                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Toast.makeText(getApplicationContext(),
                    "suspending music service", Toast.LENGTH_SHORT).show();

                // Remembers whether music was playing when the call began, so going idle only
                // restarts music this listener paused; off-hook after ringing keeps the flag.
                mResumeAfterCall = mp.isPlaying() || mResumeAfterCall;
                if (mResumeAfterCall) {
                    Toast.makeText(getApplicationContext(),
                        "suspending music service", Toast.LENGTH_SHORT).show();
                    // pause music

                    mp.pause();
                }

                break;
            }
        }
    }
}
