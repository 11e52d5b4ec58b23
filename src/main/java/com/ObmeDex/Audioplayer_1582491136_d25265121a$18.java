package com.ObmeDex;

/**
 * Fills the outer object's info fields from one AudioItem alone, leaving artist, album, genre and
 * comment blank, then marks them ready and shows dialog 2.
 */
final class Audioplayer_1582491136_d25265121a$18 implements Runnable {
    final Audioplayer_1582491136_d25265121a this$0;
    final AudioItem val$a;

    Audioplayer_1582491136_d25265121a$18(Audioplayer_1582491136_d25265121a audioplayer_1582491136_d25265121a, AudioItem au)
    {
        this$0 = audioplayer_1582491136_d25265121a;
        val$a = au;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1582491136_d25265121a.access$5300(this$0);
        // Unlike the TrackInfo callback, this calls access$5500 before the fields are set and
        // infoReady becomes true.
        Audioplayer_1582491136_d25265121a.access$5500(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$a.path;
        Audioplayer_1582491136_d25265121a.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }

}
