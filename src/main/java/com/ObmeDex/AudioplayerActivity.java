package com.ObmeDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: lists the tracks of the current playlist.
 */
public class AudioplayerActivity extends Activity {
    /** The file in the app's files that the playlist is saved to and loaded from. */
    static final String PLAYLIST_FILE = "playlist";
    /** The ID of the playlist built from the resources. */
    static final String PLAYLIST_ID = "audioplayer";
    /**
     * The settings item opens SettingsActivity.
     */
    private static final int MENU_SETTINGS = 1;

    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private Downloader downloader;

    /** The message of the last download error that the user should see. */
    String downloadError;
    /** The fields of the track info dialog (dialog 2). */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** The text of the track info dialog, built from its fields. */
    private String infoText;
    /** Whether the track info dialog is shown. */
    boolean trackInfoShown;
    /** The audio cache, while the activity is bound to it. */
    private AudioCacheApi audioCache;

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. The cache is selected here too, since
            // showPlaylist may have run before the binding was ready.
            audioCache = ((ServiceBinder<? extends AudioCacheApi>) binder).getService();
            selectCache(PlaylistManager.getCurrentPlaylist());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three registered actions arrive, so the else branch covers LOADED and
            // EXPANDED.
            if (intent.getAction().equals(PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                // No saved playlist: build it from the resources and save it for the next start
                PlaylistManager.setCurrentPlaylist(
                        new Playlist.Expander(PLAYLIST_ID, getString(R.string.app_name)).build());
                startService(PlaylistManager.createExpandIntent(AudioplayerActivity.this, PLAYLIST_FILE,
                        R.array.playlist_files, R.array.playlist_titles,
                        R.array.playlist_descriptions, R.array.playlist_track_types));
            } else {
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloader = new Downloader(this);
        RecyclerView list = new RecyclerView(this);
        // A grid of two columns.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);
        setContentView(list);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so its answer cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        // The playlist in memory, possibly null and so an empty list, is shown until the load
        // answers.
        showPlaylist(PlaylistManager.getCurrentPlaylist());
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
        // A load still running is cancelled so that it does not outlive the activity.
        if (PlaylistManager.isLoading(this)) {
            startService(PlaylistManager.createCancelIntent(this));
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 holds the track info. The activity builds it once and reuses it, so access$5500
        // removes it to rebuild it with new fields.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> trackInfoShown = false)
                    .setOnCancelListener(dialog -> trackInfoShown = false)
                    .create();
        }
        if (id == 3) {
            // Dialog 3 shows while the tags are read.
            return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    /** Downloads the item's file, then plays it. */
    private void play(AudioItem item) {
        downloader.download(item, new AudioplayerActivity$16(this, item));
    }

    /** Plays the downloaded file, or tells why the download failed. */
    static void access$3300(AudioplayerActivity activity, AudioItem item, DownloadResult result) {
        // path is set only on success; on failure the message comes from downloadError.
        if (result.succeeded) {
            activity.startService(AudioService.createPlayIntent(activity, item, result.path));
        } else {
            Toast.makeText(activity, activity.downloadError, Toast.LENGTH_LONG).show();
        }
    }

    /** Reads the tags of the item's downloaded file off the main thread, then shows them. */
    private void showTrackInfo(final AudioItem item) {
        // Dialog 3 is shown first, whichever way the tags are fetched.
        showDialog(3);
        if (audioCache == null || !audioCache.isDownloaded(item.file)) {
            runOnUiThread(new AudioplayerActivity$18(this, item));
            return;
        }
        // The path is taken on the main thread, because audioCache becomes null when the service
        // disconnects.
        final String path = audioCache.getFilePath(item.file);
        final TrackInfoCallback callback = new AudioplayerActivity$17(this, item);
        // Reading tags is file work, so it runs on the pool, and the result is handed back to the
        // main thread for the dialogs.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                final TrackInfo trackInfo = TrackInfo.read(path);
                runOnUiThread(() -> callback.onTrackInfo(trackInfo));
            } catch (IOException | RuntimeException e) {
                // Inside a lambda, this is still the activity.
                runOnUiThread(new AudioplayerActivity$19(this));
            }
        });
    }

    /** Closes the track info dialog if it is still shown. */
    static void access$5300(AudioplayerActivity activity) {
        // dismissDialog throws if dialog 2 was never shown, hence the flag.
        if (activity.trackInfoShown) {
            activity.dismissDialog(2);
            activity.trackInfoShown = false;
        }
    }

    /** Builds the text of the track info dialog from its fields. */
    static void access$5100(AudioplayerActivity activity) {
        // The info fields must be set first. The argument order must match the track_info string;
        // the title goes into the dialog's title, not this text.
        activity.infoText = activity.getString(R.string.track_info, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoDescription);
    }

    /** Drops the old track info dialog, so that it is built again with the new fields. */
    static void access$5500(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        // A null playlist leaves the list empty.
        if (playlist != null) {
            items.addAll(playlist.items);
        }
        adapter.notifyDataSetChanged();
        selectCache(playlist);
    }

    /** Selects the playlist's cache, so that what is downloaded for it is kept with it. */
    private void selectCache(Playlist playlist) {
        // This needs both the binding and a playlist. onServiceConnected calls it again once the
        // binding is ready.
        if (audioCache != null && playlist != null) {
            audioCache.selectCache(playlist.id);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = items.get(position);
            holder.title.setText(item.title);
            // The listeners are set on every bind, since holders are reused for other positions.
            holder.title.setOnClickListener(view -> play(item));
            holder.title.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
