/*
 * Callback that fills the activity's track-info fields for one AudioItem from the returned
 * TrackInfo, or with blanks when there is none. It then replaces dialog 3 with dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491131_2be374f771$17
    implements TrackInfoCallback
{

    Audioplayer_1582491131_2be374f771$17(Audioplayer_1582491131_2be374f771 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1582491131_2be374f771.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and genre instead of
        // null.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoGenre = trackInfo.genre;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        // Comment is always blank, and title and location always come from the item, not from
        // TrackInfo.
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = item.location;
        // Every field is assigned before access$5100, trackInfoLoaded and showDialog(2), so those
        // steps see the new values; here access$5500 runs after trackInfoLoaded is set.
        Audioplayer_1582491131_2be374f771.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        Audioplayer_1582491131_2be374f771.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1582491131_2be374f771 this$0;
    final AudioItem item;
}
