package com.pelvitix.mckekeloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Answers whether the network and the cache directory can be used. Until init is called, every
 * check answers yes.
 */
public class NetworkChecker {

    private static Context context;

    public static void init(Context pContext) {
        context = pContext.getApplicationContext();
    }

    public static boolean isOnline() {
        if (context == null) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    public static boolean isCacheAllowed() {
        return (context == null) || (getCacheDirectory().length() > 0);
    }

    public static boolean canDownload() {
        return isOnline();
    }

    /**
     * Directory of the downloaded audio files, or "" when external storage is not available.
     */
    static String getCacheDirectory() {
        if (context == null) return "";
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (directory != null) ? directory.getAbsolutePath() : "";
    }
}
