/*
 * Receives looked-up track info for one audio item, copies it into the activity's track fields,
 * then marks the info ready and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_e2f2d427fd_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1582491134_e2f2d427fd outer;
	private final AudioItem item;	
	
	Audioplayer_1582491134_e2f2d427fd_TrackInfoCallback(Audioplayer_1582491134_e2f2d427fd activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearDownload();
		outer.trackTitle = item.title;
		
		// A null result is treated as missing info: artist, album and genre become empty strings
		// rather than null.
		if (trackInfo != null) {	
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.setDownloadButtonLabel();
		outer.trackInfoReady = true;
		outer.configParentalGate();
		outer.showDialog(2);					
	}
}
