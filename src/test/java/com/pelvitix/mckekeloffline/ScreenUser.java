package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * Drives an audio screen as a user does: taps, the options menu and a row's context menu. Each
 * action lets the host run until it is idle.
 */
final class ScreenUser {

    final ScreenHost host;
    Activity screen;
    /** How often the refresh spinner of the screens opened so far started. */
    int spins;

    ScreenUser(ScreenHost host) {
        this.host = host;
    }

    /**
     * Opens a screen, from its launcher entry when the intent is null, counts its refresh
     * spinner's starts and waits for its rows.
     */
    <T extends Activity> T open(Class<T> type, Intent intent, int rows) throws InterruptedException {
        T opened = host.start(type, intent).get();
        screen = opened;
        MenuItem refresh = menu().findItem(R.id.refresh);
        if (refresh != null) {
            refresh.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    spins++;
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true;
                }
            });
        }
        waitForRows(rows);
        return opened;
    }

    /** A playlist of the given rows, each titled and described "Row " and its position. */
    static Playlist playlist(String path, String title, String[] files, String[] types) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Row " + i;
        }
        return new Playlist.PlaylistExpander(path, title).expand(files, titles, titles, types).build();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks an options-menu entry; the result tells whether the screen or its base handled it. */
    boolean menu(int id) {
        boolean handled = menu().performIdentifierAction(id, 0);
        host.run();
        return handled;
    }

    int rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount();
    }

    /** Waits for a playlist that arrives from a manager's worker thread, and lays out its rows. */
    void waitForRows(int count) throws InterruptedException {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and gives the index of the entry in its context menu, or -1. */
    private int entry(int position, String entry) {
        assertTrue(row(position).performLongClick());
        host.run();
        ListView menu = contextMenu();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    private static ListView contextMenu() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    boolean offers(int position, String entry) {
        boolean offered = entry(position, entry) != -1;
        ShadowDialog.getLatestDialog().dismiss();
        return offered;
    }

    void pick(int position, String entry) {
        int index = entry(position, entry);
        assertTrue(entry + " not offered", index != -1);
        shadowOf(contextMenu()).performItemClick(index);
        host.run();
    }

    /** Storage is mounted and the media store is there, but the app may not change system settings yet. */
    void mayNotWriteSettings() {
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Agrees to the screen's settings dialog, allows the change in the system settings and comes
     * back, then grants the storage permission that the screen asks for with this request code.
     */
    void allowSettingsAndStorage(int requestCode) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(requestCode, storage, new int[] { PackageManager.PERMISSION_GRANTED });
    }

    /** The text of a view in the latest dialog, or "-" when the view is hidden. */
    static String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
