/*
 * Closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class ToastRunnable
implements Runnable
{

  final Audioplayer_1582491136_b6e773226a activity;

  ToastRunnable(Audioplayer_1582491136_b6e773226a activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
