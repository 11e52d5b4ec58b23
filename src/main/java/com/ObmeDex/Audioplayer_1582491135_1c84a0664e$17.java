/*
 * Takes track details for one audio item, fills the enclosing player's info fields, and shows
 * dialog 2 after removing dialog 3.
 */
package com.ObmeDex;

final class Audioplayer_1582491135_1c84a0664e$17  implements TrackInfoCallback {
        final Audioplayer_1582491135_1c84a0664e this$0;
        final AudioItem item;
        
        Audioplayer_1582491135_1c84a0664e$17(Audioplayer_1582491135_1c84a0664e paramAudioplayer_1582491135_1c84a0664e, AudioItem paramAudioItem)
        {
          this.this$0 = paramAudioplayer_1582491135_1c84a0664e;
          this.item = paramAudioItem;
        }
        
        @Override
        public final void onTrackInfo(TrackInfo paramTrackInfo) {
          this.this$0.removeDialog(3);
          Audioplayer_1582491135_1c84a0664e.access$5300(this.this$0);
          this.this$0.infoTitle = this.item.title;
          // A null TrackInfo still leads to the dialog: artist, album and genre become empty
          // strings, while title and path always come from the item itself.
          if (paramTrackInfo != null)
          {
            this.this$0.infoArtist = paramTrackInfo.artist;
            this.this$0.infoAlbum = paramTrackInfo.album;
            this.this$0.infoGenre = paramTrackInfo.genre;
          }
          else
          {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
          }
          // Comment is cleared in both branches, so no TrackInfo value ever reaches it.
          this.this$0.infoComment = "";
          this.this$0.infoPath = this.item.path;
          // Every info field is set before access$5100 runs, showTrackInfo is raised and
          // showDialog(2) is called.
          Audioplayer_1582491135_1c84a0664e.access$5100(this.this$0);
          this.this$0.showTrackInfo = true;
          Audioplayer_1582491135_1c84a0664e.access$5500(this.this$0);
          this.this$0.showDialog(2);
        }
      }
