/*
 * Receives track info for an audio item, closes the progress dialog, copies the item's title and
 * URL plus the returned artist, album and details into the player's track-info fields, marks them
 * updated and opens the track-info dialog.
 */
package com.ObmeDex;

final class AudioplayerTrackInfoCallback implements
		TrackInfoCallback {

		final AudioItem item;
		final AudioplayerActivity audioplayer;
		
		AudioplayerTrackInfoCallback(
				AudioplayerActivity audioplayer,
				AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
				// Remove the track info progress dialog
				audioplayer.removeDialog(3);
				AudioplayerActivity.
					access$5300(this.audioplayer);
				// Now fill the dialog with the track info
				audioplayer.trackInfoTitle = item.title; 
				// A null result still opens the dialog, with artist, album and details set to
				// empty strings so they don't keep values from an earlier track.
				if (trackInfo != null) {
					audioplayer.trackInfoArtist = trackInfo.artist;
					audioplayer.trackInfoAlbum = trackInfo.album; 
					audioplayer.trackInfoDetails = trackInfo.details;
				} else {
					audioplayer.trackInfoArtist = audioplayer.trackInfoAlbum = audioplayer.trackInfoDetails = "";
				}
				audioplayer.trackInfoComment = "";
				audioplayer.trackInfoUrl = item.url;
				AudioplayerActivity.
					access$5100(this.audioplayer);
				audioplayer.trackInfoUpdated = true;
				AudioplayerActivity.
					access$5500(this.audioplayer);
				// Show the track info dialog
				audioplayer.showDialog(2);
		}

}
