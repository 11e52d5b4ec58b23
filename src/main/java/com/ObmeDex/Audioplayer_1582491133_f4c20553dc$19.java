/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491133_f4c20553dc$19
implements Runnable {
  final Audioplayer_1582491133_f4c20553dc this$0;

  Audioplayer_1582491133_f4c20553dc$19(Audioplayer_1582491133_f4c20553dc activity) {
    this.this$0 = activity;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
