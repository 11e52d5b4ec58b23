/*
 * Relays download callbacks for one audio item back to the player, handing a loaded track on
 * together with the item it was requested for.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_fd7b0e8f1a$16 implements Downloader.DownloadListener {
    final /* synthetic */ Audioplayer_1582491136_fd7b0e8f1a audioplayer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1582491136_fd7b0e8f1a$16(
      Audioplayer_1582491136_fd7b0e8f1a audioplayer, AudioItem i) { this.audioplayer = audioplayer; item = i;
    }

    @Override
    public final void onTrackLoaded(DownloadResult result) {
    	Audioplayer_1582491136_fd7b0e8f1a.access$3300(audioplayer, item, result);
    }

    @Override
    public final void onLoadError(String filename, int cause) {
    	// Only causes -3 and -1 record the filename; any other cause leaves the previous
    	// failedDownloadFilename untouched.
    	if(cause == -3 || cause == -1) {
    		audioplayer.failedDownloadFilename = filename;
    	}
    }
}
