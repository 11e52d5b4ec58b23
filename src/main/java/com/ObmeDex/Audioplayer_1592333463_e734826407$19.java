/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1592333463_e734826407$19
  implements Runnable
{
  Audioplayer_1592333463_e734826407$19(Audioplayer_1592333463_e734826407 player) {
    this.player = player;
  }
  final Audioplayer_1592333463_e734826407 player;
  
  @Override
  public final void run()
  {
    player.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
  }
}
