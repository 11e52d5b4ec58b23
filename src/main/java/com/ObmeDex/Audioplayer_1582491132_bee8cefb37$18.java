/*
 * Fills the owner's item-info fields from the item alone, with artist, album, license and extra
 * set to empty strings, then shows dialog 2. Unlike the track-info callback, it resets the
 * select-item handler before setting the fields.
 */
package com.ObmeDex;

/**
 * Shows the item info dialog without track details.
 */

final class Audioplayer_1582491132_bee8cefb37$18 implements Runnable {
	final AudioItem item;
	Audioplayer_1582491132_bee8cefb37$18(Audioplayer_1582491132_bee8cefb37 activity, AudioItem item) 
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		owner.resetLastInfoVariables();
		Audioplayer_1582491132_bee8cefb37.resetSelectItemHandler(owner);
		owner.itemTitle = item.title;
		owner.artist = "";
		owner.album = "";
		owner.license = "";
		owner.extra = "";
		owner.itemUrl = item.url;
		Audioplayer_1582491132_bee8cefb37.loadPodcastExtraInfo(owner);
		owner.infoLoaded = true;
		owner.showDialog(2);
	}

	final Audioplayer_1582491132_bee8cefb37 owner;
}
