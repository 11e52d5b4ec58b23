/*
 * Closes dialog 3 and sets the owner's channel from one AudioItem with an empty name, description
 * and URLs, then opens dialog 2 with play as the action.
 */
package com.ObmeDex;

final class Audioplayer_1582491137_271f0e8a71$18 implements Runnable {
	final Audioplayer_1582491137_271f0e8a71 outer;

	final AudioItem item;

	Audioplayer_1582491137_271f0e8a71$18(final Audioplayer_1582491137_271f0e8a71 outer, final AudioItem item) {
		super();

		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.onTrackInfoDone();
		// Unlike the track-info callback, this prepares the channel dialog before the channel
		// fields are set.
		outer.prepareChannelDialog();
		outer.channelId = item.id;
		outer.channelName = "";
		outer.channelDescription = "";
		outer.channelDownloadUrl = "";
		outer.channelLogoUrl = "";
		outer.channelUrl = item.url;
		outer.applyChannelInfo();
		outer.channelActionIsPlay = true;
		outer.showDialog(2);
	}
}
