/*
 * Download listener tied to one activity and one audio item: it passes each finished result,
 * together with its item, to the activity, and stores the message of two specific status codes as
 * the activity's download error.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_7787848fd6$16
	implements com.ObmeDex.Downloader.DownloadListener
{

	@Override
	public final void onDownloadComplete(final DownloadResult result)
	{
		activity.handleDownloadResult(item, result);
	}

	@Override
	public final void onStatus(final String message, final int code)
	{
		// All other codes are ignored.
		if (code == 0xfffffffd || code == 0xffffffff)
		{
			activity.downloadError = message;
		}
	}

	final Audioplayer_1582491136_7787848fd6 activity;
	final AudioItem item;

	Audioplayer_1582491136_7787848fd6$16(final Audioplayer_1582491136_7787848fd6 activity, final AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
