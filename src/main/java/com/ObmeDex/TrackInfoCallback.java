package com.ObmeDex;

/** Receives the track info that was read from a track's file. */
interface TrackInfoCallback {
    /**
     * @param trackInfo the track info, or null if not available
     */
    void onTrackInfo(TrackInfo trackInfo);
}
