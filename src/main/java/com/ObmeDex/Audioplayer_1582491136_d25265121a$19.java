package com.ObmeDex;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be obtained.
 */
final class Audioplayer_1582491136_d25265121a$19 implements Runnable {
    final Audioplayer_1582491136_d25265121a this$0;

    Audioplayer_1582491136_d25265121a$19(Audioplayer_1582491136_d25265121a audioplayer_1582491136_d25265121a)
    {
        this$0 = audioplayer_1582491136_d25265121a;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The literal 1 is the duration argument, equal to Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
