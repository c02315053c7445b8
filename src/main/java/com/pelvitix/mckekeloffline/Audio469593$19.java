package com.pelvitix.mckekeloffline;

import android.widget.Toast;

final class Audio469593$19
   implements Runnable
{
   final Audio469593 this$0;

   Audio469593$19(Audio469593 audio469593)
   {
      this$0 = audio469593;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
