package com.ObmeDex;

/**
 * Clears the track info on the UI and shows the track dialog.
 */
final class Audioplayer_1582491137_565b066699$18 implements Runnable {

    /**
     * Same steps as the track-info callback, for when no info is available.
     */
    final Audioplayer_1582491137_565b066699 outer;
    final AudioItem item;

    Audioplayer_1582491137_565b066699$18(Audioplayer_1582491137_565b066699 p1,
                                         AudioItem p2) {
        this.outer = p1;
        this.item = p2;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        // Turn on the UI
        this.outer.setWidgetsEnabledAndChecked();

        this.outer.showWaveformIfAvailable();

        // Title, album, artist and comment are cleared so values from the previous track are not
        // shown.
        this.outer.trackUrl = this.item.url;

        // Reset the track info
        this.outer.trackTitle = "";
        this.outer.trackAlbum = "";
        this.outer.trackArtist = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;

        this.outer.updateTrackInfo();

        // Marked ready although the fields are blank, so later code does not wait for info.
        this.outer.trackInfoReady = true;

        this.outer.showDialog(2);
    }
}
