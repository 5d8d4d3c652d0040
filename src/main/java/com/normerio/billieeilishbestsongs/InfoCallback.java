/*
 * Has a single method, so a lambda or an anonymous class can implement it.
 */
package com.normerio.billieeilishbestsongs;

/**
 * Receives a track's metadata on the UI thread; null when there is none.
 */
interface InfoCallback {
    void onInfo(Info info);
}
