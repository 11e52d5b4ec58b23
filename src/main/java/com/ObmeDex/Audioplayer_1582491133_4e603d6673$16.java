/*
 * Listens for the outcome of one item's download: a finished result goes, with the item, to a
 * static helper on the owner, and some errors leave their text on the owner.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_4e603d6673$16 implements DownloadTask.DownloadListener {
	
	final Audioplayer_1582491133_4e603d6673 owner;
	final AudioItem item;
	
	Audioplayer_1582491133_4e603d6673$16(Audioplayer_1582491133_4e603d6673 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onComplete(final DownloadResult result) {
		Audioplayer_1582491133_4e603d6673.access$3300(owner,item,result);
	}
	
	@Override
	public final void onError(final String description, final int errorCode) {
		// Only codes -3 and -1 store the description in downloadError; any other code is dropped
		// with nothing recorded.
		if (errorCode == -3 || errorCode == -1) {
			owner.downloadError = description;
		}
	}
}
