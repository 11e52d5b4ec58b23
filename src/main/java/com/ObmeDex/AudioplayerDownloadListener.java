package com.ObmeDex;

/**
 * Forwards download outcomes for one AudioItem to the activity that started the download.
 */
final class AudioplayerDownloadListener implements
		Downloader.DownloadListener {

		final AudioItem item;
		final AudioplayerActivity audioplayer;
		
		AudioplayerDownloadListener(
				AudioplayerActivity audioplayer,
				AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}

		@Override
		public final void onDownloadResult(DownloadResult result) {
			//---- Handle the returned download result
			AudioplayerActivity.
				access$3300(
						this.audioplayer, item, result);
		}

		@Override
		public final void onDownloadError(String name, int error) {
			// Only error codes -3 and -1 record the failed name; any other code leaves
			// failedDownloadName as it was.
			if (error == -3
					|| error == -1) {
				// Remember the name of the file that could not be downloaded
				audioplayer.failedDownloadName = name;
			}
			// Else ignore other errors
		}

}
