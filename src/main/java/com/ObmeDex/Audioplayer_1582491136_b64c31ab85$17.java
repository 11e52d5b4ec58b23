/*
 * Handles the track-info reply for one item: it dismisses dialog 3, ends the pending request,
 * copies the reply into the owner's current-track fields, then refreshes the display and shows
 * dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_b64c31ab85$17 implements TrackInfoCallback {
	final Audioplayer_1582491136_b64c31ab85 owner;
	final AudioItem item;
	Audioplayer_1582491136_b64c31ab85$17(Audioplayer_1582491136_b64c31ab85 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.currentTrack = item.track;
		if (trackInfo != null) {
			owner.currentTitle = trackInfo.title;
			owner.currentDescription = trackInfo.description;
			owner.currentInfoURL = trackInfo.infoURL;
		} else {
			owner.currentTitle = "";
			owner.currentDescription = "";
			owner.currentInfoURL = "";
		}
		// These two are set the same way in both cases, and the URL always comes from the item,
		// not the reply.
		owner.currentFullSizeImage = "";
		owner.currentFullTrackURL = item.trackURL;
            
		owner.updateTrackInfo();
		owner.showingAboutDialog = true;
		owner.postAudioServiceRequest();
		owner.showDialog(2);
	}
}
