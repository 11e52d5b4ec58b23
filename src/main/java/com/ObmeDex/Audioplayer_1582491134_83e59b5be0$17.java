/*
 * Track-info callback that removes dialog 3, fills the activity's info fields from the returned
 * TrackInfo, or with empty strings when it is null, then shows dialog 2. The title is always
 * cleared and the location and details always come from the item; infoExtracted is set before the
 * final activity call and the dialog.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_83e59b5be0$17 implements TrackInfoCallback
{
    final Audioplayer_1582491134_83e59b5be0 outer;
    final AudioItem item;

    Audioplayer_1582491134_83e59b5be0$17(final Audioplayer_1582491134_83e59b5be0 activity, final AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		
		Audioplayer_1582491134_83e59b5be0.access$5300(outer);
		
		outer.infoLocation = item.location;

		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoComment = trackInfo.comment;					
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoComment = "";
		}

		outer.infoTitle = "";
		outer.infoDetails = item.details;									

		Audioplayer_1582491134_83e59b5be0.access$5100(outer);
		
		outer.infoExtracted = true; 

		Audioplayer_1582491134_83e59b5be0.access$5500(outer);
		
		// and show dialog
		outer.showDialog(2);																							
	}
}
