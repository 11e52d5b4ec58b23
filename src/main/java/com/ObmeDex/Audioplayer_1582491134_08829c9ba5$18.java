/*
 * Shows the track dialog with only the item's title and path, blanking artist, album, genre and
 * comment. It follows the same sequence as the track-info callback, but calls access$5500 before
 * filling the fields.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_08829c9ba5$18 implements Runnable {
    final Audioplayer_1582491134_08829c9ba5 activity;
    final AudioItem item;
    
    Audioplayer_1582491134_08829c9ba5$18(Audioplayer_1582491134_08829c9ba5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;        
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1582491134_08829c9ba5.access$5300(activity);
        Audioplayer_1582491134_08829c9ba5.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1582491134_08829c9ba5.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
