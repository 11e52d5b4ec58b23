/*
 * Listens to one download for the outer player: it records the message of status codes -3 and -1
 * in downloadError, ignores other codes, and passes the finished result together with the captured
 * item to access$3300.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_18e0fa715d$16 implements Downloader.DownloadListener
{
    final Audioplayer_1582491132_18e0fa715d outer;

    final AudioItem item;

    Audioplayer_1582491132_18e0fa715d$16(Audioplayer_1582491132_18e0fa715d audioplayer_1582491132_18e0fa715d, AudioItem audioitem)
    {
        outer = audioplayer_1582491132_18e0fa715d;
        item = audioitem;
    }

    @Override
    public final void onStatusChanged(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            outer.downloadError = s;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        Audioplayer_1582491132_18e0fa715d.access$3300(outer, item, downloadresult);
    }
}
