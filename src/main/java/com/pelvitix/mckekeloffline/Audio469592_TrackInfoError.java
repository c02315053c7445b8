/*
 * Ends the track-info path of Audio469592 without an info dialog: dialog 3 is removed and a long
 * toast shows the unable_to_get_track_info text.
 */
package com.pelvitix.mckekeloffline;

import android.widget.Toast;

final class Audio469592_TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio469592_TrackInfoError(Audio469592 outer)
    {
        this.outer = outer;
    }

    final Audio469592 outer;
}
