/*
 * Runnable that shows the track info dialog for one AudioItem without looked-up info. It fills the
 * title and description from the item, blanks artist, album, genre and comment, and shows dialog
 * 2. Unlike the callback in Audioplayer_1582491133_f4c20553dc$17, it calls access$5500 before the
 * fields are set rather than after trackInfoLoaded.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_f4c20553dc$18
implements Runnable {
  final Audioplayer_1582491133_f4c20553dc this$0;
  final AudioItem val$item;

  Audioplayer_1582491133_f4c20553dc$18(Audioplayer_1582491133_f4c20553dc activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audioplayer_1582491133_f4c20553dc.access$5300(this.this$0);
    Audioplayer_1582491133_f4c20553dc.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoGenre = "";
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audioplayer_1582491133_f4c20553dc.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
