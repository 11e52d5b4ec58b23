package com.ObmeDex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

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
    private static final int MENU_SETTINGS = 1;

    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /** The audio cache, while the activity is bound to it. */
    private AudioCacheApi audioCache;

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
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
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);
        setContentView(list);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        showPlaylist(PlaylistManager.getCurrentPlaylist());
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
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

    private void showPlaylist(Playlist playlist) {
        items.clear();
        if (playlist != null) {
            items.addAll(playlist.items);
        }
        adapter.notifyDataSetChanged();
        selectCache(playlist);
    }

    /** Selects the playlist's cache, so that what is downloaded for it is kept with it. */
    private void selectCache(Playlist playlist) {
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
            holder.title.setText(items.get(position).title);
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
