/*
 * Handles the outcome of a download for one audio item on behalf of the enclosing player: a result
 * is passed with the item to the player's access$3300, and some error messages are stored on the
 * player.
 */
package com.ObmeDex;

final class Audioplayer_1582491135_1c84a0664e$16  implements Downloader.DownloadListener {
        final Audioplayer_1582491135_1c84a0664e this$0;
        final AudioItem item;
        
        Audioplayer_1582491135_1c84a0664e$16(Audioplayer_1582491135_1c84a0664e paramAudioplayer_1582491135_1c84a0664e, AudioItem paramAudioItem)
        {
          this.this$0 = paramAudioplayer_1582491135_1c84a0664e;
          this.item = paramAudioItem;
        }
        
        @Override
        public final void onResult(DownloadResult paramDownloadResult) {
          Audioplayer_1582491135_1c84a0664e.access$3300(this.this$0, this.item, paramDownloadResult);
        }
        
        @Override
        public final void onError(String paramString, int paramInt) {
          // Only codes -3 and -1 store their message in downloadErrorMessage; any other code is
          // dropped, and a later matching error overwrites the earlier message.
          if ((paramInt == -3) || (paramInt == -1)) {
            this.this$0.downloadErrorMessage = paramString;
          }
        }
      }
