package com.ObmeDex;

final class Audioplayer_1582491137_7a15f44c85$18 implements Runnable {
    final Audioplayer_1582491137_7a15f44c85 audioplayer;
    final AudioItem audioItem;

    Audioplayer_1582491137_7a15f44c85$18(Audioplayer_1582491137_7a15f44c85 audioplayer2, AudioItem audioItem2) {
        this.audioplayer = audioplayer2;
        this.audioItem = audioItem2;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1582491137_7a15f44c85.access$5300(this.audioplayer);
        // Here access$5500 runs before the info fields and showingInfoDialog are set, whereas the
        // track-info listener calls it after both.
        Audioplayer_1582491137_7a15f44c85.access$5500(this.audioplayer);
        this.audioplayer.infoTitle = this.audioItem.title;
        this.audioplayer.infoCopyright = "";
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoDescription = this.audioItem.description;
        Audioplayer_1582491137_7a15f44c85.access$5100(this.audioplayer);
        this.audioplayer.showingInfoDialog = true;
        this.audioplayer.showDialog(2);
    }
}
