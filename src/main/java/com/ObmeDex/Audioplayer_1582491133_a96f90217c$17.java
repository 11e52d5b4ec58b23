/*
 * Takes fetched track details for one AudioItem, fills the player's info fields from them, and
 * then shows dialog 2 in place of dialog 3.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_a96f90217c$17
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audioplayer_1582491133_a96f90217c audioplayer;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer.removeDialog(3);
        Audioplayer_1582491133_a96f90217c.access$5300(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if(trackinfo != null)
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoYear = trackinfo.year;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
        }
        // The comment field is always blank here, whatever the TrackInfo holds.
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1582491133_a96f90217c.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;
        // Unlike the Runnable in $18, this callback runs access$5500 after the fields are filled
        // and showingTrackInfo is set.
        Audioplayer_1582491133_a96f90217c.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }

    Audioplayer_1582491133_a96f90217c$17(Audioplayer_1582491133_a96f90217c audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }
}
