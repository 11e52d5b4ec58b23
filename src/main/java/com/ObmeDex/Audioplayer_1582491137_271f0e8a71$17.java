/*
 * Handles loaded track info for one AudioItem. It closes dialog 3, fills the owner's channel
 * fields from the info, or with empty strings when the info is null, and then opens dialog 2 with
 * play as the channel action.
 */
package com.ObmeDex;

final class Audioplayer_1582491137_271f0e8a71$17 implements TrackInfoCallback {
	final Audioplayer_1582491137_271f0e8a71 outer;

	final AudioItem item;

	Audioplayer_1582491137_271f0e8a71$17(final Audioplayer_1582491137_271f0e8a71 outer, final AudioItem item) {
		super();

		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.onTrackInfoDone();
		outer.channelId = item.id;
		if (trackInfo != null) {
			outer.channelName = trackInfo.name;
			outer.channelDescription = trackInfo.description;
			outer.channelDownloadUrl = trackInfo.downloadUrl;
		} else {
			outer.channelName = "";
			outer.channelDescription = "";
			outer.channelDownloadUrl = "";
		}
		// The logo URL is cleared in both cases, and the channel URL always comes from the item.
		outer.channelLogoUrl = "";
		outer.channelUrl = item.url;
		outer.applyChannelInfo();
		outer.channelActionIsPlay = true;
		outer.prepareChannelDialog();
		outer.showDialog(2);
	}
}
