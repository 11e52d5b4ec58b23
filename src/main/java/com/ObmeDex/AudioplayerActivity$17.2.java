/*
 * Once track info arrives for one audio item, removes dialog 3, fills the activity's edit fields
 * from the item and the info, sets editing, then shows dialog 2.
 */
package com.ObmeDex;

final class AudioplayerActivity$17 implements TrackInfoListener {
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivity$17(
			AudioplayerActivity activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		activity.editFileName = item.fileName;
		if (info != null) {
			activity.editTitle = info.title;
			activity.editArtist = info.artist;
			activity.editAlbum = info.album;
		} else {
			activity.editTitle = "";
			activity.editArtist = "";
			activity.editAlbum = "";
		}
		activity.editComment = "";
		activity.editPath = item.path;
		AudioplayerActivity.access$5100(activity);
		activity.editing = true;
		AudioplayerActivity.access$5500(activity);
		activity.showDialog(2);
	}
}
