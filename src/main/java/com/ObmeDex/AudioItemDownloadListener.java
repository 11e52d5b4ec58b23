/*
 * Forwards a finished download of one AudioItem to a static helper on the player, passing the
 * player, the item and the result, and lets certain file-status codes record the cache file name
 * on the player.
 */
package com.ObmeDex;

final class AudioItemDownloadListener implements Downloader.DownloadListener {
	final AudioItem item;
	final Audioplayer_1582491132_e45453bd11 player;

	AudioItemDownloadListener(Audioplayer_1582491132_e45453bd11 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		Audioplayer_1582491132_e45453bd11.access$3300(player, item, downloadResult);
	}

	@Override
	public final void onFileStatus(String cacheFile, int originalFileSize) {
		// Only -3 and -1 store the path; any other value, including a real file size, leaves
		// player.cachedFileName as it was.
		if (originalFileSize == -3 || originalFileSize == -1) {
			// remember the name of the cached file for these codes
			player.cachedFileName = cacheFile;
		}
	}
}
