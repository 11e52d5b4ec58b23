/*
 * Download listener bound to one AudioItem: each result is passed with that item to the activity,
 * and errors only record their message.
 */
package com.ObmeDex;

final class TrackFetchListener implements Downloader.DownloadListener {
    final Audioplayer_1582491136_375f4f9a53 outer;

    final AudioItem item;

    TrackFetchListener(Audioplayer_1582491136_375f4f9a53 outer,
			AudioItem item) {

    	super();

    	this.outer = outer;

        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {

        Audioplayer_1582491136_375f4f9a53.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {

    	// Only codes -3 and -1 store the message in downloadErrorMessage; other codes are dropped.
    	if (errorCode == -3 || errorCode == -1) {

    		outer.downloadErrorMessage = errorMessage;
    	}
    }
}
