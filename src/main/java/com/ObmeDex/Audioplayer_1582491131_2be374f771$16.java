/*
 * Download listener for one AudioItem: a finished download is handed, with the activity and item,
 * to access$3300, and a failing one may record its message on the activity.
 */
package com.ObmeDex;

final class Audioplayer_1582491131_2be374f771$16
    implements Downloader.DownloadListener
{

    Audioplayer_1582491131_2be374f771$16(Audioplayer_1582491131_2be374f771 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onComplete(DownloadResult downloadResult)
    {
        Audioplayer_1582491131_2be374f771.access$3300(this$0, item, downloadResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -1 and -3 are kept, replacing any earlier downloadError; every other code is
        // ignored.
        switch (code)
        {
        default:
            return;

        case -1: 
        case -3: 
            this$0.downloadError = message;
            return;
        }
    }

    final Audioplayer_1582491131_2be374f771 this$0;
    final AudioItem item;
}
