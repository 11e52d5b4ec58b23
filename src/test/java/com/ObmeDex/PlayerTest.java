/*
 * Robolectric tests of tapping and long-pressing the rows of the app's track list. Before each
 * test, a LocalAudioServer is started and a two-track playlist pointing at its chapter1.mp3 and
 * page.mp3 is saved. The app is then launched, and the list is taken from the activity's content
 * view. The expected cache path of chapter1.mp3 is registered with ShadowMediaPlayer, so playing
 * it can reach STARTED. Each test registers its own metadata or failure for the long-press dialog
 * on that same path. The server is closed after every test.
 */
package com.ObmeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private LocalAudioServer server;
    private AppStart app;
    private Activity activity;
    private RecyclerView list;
    /** Where the audio track's file is downloaded to. */
    private DataSource audioFile;

    @Before
    public void startTheAppWithAPlaylistOnTheLocalServer() throws Exception {
        server = new LocalAudioServer();
        // Both rows claim audio/mpeg, but the server answers page.mp3 with text/html, which is
        // what makes the row-1 download fail.
        Playlist playlist = new Playlist.Expander("local", "Local")
                .addTracks(new String[]{server.url("chapter1.mp3"), server.url("page.mp3")},
                        new String[]{"Chapter 1", "Page"},
                        new String[]{"The first chapter", "Not audio"},
                        new String[]{"audio/mpeg", "audio/mpeg"})
                .build();
        // Saved before launch so the file is already there when the activity starts.
        new Playlist.Storage(playlist).save(context, AudioplayerActivity.PLAYLIST_FILE);
        app = new AppStart();
        activity = app.launch().get();
        // The list must be the content view's first child, or the cast fails.
        list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The file that row 0 is expected to land in: the cache service's directory plus the last
        // segment of the track's URL.
        audioFile = DataSource.toDataSource(new File(
                app.bind(AudioCacheService.class).getCacheDirectory(), "chapter1.mp3").getPath());
        // Registers a duration of 60,000 ms and a preparation delay of 0 for that path, so the
        // shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(audioFile, new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After
    public void stopTheServer() {
        server.close();
    }

    private void tap(int position) throws Exception {
        // getChildAt counts visible children, so a position matches a row only while the list
        // shows its first rows.
        list.getChildAt(position).performClick();
        app.settle();
    }

    private void longPress(int position) throws Exception {
        list.getChildAt(position).performLongClick();
        app.settle();
    }

    @Test
    public void aTapDownloadsTheTrackAndPlaysIt() throws Exception {
        tap(0);
        AudioService player = (AudioService) app.service(new ComponentName(context, AudioService.class));
        assertEquals("Chapter 1", player.playing.title);
        // The player must be given the downloaded file, not the server URL.
        assertEquals(audioFile, shadowOf(player.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.player).getState());
    }

    @Test
    public void aFailedDownloadShowsWhy() throws Exception {
        tap(1);
        // The toast names the URL and the Content-Type that the server sent for page.mp3.
        assertEquals("Unable to download " + server.url("page.mp3") + ": text/html; charset=utf-8",
                ShadowToast.getTextOfLatestToast());
        assertNull(((AudioService) app.service(new ComponentName(context, AudioService.class))).playing);
    }

    @Test
    public void aLongPressShowsTheTagsOfTheDownloadedFile() throws Exception {
        tap(0);
        // Registered after the tap, on the same path the download wrote. No genre is added, so
        // that field is expected to be empty.
        ShadowMediaMetadataRetriever.addMetadata(audioFile, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Author");
        ShadowMediaMetadataRetriever.addMetadata(audioFile, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Book");
        longPress(0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Chapter 1", dialog.getTitle().toString());
        // The message has artist, album and an empty genre, then a blank line and the playlist
        // description.
        assertEquals("Artist: The Author\nAlbum: The Book\nGenre: \n\nThe first chapter", dialog.getMessage().toString());
        // The dialog is expected under ID 2, and nothing is expected under ID 3.
        Dialog shown = dialog(2);
        assertTrue(shown.isShowing());
        assertNull(dialog(3));

        // Asked again, the dialog is closed and built anew
        longPress(0);
        // The first dialog object is no longer showing, and a new one is showing under the same
        // ID.
        assertFalse(shown.isShowing());
        assertTrue(dialog(2).isShowing());
    }

    /** The activity's dialog of the ID, null if it has none. */
    private Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    @Test
    public void anItemWithNoFileShowsItsOwnFields() throws Exception {
        // Row 1 was never tapped and downloaded, so the tag fields are empty and only the
        // description shows.
        longPress(1);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Page", dialog.getTitle().toString());
        assertEquals("Artist: \nAlbum: \nGenre: \n\nNot audio", dialog.getMessage().toString());
        assertTrue(dialog(2).isShowing());
        assertNull(dialog(3));
    }

    @Test
    public void aFileThatCannotBeReadShowsAToast() throws Exception {
        tap(0);
        // Makes reading metadata from that path throw, which the long press must turn into a
        // toast.
        ShadowMediaMetadataRetriever.addException(audioFile, new IllegalArgumentException("not audio"));
        longPress(0);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(2));
        assertNull(dialog(3));
    }
}
