package com.pelvitix.mckekeloffline;

import android.widget.Toast;

final class Audio469592$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio469592$19(Audio469592 audio469592)
    {
        outer = audio469592;
    }

    final Audio469592 outer;
}
