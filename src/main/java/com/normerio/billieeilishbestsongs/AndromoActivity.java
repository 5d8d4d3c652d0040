/*
 * Gives every screen the same start-up: onCreate has the subclass inflate its layout, then, if the
 * subclass enables the toolbar, makes it the action bar and shows the up arrow when
 * isParentReachable says so. onPostCreate hands the subclass a toolbar color pair and queues
 * onDelayedAdLoad on the UI thread. The up button opens the class that
 * NavigationHelper.findParentClass picks: it walks the names the subclass lists and takes the
 * first one that loads. Subclasses supply the layout, the flags, the parent names and the
 * analytics strings through the abstract methods.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the screens: the subclass inflates its layout in setContentView(), and the base makes
 * the layout's toolbar the action bar, with an up button when a parent screen exists.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Finds the parent screen named in getParentClassNamesArray().
     */
    public static class NavigationHelper {

        /**
         * True when a parent class the activity names exists in this app. The style names the
         * look of the up button; the framework toolbar draws the material arrow.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // The cast means activity must be an AndromoActivity, or a ClassCastException is
            // thrown.
            return findParentClass((AndromoActivity)activity) != null;
        }

        /**
         * The first named parent class that exists, or null.
         */
        static Class<?> findParentClass(AndromoActivity activity) {
            // Names are tried in array order, so the first loadable one wins; for {"a.Missing",
            // "a.Main"} the result is a.Main, and an empty array gives null.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                }
                catch (ClassNotFoundException e) {
                    // Not part of this app; try the next name.
                }
            }
            return null;
        }
    }

    /**
     * Inflates the screen's layout. onCreate calls it before setting up the toolbar.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the subclass has built its views. -1 is "no swatch": no palette library is
     * served, so the base always passes -1 for both colors.
     */
    protected abstract void onToolbarSwatchReady(int bkgndColor, int contrastColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, which would otherwise search a window with no
        // content.
        setContentView();
        if (isToolbarEnabled()) {
            setActionBar((Toolbar)findViewById(R.id.toolbar));
            // setActionBar has just made the toolbar the action bar, so getActionBar returns it
            // here.
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate, so its views exist. The ad load waits until the window
     * has been laid out.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        // Posting to the decor view queues the call on the UI thread behind the work already
        // waiting there, so onDelayedAdLoad never runs inside onPostCreate itself.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        // The activity title reaches the toolbar when it is the action bar.
        setTitle(titleResId);
    }

    /**
     * Ends the subclass's onCreateOptionsMenu once it has inflated its items with inflater. The
     * result says whether the menu is shown: always, unless hideMenu is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // When hideMenu is true the && short-circuits, so the framework's onCreateOptionsMenu is
        // not called at all.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    /**
     * The up button opens the parent screen, reusing it if it is already in the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, NavigationHelper.findParentClass(this));
            // With CLEAR_TOP, a parent instance already in the task is brought forward and the
            // screens above it are closed, instead of a second copy being stacked; finish() then
            // removes this screen in either case.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the window is laid out, for ads that load late. The base shows no ad of its
     * own; subclasses attach theirs.
     */
    public void onDelayedAdLoad() {
        // Nothing of the base's own to load: the ad service is not rebuilt.
    }
}
