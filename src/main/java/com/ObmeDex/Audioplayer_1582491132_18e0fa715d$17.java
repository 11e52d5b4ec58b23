/*
 * Handles track info for the captured item: it removes dialog 3, fills the outer track fields from
 * the info (or blanks artist, album and comment when the info is null), marks the info ready and
 * shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_18e0fa715d$17 implements TrackInfoCallback
{
    final Audioplayer_1582491132_18e0fa715d outer;
    final AudioItem item;

    Audioplayer_1582491132_18e0fa715d$17(Audioplayer_1582491132_18e0fa715d audioplayer_1582491132_18e0fa715d, AudioItem audioitem)
    {
        outer = audioplayer_1582491132_18e0fa715d;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1582491132_18e0fa715d.access$5300(outer);
        outer.trackTitle = item.title;

        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackComment = trackinfo.comment;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackComment = "";
        }

        // Details are always blank here, while the description comes from the item rather than
        // from the track info.
        outer.trackDetails = "";
        outer.trackDescription = item.description;
        Audioplayer_1582491132_18e0fa715d.access$5100(outer);
        outer.trackInfoReady = true;
        Audioplayer_1582491132_18e0fa715d.access$5500(outer);
        outer.showDialog(2);
    }
}
