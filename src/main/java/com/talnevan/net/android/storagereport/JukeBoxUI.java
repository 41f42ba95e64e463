/*
 * Activity front end for JukeBoxService: it lists the saved song names, opens the selection
 * screens, and forwards play, stop, pause, resume, next and previous to the service through the
 * JukeBoxInterface proxy. The songs come from the SharedPreferences file JUKEBOX, key SONGLIST, as
 * newline-separated paths; the song and bookmark selection buttons set that key to null first.
 * Binding is asynchronous, so a control pressed before the connection exists only calls startSvc
 * and is stored in curSelection, and onServiceConnected then repeats that press. updateSongList
 * sends the paths to the service and starts playback at the tapped row or at the first song.
 */
package com.talnevan.net.android.storagereport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class JukeBoxUI extends BaseListActivity implements View.OnClickListener {
    Button close, unbind;
    Button song_selection, bookmarks_selection;
    Button music_btn;

    ImageView play, stop, next, prev, pause, resume;
    /**
     * Last view passed to onClick; onServiceConnected clicks it again so that the press which
     * started the binding takes effect.
     */
    View curSelection;

    ArrayAdapter<String> aa;
    /**
     * Backing list of the adapter; it holds bare file names in the same order as the paths sent to
     * the service, so a row index equals a playlist index.
     */
    ArrayList<String> fileList4Adapter;
    /**
     * Row tapped in the list, or -1 for none; updateSongList plays this index when it is 0 or more
     * and index 0 otherwise. onStart and the end of onClick reset it.
     */
    int glob_position = -1;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every call through it
     * first checks it against null.
     */
    private JukeBoxInterface mpInterface;
    /** Set once startSvc has bound mConnection; onDestroy then unbinds it. */
    boolean bound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
            IBinder service) {
            mpInterface = JukeBoxInterface.Stub.asInterface(service);

            // force to begin playing
            if (curSelection == null) {
                curSelection = play;
            }
            // Repeating unbind would stop the service again and finish the activity a second time,
            // so that press is skipped.
            if (curSelection != unbind) {
                // mpInterface is set by now, so the repeated press reaches the service; for play
                // it also passes through startSvc once more.
                onClick(curSelection);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mpInterface = null;
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jukeboxui);

        close = (Button) findViewById(R.id.close);
        song_selection = (Button) findViewById(R.id.song_selection);
        bookmarks_selection = (Button) findViewById(R.id.bookmarks_songselection);

        play = (ImageView) findViewById(R.id.play_songs);
        stop = (ImageView) findViewById(R.id.stop_songs);
        pause = (ImageView) findViewById(R.id.pause_songs);
        resume = (ImageView) findViewById(R.id.resume_songs);
        next = (ImageView) findViewById(R.id.next_song);
        prev = (ImageView) findViewById(R.id.prev_song);

        unbind = (Button) findViewById(R.id.unbind);
        music_btn = (Button) findViewById(R.id.music_folder);
        music_btn.setOnClickListener(this);

        showAd();

        close.setOnClickListener(this);
        song_selection.setOnClickListener(this);
        bookmarks_selection.setOnClickListener(this);
        play.setOnClickListener(this);
        stop.setOnClickListener(this);
        pause.setOnClickListener(this);
        resume.setOnClickListener(this);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);
        unbind.setOnClickListener(this);

        fileList4Adapter = new ArrayList<String>();
        aa = new ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1, fileList4Adapter);

        this.setListAdapter(aa);
    }

    protected void onStart() {
        super.onStart();
        // Refreshes the names each time the activity becomes visible, for example on return from a
        // selection screen, and clears any stale tapped row.
        displaySongList();
        glob_position = -1;
    }

    @SuppressWarnings("deprecation")
    public void onClick(View v) {
        if (v == close) {
            this.finish();
        } else if (v == unbind) {
            Intent svcIntent = new Intent(this,
                com.talnevan.net.android.storagereport.JukeBoxService.class);
            // The binding from startSvc is still held here, so the service is destroyed only after
            // onDestroy unbinds it.
            this.stopService(svcIntent);
            Toast.makeText(getApplicationContext(), "Juke Box Service stopped!",
                Toast.LENGTH_LONG).show();
            this.finish();
        } else if (v == song_selection) {
            SharedPreferences settings = getSharedPreferences("JUKEBOX",
                Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            // With SONGLIST null, play refuses to start until a new list is saved.
            edit.putString("SONGLIST", null);
            edit.commit();

            Intent svcIntent = new Intent(this,
                com.talnevan.net.android.storagereport.SongSelection.class);
            // The same SongSelection screen opens with ISMUSIC false here and true from music_btn;
            // music_btn, unlike this button, keeps the saved SONGLIST.
            svcIntent.putExtra("ISMUSIC", false);
            this.startActivity(svcIntent);
        } else if (v == bookmarks_selection) {
            SharedPreferences settings = getSharedPreferences("JUKEBOX",
                Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString("SONGLIST", null);
            edit.commit();

            Intent svcIntent = new Intent(this,
                com.talnevan.net.android.storagereport.SongBookmarkFolders.class);
            this.startActivity(svcIntent);
        } else if (v == music_btn) {
            Intent svcIntent = new Intent(this,
                com.talnevan.net.android.storagereport.SongSelection.class);
            svcIntent.putExtra("ISMUSIC", true);
            this.startActivity(svcIntent);
        } else if (v == play) {
            SharedPreferences settings = getSharedPreferences("JUKEBOX",
                Context.MODE_PRIVATE);
            String songListStr = settings.getString("SONGLIST", null);
            // The early return also skips the update of curSelection and glob_position at the end
            // of onClick, so nothing is bound or recorded.
            if (songListStr == null) {
                Toast.makeText(getApplicationContext(),
                    "Select atleast one song to play!", Toast.LENGTH_LONG)
                    .show();
                return;
            } else {
                // Start the mediaplayer service
                startSvc();
                // On the first press the proxy is still null, because the connection callback
                // arrives only after onClick returns; onServiceConnected repeats the press, and
                // that second pass stops the player and rebuilds the playlist.
                if (mpInterface != null) {
                    try {
                        mpInterface.stop();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    updateSongList();
                }
            }
        } else if (v == stop) {
            if (mpInterface != null) {
                try {
                    mpInterface.stop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // Without a binding this press only binds, and the inner check still sees null;
                // the command is sent when onServiceConnected repeats the press.
                startSvc();
                if (mpInterface != null) {
                    try {
                        mpInterface.stop();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            }
        } else if (v == pause) {
            if (mpInterface != null) {
                try {
                    mpInterface.pause();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                startSvc();
                if (mpInterface != null) {
                    try {
                        mpInterface.pause();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (v == resume) {
            if (mpInterface != null) {
                try {
                    mpInterface.resume();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                startSvc();
                if (mpInterface != null) {
                    try {
                        mpInterface.resume();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (v == next) {
            if (mpInterface != null) {
                try {
                    mpInterface.skipForward();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                startSvc();
                if (mpInterface != null) {
                    try {
                        mpInterface.skipForward();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (v == prev) {
            if (mpInterface != null) {
                try {
                    mpInterface.skipBack();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                startSvc();
                if (mpInterface != null) {
                    try {
                        mpInterface.skipBack();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Recorded for every handled view so that a later onServiceConnected can repeat it.
        curSelection = v;

        // reset selection position
        glob_position = -1;
    }

    /**
     * Needs mpInterface to be non-null. It replaces the service playlist and the shown names with
     * the saved paths, then plays glob_position or index 0. For example, a SONGLIST of
     * "/a/x.mp3\n/b/y.mp3" with glob_position 1 sends both paths, shows x.mp3 and y.mp3, and plays
     * y.mp3.
     */
    public void updateSongList() {
        try {

            SharedPreferences settings = getSharedPreferences("JUKEBOX",
                Context.MODE_PRIVATE);
            String songListStr = settings.getString("SONGLIST", null);
            if (songListStr == null) {
                Toast.makeText(getApplicationContext(),
                    "Select atleast one song to play!", Toast.LENGTH_LONG)
                    .show();
                return;
            }
            // split with no limit drops trailing empty entries, so a final newline adds no row.
            String[] fileList = songListStr.split("\n");
            mpInterface.clearPlaylist();
            fileList4Adapter.clear();
            if (fileList != null) {
                for (String filestr : fileList) {
                    mpInterface.addSongPlaylist(filestr);

                    File file = new File(filestr);
                    fileList4Adapter.add(file.getName());
                }
                if (glob_position >= 0) {
                    // A glob_position past the end is caught and logged by the service's playFile,
                    // and nothing new plays.
                    mpInterface.playFile(glob_position);
                } else {
                    mpInterface.playFile(0);
                }
                // Must call notifyDataSetChanged() to notify receipt of
                // updated data
                aa.notifyDataSetChanged();
            }

        } catch (DeadObjectException e) {
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes only the names shown in the list; the service playlist stays as it is until
     * updateSongList runs.
     */
    public void displaySongList() {
        boolean start_svc = false;
        SharedPreferences settings = getSharedPreferences("JUKEBOX",
            Context.MODE_PRIVATE);
        String songListStr = settings.getString("SONGLIST", null);
        if (songListStr != null) {
            String[] fileList = songListStr.split("\n");
            fileList4Adapter.clear();
            if (fileList != null) {
                for (String filestr : fileList) {
                    File file = new File(filestr);
                    fileList4Adapter.add(file.getName());
                }
                aa.notifyDataSetChanged();
                if (start_svc) {
                    startSvc();
                }
            }
        }
    }

    /**
     * The tap does what play does from the tapped row: with a binding the playlist is rebuilt from
     * the saved songs, so a row of a new pick plays; without one the tap starts the service and
     * leaves play as the press to repeat, so the tapped row plays once bound.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Play selected song
        glob_position = position;
        if (mpInterface != null) {
            try {
                mpInterface.stop();
                updateSongList();
            } catch (RemoteException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                    "Failed to communicate with JukeBox Service! Error: "
                        + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            curSelection = play;
            startSvc();
        }

    }

    public void startSvc() {
        Intent startedSvc = new Intent(this,
            com.talnevan.net.android.storagereport.JukeBoxService.class);
        // bindService reports whether the binding started; the OR keeps bound true once any call
        // has succeeded, so a later failure cannot clear it.
        bound = bindService(startedSvc, mConnection, Context.BIND_AUTO_CREATE) || bound;
        // Starting the service as well as binding it keeps it alive after this activity unbinds,
        // until the unbind button calls stopService.
        startService(startedSvc);
    }

    @Override
    protected void onDestroy() {
        // unbindService on a connection that was never bound throws, so the call depends on the
        // flag.
        if (bound) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }
}
