/*
 * Fallback run when no track info is available: it removes dialog 3 and shows dialog 2 with the
 * item's title and URL and blank title, artist, description and comment.
 */
package com.ObmeDex;

    final class Audioplayer_1582491135_0c207a9f26$18
        implements Runnable
    {

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Audioplayer_1582491135_0c207a9f26.access$5300(outer);
            Audioplayer_1582491135_0c207a9f26.access$5500(outer);
            outer.infoItemTitle = item.title;
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoDescription = "";
            outer.infoComment = "";
            outer.infoUrl = item.url;
            Audioplayer_1582491135_0c207a9f26.access$5100(outer);
            // infoReady is set after all fields, the same order as the track-info callback.
            outer.infoReady = true;
            outer.showDialog(2);
        }

        final Audioplayer_1582491135_0c207a9f26 outer;
        final AudioItem item;

        Audioplayer_1582491135_0c207a9f26$18(Audioplayer_1582491135_0c207a9f26 audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }
    }
