/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491133_4c9c7aae9e$19
  implements Runnable
{
  final Audioplayer_1582491133_4c9c7aae9e this$0;
  
  Audioplayer_1582491133_4c9c7aae9e$19(Audioplayer_1582491133_4c9c7aae9e activity)
  {
    this.this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The activity serves as the toast's context.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
