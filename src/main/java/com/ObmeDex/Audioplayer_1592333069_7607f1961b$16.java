/*
 * Download listener tied to one activity and one AudioItem: a finished download passes the result
 * and the item to the activity's access$3300, and an error only records its message in
 * lastDownloadError when the code is -3 or -1.
 */
package com.ObmeDex;

final class Audioplayer_1592333069_7607f1961b$16 implements Downloader.DownloadListener {
    final Audioplayer_1592333069_7607f1961b outer;
    final AudioItem audioItem;

    Audioplayer_1592333069_7607f1961b$16(Audioplayer_1592333069_7607f1961b activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audioplayer_1592333069_7607f1961b.access$3300(outer, audioItem, result);
    }

    @Override
    public final void onError(String message, int code) {
        if ((code == -3) || (code == -1)) {
            outer.lastDownloadError = message;
        }
    }
}
