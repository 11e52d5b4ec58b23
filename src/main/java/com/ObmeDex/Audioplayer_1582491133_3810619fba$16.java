/*
 * Forwards the finished download for the captured AudioItem to the player's access$3300, and
 * stores status messages with code -3 or -1 in its downloadMessage field.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_3810619fba$16 implements Downloader.DownloadListener
{
	final Audioplayer_1582491133_3810619fba this$0;
	final AudioItem val$item;
	
	Audioplayer_1582491133_3810619fba$16(Audioplayer_1582491133_3810619fba audioplayer, AudioItem audioitem)
	{
	    super();
	    this$0 = audioplayer;
	    val$item = audioitem;
	}
	
	@Override
	public final void onDownloadFinished(DownloadResult downloadresult)
	{
		Audioplayer_1582491133_3810619fba.access$3300(this$0, val$item, downloadresult);
	}
	
	@Override
	public final void onStatus(String message, int code)
	{
	    // Other codes are dropped, and each matching message overwrites the previous one.
	    if (code == -3 || code == -1)
	        this$0.downloadMessage = message;
	}
}
