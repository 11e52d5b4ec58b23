/*
 * Passes a finished download for one audio item to the owner's static pl_onDownloadFinished
 * handler. On error it stores the message in owner.lastError only for codes -3 and -1, and ignores
 * every other code.
 */
package com.ObmeDex;

/**
 * Download listener for an audio item.
 */

final class Audioplayer_1582491132_bee8cefb37$16 implements Downloader.DownloadListener 
{
	final AudioItem item;
	Audioplayer_1582491132_bee8cefb37$16(Audioplayer_1582491132_bee8cefb37 activity, AudioItem item) 
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) 
	{
		Audioplayer_1582491132_bee8cefb37.pl_onDownloadFinished(this.owner, this.item, result);
	}

	@Override
	public final void onDownloadError(String message, int errorCode) 
	{
		if (errorCode == -3 || errorCode == -1) 
		{
			this.owner.lastError = message;
		}
	}

	final Audioplayer_1582491132_bee8cefb37 owner;
}
