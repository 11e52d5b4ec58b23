/*
 * Callback that copies a TrackInfo for one AudioItem into the activity's info fields and shows
 * dialog 2 after removing dialog 3. A null info leaves text, details and extra empty, and the note
 * is cleared either way, so none of these fields keeps a value from an earlier item.
 */
package com.ObmeDex;

final class Audioplayer_1592333069_7607f1961b$17 implements TrackInfoCallback {
    final Audioplayer_1592333069_7607f1961b outer;
    final AudioItem audioItem;

    Audioplayer_1592333069_7607f1961b$17(Audioplayer_1592333069_7607f1961b activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audioplayer_1592333069_7607f1961b.access$5300(outer);
        outer.infoName = audioItem.name;
        if (info != null) {
            outer.infoText = info.text;
            outer.infoDetails = info.details;
            outer.infoExtra = info.extra;
        } else {
            outer.infoText = "";
            outer.infoDetails = "";
            outer.infoExtra = "";
        }
        outer.infoNote = "";
        outer.infoSource = audioItem.source;
        Audioplayer_1592333069_7607f1961b.access$5100(outer);
        outer.showingInfo = true;
        Audioplayer_1592333069_7607f1961b.access$5500(outer);
        outer.showDialog(2);
    }
}
