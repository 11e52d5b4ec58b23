/*
 * Fallback that shows dialog 2 with the item's title and description and blanks every other track
 * field; unlike the TrackInfoCallback in $17, it calls access$5500 before these fields are set.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_18e0fa715d$18 implements Runnable
{
    final Audioplayer_1582491132_18e0fa715d outer;

    final AudioItem item;

    Audioplayer_1582491132_18e0fa715d$18(Audioplayer_1582491132_18e0fa715d audioplayer_1582491132_18e0fa715d, AudioItem audioitem)
    {
        outer = audioplayer_1582491132_18e0fa715d;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1582491132_18e0fa715d.access$5300(outer);
        Audioplayer_1582491132_18e0fa715d.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackDetails = "";
        outer.trackDescription = item.description;
        Audioplayer_1582491132_18e0fa715d.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
