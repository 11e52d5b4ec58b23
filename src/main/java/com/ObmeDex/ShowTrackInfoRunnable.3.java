/*
 * Runnable that removes dialog 3, fills the activity's track fields from the item, with empty
 * code, id, channel and stream, marks the track info ready and shows dialog 2.
 */
package com.ObmeDex;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audioplayer_1582491136_375f4f9a53 outer;

	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1582491136_375f4f9a53 outer,
			AudioItem item) {

		super();

		this.outer = outer;

		this.item = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Audioplayer_1582491136_375f4f9a53.access$5300(outer);
		Audioplayer_1582491136_375f4f9a53.access$5500(outer);
		outer.trackDisplayName = item.displayName;
		outer.trackCode = "";
		outer.trackId = "";
		outer.trackChannel = "";
		outer.trackStream = "";
		outer.trackType = item.type;

		Audioplayer_1582491136_375f4f9a53.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
	
}
