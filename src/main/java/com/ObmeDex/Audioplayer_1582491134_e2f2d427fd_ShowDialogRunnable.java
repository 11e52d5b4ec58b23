/*
 * Fills the activity's track fields from one audio item alone, leaving artist, album, genre and
 * comment blank, then marks the info ready and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_e2f2d427fd_ShowDialogRunnable implements Runnable {
	final Audioplayer_1582491134_e2f2d427fd outer;
	private final AudioItem item;

	Audioplayer_1582491134_e2f2d427fd_ShowDialogRunnable(Audioplayer_1582491134_e2f2d427fd activity, AudioItem item) {
		super();
		outer = activity;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		outer.clearDownload();
		outer.configParentalGate();
		
		outer.trackTitle = item.title;

		// Blank strings rather than null stand in for the fields the item does not supply.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.setDownloadButtonLabel();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
