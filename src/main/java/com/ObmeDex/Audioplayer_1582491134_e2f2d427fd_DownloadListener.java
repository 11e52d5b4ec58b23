/*
 * Relays download callbacks for one audio item to the activity: results go to its handler, and two
 * status codes record the reported file path.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_e2f2d427fd_DownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1582491134_e2f2d427fd outer;
	private final AudioItem item;	
	
	Audioplayer_1582491134_e2f2d427fd_DownloadListener(Audioplayer_1582491134_e2f2d427fd activity, AudioItem item) {
		super();
		outer = activity;
		this.item = item;
	}

	@Override
	public void onResult(DownloadResult result) {
		outer.handleDownloadResult(item, result);
	}

	@Override
	public void onStatus(String filePath, int status) {
		// Any other status code leaves the stored path unchanged.
		if (status == -3 ||
			status == -1) {
			
			outer.downloadedFilePath = filePath;	
		}		
	}
}
