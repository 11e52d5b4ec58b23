/*
 * When track info arrives, removes dialog 3, fills the owner's item-info fields from the item and
 * the track, loads podcast extra info, marks the info as loaded and shows dialog 2.
 */
package com.ObmeDex;

/**
 * TrackInfo callback
 */

final class Audioplayer_1582491132_bee8cefb37$17 implements TrackInfoCallback 
{
	final AudioItem item;
	Audioplayer_1582491132_bee8cefb37$17(Audioplayer_1582491132_bee8cefb37 activity, AudioItem item) 
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) 
	{
		owner.removeDialog(3);
		owner.resetLastInfoVariables();
		owner.itemTitle = item.title;
		// A null TrackInfo leaves artist, album and license as empty strings rather than null.
		if (ti != null) 
		{
			owner.artist = ti.artist;
			owner.album = ti.album;
			owner.license = ti.license;
		} 
		else 
		{
			owner.artist = "";
			owner.album = "";
			owner.license = "";
		}
		owner.extra = "";
		owner.itemUrl = item.url;
		Audioplayer_1582491132_bee8cefb37.loadPodcastExtraInfo(owner);
		owner.infoLoaded = true;
		Audioplayer_1582491132_bee8cefb37.resetSelectItemHandler(owner);
		owner.showDialog(2);
	}

	final Audioplayer_1582491132_bee8cefb37 owner;
}
