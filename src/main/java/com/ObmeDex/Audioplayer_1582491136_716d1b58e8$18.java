/*
 * Runnable that fills the player's track fields with only the AudioItem's title and description,
 * blanking artist, album, genre and comment, then updates the views, marks details loaded and
 * shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_716d1b58e8$18 implements Runnable {
    final Audioplayer_1582491136_716d1b58e8 this$0;
    final AudioItem val$item;

    Audioplayer_1582491136_716d1b58e8$18(Audioplayer_1582491136_716d1b58e8 audioplayer_1582491136_716d1b58e8, AudioItem audioItem) {
        this.this$0 = audioplayer_1582491136_716d1b58e8;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1582491136_716d1b58e8.dismissProgress(this.this$0);
        // Playback state is refreshed here before the fields are set, whereas the details callback
        // refreshes it after detailsLoaded is true.
        Audioplayer_1582491136_716d1b58e8.refreshPlaybackState(this.this$0);
        this.this$0.title = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.comment = "";
        this.this$0.description = this.val$item.description;
        Audioplayer_1582491136_716d1b58e8.updateTrackViews(this.this$0);
        this.this$0.detailsLoaded = true;
        this.this$0.showDialog(2);
    }
}
