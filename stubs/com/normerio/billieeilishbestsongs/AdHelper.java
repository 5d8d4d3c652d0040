package com.normerio.billieeilishbestsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's helper, which is not rebuilt: no ad is loaded, so the container
 * (which may be null) stays empty.
 */
final class AdHelper {

    static void attachTo(Activity activity, LinearLayout container) {
        // The ad service is not rebuilt: nothing is attached.
    }

    static void resume() {
        // The ad service is not rebuilt: there is no ad to resume.
    }
}
