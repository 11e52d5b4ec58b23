package com.ObmeDex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. The {@link PlaylistManager} tells it about the playlist it loads or expands.
 */
public class AudioService extends Service {
    /** The playlist that is played. */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
