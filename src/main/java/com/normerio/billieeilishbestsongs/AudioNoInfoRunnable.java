/*
 * Runs when no track info is available. It removes dialog 3 and the progress display, blanks the
 * info fields while keeping the item's title and URL, marks the info ready and shows dialog 2.
 */
package com.normerio.billieeilishbestsongs;

final class AudioNoInfoRunnable implements Runnable {

    final Audio594730 outer;
    final AudioItem item;

    AudioNoInfoRunnable(Audio594730 audio, AudioItem item) {

        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);

        outer.hideInfoProgress();
        outer.updateInfoFooter();

        outer.trackTitle = item.title;

        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoExtra = "";

        outer.trackUrl = item.url;

        outer.updateInfoText();
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
