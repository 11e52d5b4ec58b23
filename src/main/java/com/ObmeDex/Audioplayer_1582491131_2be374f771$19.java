/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491131_2be374f771$19
    implements Runnable
{

    Audioplayer_1582491131_2be374f771$19(Audioplayer_1582491131_2be374f771 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1582491131_2be374f771 this$0;
}
