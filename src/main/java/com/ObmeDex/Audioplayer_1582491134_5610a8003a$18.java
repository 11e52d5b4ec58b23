/*
 * Runnable bound to one AudioItem that removes dialog 3, fills the outer player's track fields
 * from the item alone, with empty artist, album, genre and comment, and then shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_5610a8003a$18 implements Runnable {
    final Audioplayer_1582491134_5610a8003a outer;
    final AudioItem item;

    Audioplayer_1582491134_5610a8003a$18(Audioplayer_1582491134_5610a8003a audioplayer_1582491134_5610a8003a, AudioItem audioitem) {
        super();
        outer = audioplayer_1582491134_5610a8003a;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Here the controls are refreshed before showingTrackInfo becomes true.
        outer.refreshControls();
        outer.trackUrl = item.url;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackTitle = item.title;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
