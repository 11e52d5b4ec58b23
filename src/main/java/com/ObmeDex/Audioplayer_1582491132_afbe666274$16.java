/*
 * Download listener tied to an owner and an item: a finished download is handed with the item to
 * access$3300, while a failure only keeps its message.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_afbe666274$16 implements Downloader.DownloadListener
{
	final Audioplayer_1582491132_afbe666274 owner;
	final AudioItem                         item;
	Audioplayer_1582491132_afbe666274$16(Audioplayer_1582491132_afbe666274 arg1, AudioItem arg2) { owner = arg1; item = arg2; }

	@Override
	public final void onDownloadFinished(DownloadResult imageResult)
	{
		Audioplayer_1582491132_afbe666274.access$3300(owner, item, imageResult);
	}

	@Override
	public final void onDownloadFailed(String errorMsg, int result)
	{
		// Other result codes leave lastErrorMessage untouched.
		if (result == -3 || result == -1)
			owner.lastErrorMessage = errorMsg;
	}
}
