/*
 * Shows the track info dialog for one AudioItem with no fetched details: only title and
 * description come from the item, and artist, album, year and comment are blanked before dialog 2
 * replaces dialog 3.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_a96f90217c$18
    implements Runnable
{

    final AudioItem item;
    final Audioplayer_1582491133_a96f90217c audioplayer;

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer_1582491133_a96f90217c.access$5300(audioplayer);
        // Here access$5500 runs before any field is set, which is the reverse of the order in the
        // TrackInfo callback.
        Audioplayer_1582491133_a96f90217c.access$5500(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoYear = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1582491133_a96f90217c.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }

    Audioplayer_1582491133_a96f90217c$18(Audioplayer_1582491133_a96f90217c audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }
}
