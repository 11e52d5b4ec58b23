package com.ObmeDex;

/**
 * When track info for one AudioItem arrives, removes dialog 3, fills the outer object's info
 * fields from the item and the received TrackInfo, marks them ready and shows dialog 2.
 */
final class Audioplayer_1582491136_d25265121a$17 implements TrackInfoCallback {
    final Audioplayer_1582491136_d25265121a this$0;
    final AudioItem val$a;

    Audioplayer_1582491136_d25265121a$17(Audioplayer_1582491136_d25265121a audioplayer_1582491136_d25265121a,
            AudioItem au) {
        this$0 = audioplayer_1582491136_d25265121a;
        val$a = au;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1582491136_d25265121a.access$5300(this$0);
        this$0.infoTitle = val$a.title;
        // A null TrackInfo blanks artist, album and genre rather than keeping an earlier item's
        // values; title and path always come from the AudioItem.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$a.path;
        Audioplayer_1582491136_d25265121a.access$5100(this$0);
        // infoReady is set before access$5500 runs, so that call sees the fields already filled.
        this$0.infoReady = true;
        Audioplayer_1582491136_d25265121a.access$5500(this$0);
        this$0.showDialog(2);
    }
}
