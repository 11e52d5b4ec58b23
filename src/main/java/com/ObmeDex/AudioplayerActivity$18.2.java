/*
 * Runs the same edit setup as the track-info callback but with no info: it clears title, artist,
 * album and comment, takes file name and path from the item, then sets editing.
 */
package com.ObmeDex;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivity$18(
			AudioplayerActivity activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		AudioplayerActivity.access$5500(activity);
		activity.editFileName = item.fileName;
		activity.editTitle = "";
		activity.editArtist = "";
		activity.editAlbum = "";
		activity.editComment = "";
		activity.editPath = item.path;
		AudioplayerActivity.access$5100(activity);
		activity.editing = true;
		activity.showDialog(2);
	}
}
