/*
 * Track-info callback bound to one AudioItem: it removes dialog 3, fills the outer player's track
 * fields from the item and the returned TrackInfo, refreshes the views and controls, then shows
 * dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_5610a8003a$17 implements TrackInfoCallback {

    final Audioplayer_1582491134_5610a8003a outer;
    final AudioItem item;

    Audioplayer_1582491134_5610a8003a$17(Audioplayer_1582491134_5610a8003a audioplayer_1582491134_5610a8003a, AudioItem audioitem) {
        super();
        outer = audioplayer_1582491134_5610a8003a;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackUrl = item.url;
        // A null TrackInfo leaves artist, album and genre as empty strings, while the URL and
        // title still come from the item.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackTitle = item.title;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshControls();
        outer.showDialog(2);
    }
}
