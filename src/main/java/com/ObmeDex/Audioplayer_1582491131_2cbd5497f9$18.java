/*
 * Runnable that performs the same track switch as the track-info callback but with no tag data,
 * blanking title, artist, album and comment, and configuring the stream controller before the
 * track fields are set rather than after.
 */
package com.ObmeDex;

final class Audioplayer_1582491131_2cbd5497f9$18 implements Runnable {
    final Audioplayer_1582491131_2cbd5497f9 owner;
    final AudioItem item;

    Audioplayer_1582491131_2cbd5497f9$18(Audioplayer_1582491131_2cbd5497f9 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopPlayingStreamedAudio();
        owner.configureAudioStreamController();
        owner.trackUrl = item.url;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.itemTitle = item.title;
        owner.handleDownload();
        owner.pendingDownload = true;
        owner.showDialog(2);
    }
}
