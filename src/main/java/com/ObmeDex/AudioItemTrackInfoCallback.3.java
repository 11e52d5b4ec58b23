/*
 * Receives track details for an audio item and shows them: it removes dialog 3, fills the player's
 * info fields from the item and the details, sets the request flag and shows dialog 2.
 */
package com.ObmeDex;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
		AudioItemTrackInfoCallback(Audioplayer_1582491138_7c4faa64cb paramAudioItem, AudioItem audioItem) {
			this$0 = paramAudioItem;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this$0.removeDialog(3);
			Audioplayer_1582491138_7c4faa64cb.access$5300(this$0);
			
			/*
			 * Store the item and track details
			 */
			
			this$0.infoItemName = item.name;
			
			// A null result still opens the dialog, with an empty title, artist and album.
			if (trackInfo != null) {
				this$0.infoTitle = trackInfo.title;
				this$0.infoArtist = trackInfo.artist;
				this$0.infoAlbum = trackInfo.album;
			}
			else {
				this$0.infoTitle = "";
				this$0.infoArtist = "";
				this$0.infoAlbum = "";
			}
			
			this$0.infoComment = "";
			this$0.infoItemDescription = item.description;
			
			Audioplayer_1582491138_7c4faa64cb.access$5100(this$0);
			
			this$0.infoDialogRequested = true;
			Audioplayer_1582491138_7c4faa64cb.access$5500(this$0);
			this$0.showDialog(2);
		}

		final AudioItem item;

		final Audioplayer_1582491138_7c4faa64cb this$0;
	}
