/*
 * Fills the activity's track-info fields once track details arrive, then swaps dialog 3 for dialog
 * 2. Title and description always come from the captured item, while artist, album and genre come
 * from the result.
 */
package com.ObmeDex;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this$0 = audioplayerActivity;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and genre left empty.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        AudioplayerActivity.access$5100(this$0);
        // Here the flag is set before access$5500 runs and the dialog appears.
        this$0.trackInfoShown = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
