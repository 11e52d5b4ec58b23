/*
 * Track-info callback for one audio item that switches the owner to it: it removes dialog 3, stops
 * streamed audio, copies the item's URL and title plus any returned tags, then starts the download
 * and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491131_2cbd5497f9$17 implements TrackInfoCallback {
    final Audioplayer_1582491131_2cbd5497f9 owner;
    final AudioItem item;

    Audioplayer_1582491131_2cbd5497f9$17(Audioplayer_1582491131_2cbd5497f9 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopPlayingStreamedAudio();
        owner.trackUrl = item.url;
        if (trackInfo != null) {
            owner.trackTitle = trackInfo.title;
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
        } else {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        owner.trackComment = "";
        owner.itemTitle = item.title;
        owner.handleDownload();
        owner.pendingDownload = true;
        owner.configureAudioStreamController();
        owner.showDialog(2);
    }
}
