/*
 * Download listener bound to one owner and one item. It passes finished downloads, together with
 * the item, to the owner through access$3300, and it records the URL in owner.failedDownloadUrl
 * when the status is -3 or -1.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_47a22d6912$16
	implements Downloader.DownloadListener
{
	final Audioplayer_1582491134_47a22d6912 owner;
	final AudioItem item;

	Audioplayer_1582491134_47a22d6912$16(Audioplayer_1582491134_47a22d6912 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result)
	{
		Audioplayer_1582491134_47a22d6912.access$3300(owner, item, result);
	}

	@Override
	public final void onStatusChanged(String originalUrl, int status) {
		// Other status values are ignored and leave failedDownloadUrl unchanged.
		if (status == -3 || status == -1)
		{
			owner.failedDownloadUrl = originalUrl;
		}
	}
}
