/*
 * Runnable that opens the track-info dialog for an item without fetched details: it closes the
 * progress dialog, takes only the title and URL from the item, blanks the other fields and marks
 * them updated.
 */
package com.ObmeDex;

final class ShowTrackInfoTask implements Runnable {

	final AudioItem item; 
	final AudioplayerActivity audioplayer;
	
	ShowTrackInfoTask(
			AudioplayerActivity audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void run() {
		// Remove the track info progress dialog
		audioplayer.removeDialog(3);
		AudioplayerActivity.
			access$5300(
					audioplayer);
		AudioplayerActivity.
			access$5500(
					audioplayer);
		// Show the track info details
		audioplayer.trackInfoTitle = item.title;
		// Each field is cleared so values from an earlier track don't appear in the dialog.
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = ""; 
		audioplayer.trackInfoDetails = "";
		audioplayer.trackInfoComment = "";
		audioplayer.trackInfoUrl = item.url; 
		AudioplayerActivity.
			access$5100(
					audioplayer);
        audioplayer.trackInfoUpdated = true;

        // Show the track info dialog
        audioplayer.showDialog(2);
    }
}
