package android.support.v4.view;

import android.view.MenuItem;

import com.normerio.billieeilishbestsongs.R;

/**
 * Stand-in for the support library's obfuscated menu item helper {@code android.support.v4.view.g}
 * (not served under this name): shows and removes an indeterminate progress as the item's action
 * view.
 */
public final class g {

    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
