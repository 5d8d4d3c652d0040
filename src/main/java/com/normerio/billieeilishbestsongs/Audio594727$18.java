package com.normerio.billieeilishbestsongs;

final class Audio594727$18 implements Runnable {
	final AudioItem val$item;
	final Audio594727 this$0;

	Audio594727$18(Audio594727 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio594727.access$5300(this.this$0);
		Audio594727.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		Audio594727.access$5100(this.this$0);
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}
