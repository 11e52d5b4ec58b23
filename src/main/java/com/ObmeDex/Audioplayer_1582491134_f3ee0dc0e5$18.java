/*
 * Runnable that closes dialog 3 and resets the track views. It fills the outer's trackInfo fields
 * with only the item's title and url, leaving artist, album, year and comment empty, then marks
 * track info as shown and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_f3ee0dc0e5$18
    implements Runnable {
    final Audioplayer_1582491134_f3ee0dc0e5 outer;
    final AudioItem item;

    Audioplayer_1582491134_f3ee0dc0e5$18(
        Audioplayer_1582491134_f3ee0dc0e5 outer,
        AudioItem item
    ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer
            .resetTrackViews();

        // Unlike the callback that receives track info, this path scrolls before the fields are
        // filled.
        outer
            .scrollToCurrentTrack();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoUrl = item.url;
        outer
            .updateTrackDescriptionView();

        outer
            .trackInfoShown = true;

        outer
            .showDialog(2);
    }
}
