/*
 * Runnable that shows dialog 2 for one AudioItem with only the item's title and location filled in
 * and every other track-info field blank.
 */
package com.ObmeDex;

final class Audioplayer_1582491131_2be374f771$18
    implements Runnable
{

    Audioplayer_1582491131_2be374f771$18(Audioplayer_1582491131_2be374f771 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1582491131_2be374f771.access$5300(this$0);
        // access$5500 runs here before the fields are assigned and before trackInfoLoaded is set,
        // an order that differs from the TrackInfo callback.
        Audioplayer_1582491131_2be374f771.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = item.location;
        Audioplayer_1582491131_2be374f771.access$5100(this$0);
        // The flag is set after access$5100 but before showDialog(2).
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1582491131_2be374f771 this$0;
    final AudioItem item;
}
