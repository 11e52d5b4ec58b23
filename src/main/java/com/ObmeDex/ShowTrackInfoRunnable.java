/*
 * Shows the track-info dialog for one AudioItem without reading tags. The player's info fields get
 * only the item's path and description, and title, artist, album and comment are left empty.
 */
package com.ObmeDex;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1582491132_e45453bd11 player;

	ShowTrackInfoRunnable(Audioplayer_1582491132_e45453bd11 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1582491132_e45453bd11.access$5300(player);
		// Unlike the tag callback, the second helper runs here before the fields are set, not
		// after the showing flag.
		Audioplayer_1582491132_e45453bd11.access$5500(player);
		player.infoPath = item.path;
		player.infoTitle = "";
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1582491132_e45453bd11.access$5100(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
