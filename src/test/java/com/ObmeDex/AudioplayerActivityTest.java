/*
 * Tests the player activity through AppStart launches. The first start builds the playlist, shows
 * its three titles and saves it, and the player service shares the same Playlist instance. A
 * second start, with static state cleared, must load it from its file. Other tests check that
 * destroying the activity during a load starts the cancel request, and that the menu opens
 * settings whose column fitting checkbox works.
 */
package com.ObmeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private static final List<String> TITLES = Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3");

    @Test
    public void firstStartExpandsThePlaylistAndTheNextLoadsItsFile() throws Exception {
        ActivityController<? extends Activity> first = new AppStart().launch();
        assertEquals(TITLES, AppStart.titles(first.get()));
        // The first start ends with the playlist saved.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(first.get()));
        assertEquals(3, AudioService.getPlaylist().items.size());
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
        first.destroy();

        // Static state is cleared, so this start can only find the playlist in its saved file.
        ActivityController<? extends Activity> second = new AppStart().launch();
        assertEquals(TITLES, AppStart.titles(second.get()));
        // FRESH is the status of a playlist loaded from its file.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(second.get()));
    }

    @Test
    public void closingWhileAPlaylistLoadsCancelsTheLoad() throws Exception {
        ActivityController<? extends Activity> app = new AppStart().launch();
        // The status that the manager persists while it loads
        app.get().getSharedPreferences("com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        app.destroy();
        // Only the action is compared, since the started intent is a new object.
        assertEquals(PlaylistManager.createCancelIntent(app.get()).getAction(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void theMenuOpensTheSettingsWithTheColumnFittingCheckbox() throws Exception {
        Activity activity = new AppStart().launch().get();
        // Clicks the menu item with ID 1.
        shadowOf(activity).clickMenuItem(1);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(
                Class.forName(settings.getComponent().getClassName()).asSubclass(Activity.class), settings)
                .setup().get();
        CustomCheckboxPreference fitting = (CustomCheckboxPreference) screen.findPreference("column_fitting");
        // Column fitting is on by default.
        assertTrue(fitting.isChecked());

        // The title wraps when the preference is bound to its view.
        ListView list = screen.getListView();
        // getView binds the preference to its view, where the title is set to wrap.
        android.widget.TextView title = fitting.getView(null, list).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());

        // Unchecking writes through to the setting that DisplayUtils reads.
        fitting.setChecked(false);
        assertFalse(DisplayUtils.isColumnFittingEnabled(RuntimeEnvironment.getApplication()));
    }
}
