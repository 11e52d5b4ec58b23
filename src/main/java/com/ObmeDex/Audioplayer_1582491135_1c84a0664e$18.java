/*
 * Shows dialog 2 for one audio item without any track details: it removes dialog 3, calls the
 * player's access$5300 and access$5500, and fills the info fields from the item alone.
 */
package com.ObmeDex;

final class Audioplayer_1582491135_1c84a0664e$18 implements Runnable {
	  final Audioplayer_1582491135_1c84a0664e this$0;
	  final AudioItem item;
	  
	  Audioplayer_1582491135_1c84a0664e$18(Audioplayer_1582491135_1c84a0664e paramAudioplayer_1582491135_1c84a0664e, AudioItem paramAudioItem)
	  {
	    this.this$0 = paramAudioplayer_1582491135_1c84a0664e;
	    this.item = paramAudioItem;
	  }
	  
	  @Override
	  public final void run() {
	    this.this$0.removeDialog(3);
	    Audioplayer_1582491135_1c84a0664e.access$5300(this.this$0);
	    // Unlike the TrackInfo callback, access$5500 runs here before the info fields are filled.
	    Audioplayer_1582491135_1c84a0664e.access$5500(this.this$0);
	    this.this$0.infoTitle = this.item.title;
	    // These fields are blanked so that values left from an earlier track do not appear with
	    // this item.
	    this.this$0.infoArtist = "";
	    this.this$0.infoAlbum = "";
	    this.this$0.infoGenre = "";
	    this.this$0.infoComment = "";
	    this.this$0.infoPath = this.item.path;
	    Audioplayer_1582491135_1c84a0664e.access$5100(this.this$0);
	    this.this$0.showTrackInfo = true;
	    this.this$0.showDialog(2);
	  }
	}
