/*
 * Forwards download events for one AudioItem to Audioplayer_1582491133_a96f90217c: selected status
 * messages go into its downloadMessage field, and the finished result goes to access$3300 together
 * with the item.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_a96f90217c$16
    implements Downloader.DownloadListener
{

    final AudioItem item;
    final Audioplayer_1582491133_a96f90217c audioplayer;

    @Override
    public final void onStatusChanged(String message, int code)
    {
        // Only codes -3 and -1 store the message; any other code leaves downloadMessage unchanged.
        if(code == -3 || code == -1)
            audioplayer.downloadMessage = message;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Audioplayer_1582491133_a96f90217c.access$3300(audioplayer, item, downloadresult);
    }

    Audioplayer_1582491133_a96f90217c$16(Audioplayer_1582491133_a96f90217c audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }
}
