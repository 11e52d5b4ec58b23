/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the player, leaving the track fields unchanged.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491136_716d1b58e8$19 implements Runnable {
    final Audioplayer_1582491136_716d1b58e8 this$0;
    
    Audioplayer_1582491136_716d1b58e8$19(Audioplayer_1582491136_716d1b58e8 audioplayer_1582491136_716d1b58e8) {
        this.this$0 = audioplayer_1582491136_716d1b58e8;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
