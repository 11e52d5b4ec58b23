/*
 * Runnable that removes the owner's dialog 3 and then shows the unable_to_get_track_info string as
 * a long toast over the owning activity.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491137_c5e1f3e0bb$19
    implements Runnable {
  Audioplayer_1582491137_c5e1f3e0bb$19(Audioplayer_1582491137_c5e1f3e0bb activity) {
    this.owner = activity;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }

  final Audioplayer_1582491137_c5e1f3e0bb owner;
}
