/*
 * Opens the player's info dialog for an item that has no track details: it removes dialog 3, runs
 * two player helpers, fills the info fields from the item, runs one more helper and shows dialog
 * 2.
 */
package com.ObmeDex;

final class AudioItemReadyRunnable implements Runnable {
	  
    AudioItemReadyRunnable(Audioplayer_1582491138_7c4faa64cb paramAudioItem, AudioItem audioItem) {
            this$0 = paramAudioItem;
            item = audioItem;
    }

    @Override
    public final void run() {
    					this$0.removeDialog(3);
    					
    					Audioplayer_1582491138_7c4faa64cb.access$5300(this$0);
    					Audioplayer_1582491138_7c4faa64cb.access$5500(this$0);
    					this$0.infoItemName = item.name;
    					// The track fields are blanked so that no values carry over from an
    					// earlier item.
    					this$0.infoTitle = "";
						this$0.infoArtist = "";
    					this$0.infoAlbum = "";
                        this$0.infoComment = "";
    					this$0.infoItemDescription = item.description;
    					Audioplayer_1582491138_7c4faa64cb.access$5100(this$0);
    					this$0.infoDialogRequested = true;
    					this$0.showDialog(2);
    			  }
    final Audioplayer_1582491138_7c4faa64cb this$0;
    final AudioItem item;
}
