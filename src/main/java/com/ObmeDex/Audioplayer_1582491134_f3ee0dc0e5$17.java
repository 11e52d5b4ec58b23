/*
 * Receives track details for one AudioItem and closes dialog 3. It then fills the outer's
 * trackInfo fields from the item and the result, leaving artist, album and year empty when the
 * result is null. Finally it refreshes the description view, marks track info as shown, scrolls to
 * the current track and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_f3ee0dc0e5$17
    implements TrackInfoCallback {
    final Audioplayer_1582491134_f3ee0dc0e5 outer;
    final AudioItem item;

    Audioplayer_1582491134_f3ee0dc0e5$17(
        Audioplayer_1582491134_f3ee0dc0e5 outer,
        AudioItem item
    ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer
            .resetTrackViews();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The comment is cleared on both paths; only the item supplies title and url.
        outer.trackInfoComment = "";
        outer.trackInfoUrl = item.url;
        outer
            .updateTrackDescriptionView();
        outer
        .trackInfoShown = true;
        outer
            .scrollToCurrentTrack();
        outer
            .showDialog(2);
    }
}
