/*
 * Callback that fills the outer instance's info fields for one item, taking title, artist and
 * description from the track info and blanking them when none arrived, and then sets infoReady and
 * shows dialog 2 after removing dialog 3.
 */
package com.ObmeDex;

    final class Audioplayer_1582491135_0c207a9f26$17
        implements TrackInfoCallback
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            outer.removeDialog(3);
            Audioplayer_1582491135_0c207a9f26.access$5300(outer);
            outer.infoItemTitle = item.title;
            if (trackinfo != null)
            {
                outer.infoTitle = trackinfo.title;
                outer.infoArtist = trackinfo.artist;
                outer.infoDescription = trackinfo.description;
            } else
            {
                outer.infoTitle = "";
                outer.infoArtist = "";
                outer.infoDescription = "";
            }
            // The comment is always blank, and the URL always comes from the item rather than the
            // track info.
            outer.infoComment = "";
            outer.infoUrl = item.url;
            Audioplayer_1582491135_0c207a9f26.access$5100(outer);
            // Set only after every info field is assigned, so anything that reads infoReady sees
            // complete values.
            outer.infoReady = true;
            Audioplayer_1582491135_0c207a9f26.access$5500(outer);
            outer.showDialog(2);
        }

        final Audioplayer_1582491135_0c207a9f26 outer;
        final AudioItem item;

        Audioplayer_1582491135_0c207a9f26$17(Audioplayer_1582491135_0c207a9f26 audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }
    }
