package com.normerio.billieeilishbestsongs;

/**
 * Passes fetched track info for the captured item to the activity.
 */
final class Audio594727$16 implements StreamTrackInfoTask.FetchCallback {
	final AudioItem val$item;
	final Audio594727 this$0;

	Audio594727$16(Audio594727 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onInfo(StreamStats info) {
		Audio594727.access$3300(this.this$0, this.val$item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message. Any other error code is ignored.
		if ((code == -3) || (code == -1))
			this.this$0.trackInfoError = message;
	}
}
