/*
 * Removes dialog 3 and tells the user, with a toast using the unable_to_get_track_info string,
 * that track info could not be obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491132_ec18de0d3d$19
  implements Runnable
{
  final Audioplayer_1582491132_ec18de0d3d this$0;

  Audioplayer_1582491132_ec18de0d3d$19(Audioplayer_1582491132_ec18de0d3d paramAudioplayer)
  {
    this$0 = paramAudioplayer;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
