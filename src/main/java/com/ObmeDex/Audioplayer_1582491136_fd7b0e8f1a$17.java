/*
 * Receives track info for one audio item and fills the player's selected-track fields from it,
 * then marks a track selected and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_fd7b0e8f1a$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1582491136_fd7b0e8f1a audioplayer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1582491136_fd7b0e8f1a$17(
      Audioplayer_1582491136_fd7b0e8f1a audioplayer, AudioItem i) { this.audioplayer = audioplayer; item = i;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		Audioplayer_1582491136_fd7b0e8f1a.access$5300(audioplayer);
		audioplayer.selectedTrackTitle = item.title;
		// A null result still selects the track, with artist, album and description blanked so
		// nothing carries over from an earlier selection.
		if(trackInfo != null) {
			audioplayer.selectedTrackArtist = trackInfo.artist;
			audioplayer.selectedTrackAlbum = trackInfo.album;
			audioplayer.selectedTrackDescription = trackInfo.description;
		} else {
			audioplayer.selectedTrackArtist = "";
			audioplayer.selectedTrackAlbum = "";
			audioplayer.selectedTrackDescription = "";
		}
		audioplayer.selectedTrackComment = "";
		// All fields are set before trackSelected and the dialog, so anything they trigger sees
		// this item's values.
		audioplayer.selectedTrackFilename = item.filename;
		Audioplayer_1582491136_fd7b0e8f1a.access$5100(audioplayer);
		audioplayer.trackSelected = true;
		Audioplayer_1582491136_fd7b0e8f1a.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
}
