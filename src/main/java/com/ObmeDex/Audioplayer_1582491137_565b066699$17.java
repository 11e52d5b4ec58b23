/*
 * Once track info arrives, closes dialog 3, re-enables the widgets, copies the info into the outer
 * player's track fields (blank strings when it is null) and then shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491137_565b066699$17 implements TrackInfoCallback {

    final Audioplayer_1582491137_565b066699 outer;
    final AudioItem item;

    Audioplayer_1582491137_565b066699$17(Audioplayer_1582491137_565b066699 p1,
                                         AudioItem p2) {
        this.outer = p1;
        this.item = p2;
    }

        @Override
        public final void onTrackInfo(
                final TrackInfo trackInfo) {

            outer.removeDialog(3);

            // Turn on the UI
            outer.setWidgetsEnabledAndChecked();

            outer.trackUrl = item.url;

            // If there is a TrackInfo object, save it
            if (trackInfo != null) {
                outer.trackTitle = trackInfo.title;
                outer.trackAlbum = trackInfo.album;
                outer.trackArtist = trackInfo.artist;
            } else {
                outer.trackTitle = "";
                outer.trackAlbum = "";
                outer.trackArtist = "";
            }
            outer.trackComment = "";
            outer.trackDescription = item.description;

            outer.updateTrackInfo();
            // The flag is set only after updateTrackInfo has applied the new fields, so a reader
            // who sees it true finds them filled in.
            outer.trackInfoReady = true;

            outer.showWaveformIfAvailable();

            outer.showDialog(2);
        }
    }
