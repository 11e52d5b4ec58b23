/*
 * Track-info callback that closes dialog 3, clears the activity's track fields and refills them
 * from the item and the returned info, saves them, marks the info as loaded, refreshes the views
 * and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_7787848fd6$17
	implements com.ObmeDex.TrackInfoCallback
{

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackLocation = item.location;
		// With null info, title, artist and album become empty strings, while the location and
		// description still come from the item.
		if (trackinfo != null)
		{
			activity.trackTitle = trackinfo.title;
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
		} else
		{
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.saveTrackInfo();
		activity.trackInfoLoaded = true;
		activity.updateTrackInfoViews();
		activity.showDialog(2);
	}

	final Audioplayer_1582491136_7787848fd6 activity;
	final AudioItem item;

	Audioplayer_1582491136_7787848fd6$17(final Audioplayer_1582491136_7787848fd6 activity, final AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
