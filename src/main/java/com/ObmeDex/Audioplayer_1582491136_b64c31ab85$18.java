/*
 * Does the same as a null track-info reply: blank text fields, with the track and URL taken from
 * the item. The one difference is that postAudioServiceRequest runs before the fields are set, not
 * after updateTrackInfo.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_b64c31ab85$18 implements Runnable {
	final Audioplayer_1582491136_b64c31ab85 owner;
	final AudioItem item;
	Audioplayer_1582491136_b64c31ab85$18(Audioplayer_1582491136_b64c31ab85 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.postAudioServiceRequest();

		owner.currentTrack = item.track;
		owner.currentTitle = "";
		owner.currentDescription = "";
		owner.currentInfoURL = "";
		owner.currentFullSizeImage = "";
		owner.currentFullTrackURL = item.trackURL;
            
		owner.updateTrackInfo();
		owner.showingAboutDialog = true;
		owner.showDialog(2);
	}
}
