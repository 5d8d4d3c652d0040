/*
 * Removes dialog 3 from Audio594730 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.normerio.billieeilishbestsongs;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {

    final Audio594730 outer;

    AudioInfoErrorRunnable(Audio594730 audio) {

        outer = audio;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
