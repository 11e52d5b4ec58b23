/*
 * Download listener that keeps the activity and the item being fetched; a finished download is
 * forwarded with that item to the activity, and for status values -3 or -1 only, the reported file
 * name is stored in the activity's downloadInfo.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_83e59b5be0$16 implements Downloader.DownloadListener
{
    final Audioplayer_1582491134_83e59b5be0 outer;
    final AudioItem item;

    Audioplayer_1582491134_83e59b5be0$16(final Audioplayer_1582491134_83e59b5be0 activity, final AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

	@Override
	public final void onDownloadFinished(final DownloadResult result)
	{
		Audioplayer_1582491134_83e59b5be0.access$3300(outer, item, result);
	}

	@Override
	public final void onStatusChanged(final String fileName, final int status)
	{
    	if (status == -3 || status == -1)
    	{
    		outer.downloadInfo = fileName;
    	}
	}
}
