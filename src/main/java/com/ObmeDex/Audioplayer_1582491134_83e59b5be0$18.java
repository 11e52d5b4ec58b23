/*
 * Runnable that removes dialog 3 and shows dialog 2 with every tag field empty, taking only
 * location and details from the item. Unlike the track-info callback, access$5500 runs before the
 * fields are filled.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_83e59b5be0$18 implements Runnable
{
    final Audioplayer_1582491134_83e59b5be0 outer;
    final AudioItem item;

    Audioplayer_1582491134_83e59b5be0$18(final Audioplayer_1582491134_83e59b5be0 activity, final AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Audioplayer_1582491134_83e59b5be0.access$5300(outer);

		Audioplayer_1582491134_83e59b5be0.access$5500(outer);
		outer.infoLocation = item.location;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoTitle = "";
		outer.infoDetails = item.details;							
		Audioplayer_1582491134_83e59b5be0.access$5100(outer);
		outer.infoExtracted = true;
		outer.showDialog(2);																							
	}

}
