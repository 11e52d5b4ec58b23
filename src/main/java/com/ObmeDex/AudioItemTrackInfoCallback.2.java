/*
 * Fills the activity's track-info fields from an AudioItem and the TrackInfo received for it, then
 * shows a dialog. Title and location always come from the item. Artist, album and year come from
 * the result, or become empty strings when it is null. The comment is always cleared.
 */
package com.ObmeDex;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioItemTrackInfoCallback(AudioplayerActivity parentActivity, AudioItem parentAudioItem) {
        this.outer = parentActivity;
        this.item = parentAudioItem;
    }
    
    @Override
    public final void onTrackInfoReceived(TrackInfo result) {
        outer.removeDialog(3);
        outer.cancelShowGettingInfoDialog();

        outer.trackTitle = item.title;
        if (result != null) {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackYear = result.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        outer.extractAndStoreArtFromAudioTrack();
        outer.showingTrackInfo = true;
        outer.setRadioChooserVisibility();
        outer.showDialog(2);
    }

}
