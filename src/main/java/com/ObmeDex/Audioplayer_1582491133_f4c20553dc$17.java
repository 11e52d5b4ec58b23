/*
 * Track info callback for one AudioItem. It removes dialog 3, calls access$5300, and fills the
 * activity's trackInfo fields from the item's title and description and from the returned info. It
 * then calls access$5100, sets trackInfoLoaded and calls access$5500 before showing dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_f4c20553dc$17
implements TrackInfoCallback {
  final Audioplayer_1582491133_f4c20553dc this$0;
  final AudioItem val$item;

  Audioplayer_1582491133_f4c20553dc$17(Audioplayer_1582491133_f4c20553dc activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.this$0.removeDialog(3);
    Audioplayer_1582491133_f4c20553dc.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null info still leads to the dialog, with blank artist, album and genre.
    if (info != null) {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoGenre = info.genre;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoGenre = "";
    }

    // The comment field is always blank, whatever the info holds.
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audioplayer_1582491133_f4c20553dc.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    Audioplayer_1582491133_f4c20553dc.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
