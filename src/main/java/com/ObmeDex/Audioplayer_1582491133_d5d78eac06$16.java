/*
 * Download listener bound to one AudioItem of an Audioplayer_1582491133_d5d78eac06: a finished
 * download is handed with that item to access$3300, and status messages with codes -3 or -1 are
 * kept.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_d5d78eac06$16 implements Downloader.DownloadListener {

	final AudioItem		val$item;
	final Audioplayer_1582491133_d5d78eac06		this$0;

	Audioplayer_1582491133_d5d78eac06$16(Audioplayer_1582491133_d5d78eac06 audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public void onDownloadComplete(DownloadResult downloadresult)
	{
		Audioplayer_1582491133_d5d78eac06.access$3300(this$0, val$item, downloadresult);
	}

	@Override
	public void onDownloadStatus(String s, int i)
	{
		// Other status codes are ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastDownloadError = s;
		}
	}
}
