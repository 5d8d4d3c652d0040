/*
 * Handles a track-info result for one AudioItem on Audio594730. It removes dialog 3 and the
 * progress display, fills title, artist and album from the info or blanks them when it is null,
 * marks the info ready and shows dialog 2.
 */
package com.normerio.billieeilishbestsongs;

final class AudioInfoCallback implements InfoCallback {

    final Audio594730 outer;
    final AudioItem item;

    AudioInfoCallback(Audio594730 audio, AudioItem item) {

        outer = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(Info info) {

        outer.removeDialog(3);

        outer.hideInfoProgress();

        outer.trackTitle = item.title;

        if (info != null) {
            outer.infoTitle = info.title;
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
        }
        else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }

        outer.infoExtra = "";
        outer.trackUrl = item.url;

        outer.updateInfoText();
        outer.infoReady = true;
        outer.updateInfoFooter();
        outer.showDialog(2);
    }
}
