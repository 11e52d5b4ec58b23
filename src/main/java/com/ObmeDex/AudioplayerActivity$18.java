/*
 * Shows the same info dialog without fetched details: it removes dialog 3, takes title and
 * description from the captured item and blanks every other field before showing dialog 2.
 */
package com.ObmeDex;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this$0 = audioplayerActivity;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        // Unlike the track-info callback, access$5500 runs here before the fields are filled and
        // before trackInfoShown is set.
        AudioplayerActivity.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        AudioplayerActivity.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
