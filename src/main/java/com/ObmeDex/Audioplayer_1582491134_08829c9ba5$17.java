/*
 * Runs when track info arrives for one audio item. It closes dialog 3, fills the activity's track
 * fields from the item and the info, using empty strings when the info is null, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_08829c9ba5$17 implements TrackInfoCallback {
    final Audioplayer_1582491134_08829c9ba5 activity;
    final AudioItem item;
    
    Audioplayer_1582491134_08829c9ba5$17(Audioplayer_1582491134_08829c9ba5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1582491134_08829c9ba5.access$5300(activity);
        activity.trackTitle = item.title;
        // A null trackInfo still shows the dialog with title and path, leaving artist, album and
        // genre empty.
        if(trackInfo != null){
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        }else{
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1582491134_08829c9ba5.access$5100(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1582491134_08829c9ba5.access$5500(activity);
        activity.showDialog(2);
    }
}
