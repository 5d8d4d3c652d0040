package com.normerio.billieeilishbestsongs;

final class Audio594727$17 implements InfoCallback {
	final AudioItem val$item;
	final Audio594727 this$0;

	Audio594727$17(Audio594727 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	/**
	 * Clears dialog 3 and shows dialog 2 once the info fields are filled. Title and description
	 * always come from the item.
	 */
	@Override
	public final void onInfo(Info info) {
		this.this$0.removeDialog(3);
		Audio594727.access$5300(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoYear = info.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		Audio594727.access$5100(this.this$0);
		// Set before showDialog so the dialog sees the loaded state.
		this.this$0.trackInfoLoaded = true;
		Audio594727.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
