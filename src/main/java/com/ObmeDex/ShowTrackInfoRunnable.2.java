/*
 * Shows a dialog with basic details for an AudioItem when no fetched details are used. It removes
 * one dialog and cancels the getting-info dialog, takes title and location from the item, blanks
 * artist, album, year and comment, extracts art, and sets showingTrackInfo.
 */
package com.ObmeDex;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    ShowTrackInfoRunnable(AudioplayerActivity parentActivity, AudioItem parentAudioItem) {
        this.outer = parentActivity;
        this.item = parentAudioItem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelShowGettingInfoDialog();
        outer.setRadioChooserVisibility();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        outer.extractAndStoreArtFromAudioTrack();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
