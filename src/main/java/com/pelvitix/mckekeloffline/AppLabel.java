package com.pelvitix.mckekeloffline;

import android.content.Context;

/**
 * The name used in the share text when no track is playing.
 */
public final class AppLabel {

    private AppLabel() {
    }

    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    public static String getLabel(Context context, int id) {
        return context.getString(id);
    }
}
