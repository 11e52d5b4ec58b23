/*
 * Shows dialog 2 for one audio item with only its title and description filled in, leaving artist,
 * album, year and comment empty.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_261cdef396$18 implements Runnable {
	final Audioplayer_1582491134_261cdef396 activity;
	final AudioItem val$item;

	Audioplayer_1582491134_261cdef396$18(Audioplayer_1582491134_261cdef396 activity, AudioItem item) {
		this.activity = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Follows the same steps as the track-info callback, except that access$5500 runs before
		// the fields are set.
		activity.removeDialog(3);
		Audioplayer_1582491134_261cdef396.access$5300(activity);
		Audioplayer_1582491134_261cdef396.access$5500(activity);
		activity.infoTitle = val$item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = val$item.description;
		Audioplayer_1582491134_261cdef396.access$5100(activity);
		activity.infoAvailable = true;
		activity.showDialog(2);
	}


}
