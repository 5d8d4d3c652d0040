package com.normerio.billieeilishbestsongs;

import android.widget.Toast;

final class Audio594727$19 implements Runnable {
	final Audio594727 this$0;

	Audio594727$19(Audio594727 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first, so no further info dialog
		// is shown.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
