/*
 * Callback that removes dialog 3, copies a TrackInfo's code, id and channel plus the item's name
 * and type into the activity, marks the track info ready and shows dialog 2.
 */
package com.ObmeDex;

final class TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1582491136_375f4f9a53 outer;

	final AudioItem item;

	TrackInfoListener(Audioplayer_1582491136_375f4f9a53 outer,
			AudioItem item) {

		super();

		this.outer = outer;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		outer.removeDialog(3);

		Audioplayer_1582491136_375f4f9a53.access$5300(outer);
		
		outer.trackDisplayName = item.displayName;

		// A null TrackInfo still shows the dialog, with empty code, id and channel.
		if (null != trackInfo) {
			
			outer.trackCode = trackInfo.code;
			outer.trackId = trackInfo.id;
			outer.trackChannel = trackInfo.channel;
		} else {
			
			outer.trackCode = "";
			outer.trackId = "";
			outer.trackChannel = "";
		}

		outer.trackStream = "";
		outer.trackType = item.type;

		Audioplayer_1582491136_375f4f9a53.access$5100(outer);

		outer.trackInfoReady = true;
		Audioplayer_1582491136_375f4f9a53.access$5500(outer);
		outer.showDialog(2);
	}
	
}
