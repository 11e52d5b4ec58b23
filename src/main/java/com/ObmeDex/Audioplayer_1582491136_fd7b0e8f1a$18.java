/*
 * Selects one audio item without any track info: title and filename come from the item, the other
 * fields are blanked, and dialog 2 is shown.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_fd7b0e8f1a$18 implements Runnable {
    final /* synthetic */ Audioplayer_1582491136_fd7b0e8f1a audioplayer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1582491136_fd7b0e8f1a$18(
      Audioplayer_1582491136_fd7b0e8f1a audioplayer, AudioItem i) { this.audioplayer = audioplayer; item = i;
    }

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Audioplayer_1582491136_fd7b0e8f1a.access$5300(audioplayer);
		// Unlike the track-info callback, access$5500 runs here before the fields are filled, not
		// after trackSelected is set.
		Audioplayer_1582491136_fd7b0e8f1a.access$5500(audioplayer);
		audioplayer.selectedTrackTitle = item.title;
		audioplayer.selectedTrackArtist = "";
		audioplayer.selectedTrackAlbum = "";
		audioplayer.selectedTrackDescription = "";
		audioplayer.selectedTrackComment = "";
		audioplayer.selectedTrackFilename = item.filename;
		Audioplayer_1582491136_fd7b0e8f1a.access$5100(audioplayer);
		audioplayer.trackSelected = true;
		audioplayer.showDialog(2);
	}
}
