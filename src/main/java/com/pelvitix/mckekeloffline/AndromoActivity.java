package com.pelvitix.mckekeloffline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the layout, installs its Toolbar as the action bar and offers
 * Up only when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screens named by an activity.
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        // The style is ignored; every screen uses the same one.
        public boolean isReachable(AndromoActivity activity, String style) {
            return getReachableParent(activity) != null;
        }

        // The first parent class that loads and is declared in the manifest, or null.
        Class<?> getReachableParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if(names == null) {
                return null;
            }
            for(String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return parent;
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // Not reachable; try the next one.
                }
            }
            return null;
        }
    }

    // Sets the screen's layout; onCreate calls it before returning.
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(this);

        setContentView();

        if(isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if(toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no image to take a swatch from, so the controls take its background
        // colour and the text colour of the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once after onCreate with the toolbar colour (-1 for none) and the colour for text on
     * it (-1 to take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    // No ad network is built in, so nothing calls this after onCreate.
    public void onDelayedAdLoad() {
    }

    // Called by the screens after they inflate their own menu.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            Class<?> parent = new ActivityHelper().getReachableParent(this);
            if(parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return false;
    }
}
