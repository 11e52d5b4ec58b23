/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the toast's context.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1592331473_2c9be1b816$19 implements Runnable {
  final Audioplayer_1592331473_2c9be1b816 activity;

  Audioplayer_1592331473_2c9be1b816$19(Audioplayer_1592331473_2c9be1b816 activity) {
    this.activity = activity;
  }

          @Override
          public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
}
