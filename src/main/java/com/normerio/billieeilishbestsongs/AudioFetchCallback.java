/*
 * Forwards the results of a stream-info fetch for one AudioItem to Audio594730. Fetched stats go
 * to onInfoFetched, and errors with codes -3 or -1 store their message in errorMessage, while
 * other codes are ignored.
 */
package com.normerio.billieeilishbestsongs;

final class AudioFetchCallback implements StreamTrackInfoTask.FetchCallback {

    final Audio594730 outer;
    final AudioItem item;

    AudioFetchCallback(Audio594730 audio, AudioItem item) {

        outer = audio;
        this.item = item;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {

        switch (errorCode) {
            case -3:
            case -1:
                outer.errorMessage = errorMessage;
                break;
        }
    }

    @Override
    public final void onInfo(StreamStats result) {

        outer.onInfoFetched(item, result);
    }
}
