/*
 * Passes a finished download for one AudioItem, with its result, on to the player through
 * access$3300, and keeps the message of a failed download only for error codes -3 and -1, ignoring
 * other codes.
 */
package com.ObmeDex;

class Audioplayer_1582491131_c6519faecd$16 implements Downloader.DownloadListener {
	final Audioplayer_1582491131_c6519faecd this$0;
	final AudioItem val$item;
	
	Audioplayer_1582491131_c6519faecd$16(Audioplayer_1582491131_c6519faecd paramAudioplayer, AudioItem paramAudioItem)
	{
		this$0 = paramAudioplayer;
		val$item = paramAudioItem;
	}

	@Override
	public void onDownloadComplete(DownloadResult result)
	{
		Audioplayer_1582491131_c6519faecd.access$3300(this$0, val$item, result);
	}

	@Override
	public void onDownloadError(String message, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1) {
			this$0.downloadErrorMessage = message;
		}
	}
}
