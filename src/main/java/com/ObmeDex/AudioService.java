package com.ObmeDex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player service. The {@link PlaylistManager} tells it about the playlist it loads or expands,
 * and it plays the items of that playlist from their downloaded files.
 */
public class AudioService extends Service {
    /**
     * The player is started with intents only; onBind returns null.
     */
    private static final String ACTION_PLAY = "com.ObmeDex.AudioService.action.PLAY";
    private static final String EXTRA_FILE = "com.ObmeDex.AudioService.extra.FILE";
    private static final String EXTRA_PATH = "com.ObmeDex.AudioService.extra.PATH";

    /** The playlist that is played. */
    private static volatile Playlist playlist;

    MediaPlayer player;
    /** The item that is playing, null if none. */
    AudioItem playing;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns an {@link Intent} requesting that an item of the playlist be played from its
     * downloaded file, in place of the current track.
     */
    static Intent createPlayIntent(Context context, AudioItem item, String path) {
        // The item is named by its URI and found again in the playlist, while path is the local
        // file to play.
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_FILE, item.file);
        intent.putExtra(EXTRA_PATH, path);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_FILE), intent.getStringExtra(EXTRA_PATH));
        }
        // A killed service is not restarted, and null intents are ignored anyway.
        return START_NOT_STICKY;
    }

    private void play(String file, String path) {
        // Read once, so a playlist swapped in during the loop is not mixed in.
        Playlist current = playlist;
        if (current == null) {
            return;
        }
        // A URI that is not in the current playlist is ignored, and the current track keeps
        // playing.
        for (AudioItem item : current.items) {
            if (item.file.equals(file)) {
                if (player == null) {
                    player = new MediaPlayer();
                } else {
                    // reset lets the one player take a new data source.
                    player.reset();
                }
                // Stays null unless start succeeds, so a failed file leaves nothing marked as
                // playing.
                playing = null;
                try {
                    player.setDataSource(path);
                    // prepare blocks, and this runs on the main thread.
                    player.prepare();
                    player.start();
                    playing = item;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
