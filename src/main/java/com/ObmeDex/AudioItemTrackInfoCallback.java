/*
 * Takes the tags read for one AudioItem and puts them, with the item's path and description, into
 * the player's info fields before showing dialog 2. Dialog 3 is removed first, and two static
 * helpers on the player run before and after the fields are set.
 */
package com.ObmeDex;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1582491132_e45453bd11 player;

	AudioItemTrackInfoCallback(Audioplayer_1582491132_e45453bd11 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tags) {
		player.removeDialog(3);
		Audioplayer_1582491132_e45453bd11.access$5300(player);
		player.infoPath = item.path;
		if (tags != null) {
			player.infoTitle = tags.title;
			player.infoArtist = tags.artist;
			player.infoAlbum = tags.album;
		} else {
			// If we were not able to get tags from the file, leave
			// the fields empty
			player.infoTitle = "";
			player.infoArtist = "";
			player.infoAlbum = "";
		}
		// The comment field is cleared in both branches, because no comment is copied from
		// TrackInfo here.
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1582491132_e45453bd11.access$5100(player);
		// The flag is set only after all info fields are filled, just before the second helper
		// runs and dialog 2 is shown.
		player.showingTrackInfo = true;
		Audioplayer_1582491132_e45453bd11.access$5500(player);
		player.showDialog(2);
	}
}
