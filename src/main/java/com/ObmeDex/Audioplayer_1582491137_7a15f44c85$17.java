package com.ObmeDex;

final class Audioplayer_1582491137_7a15f44c85$17 implements TrackInfoListener {
    final Audioplayer_1582491137_7a15f44c85 audioplayer;
    final AudioItem audioItem;

    Audioplayer_1582491137_7a15f44c85$17(Audioplayer_1582491137_7a15f44c85 audioplayer2, AudioItem audioItem2) {
        this.audioplayer = audioplayer2;
        this.audioItem = audioItem2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1582491137_7a15f44c85.access$5300(this.audioplayer);
        this.audioplayer.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.audioplayer.infoCopyright = trackInfo.copyright;
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
        } else {
            this.audioplayer.infoCopyright = "";
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
        }
        // The year is always blanked, whatever the TrackInfo holds.
        this.audioplayer.infoYear = "";
        this.audioplayer.infoDescription = this.audioItem.description;
        Audioplayer_1582491137_7a15f44c85.access$5100(this.audioplayer);
        this.audioplayer.showingInfoDialog = true;
        Audioplayer_1582491137_7a15f44c85.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
