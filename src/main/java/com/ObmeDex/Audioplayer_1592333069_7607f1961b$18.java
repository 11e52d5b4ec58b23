/*
 * Runnable that shows the same info dialog as the TrackInfo callback, but with only the item's
 * name and source filled in and every text field emptied. Here access$5500 is called before the
 * fields are filled, while the callback calls it after access$5100.
 */
package com.ObmeDex;

final class Audioplayer_1592333069_7607f1961b$18 implements Runnable {
    final Audioplayer_1592333069_7607f1961b outer;
    final AudioItem audioItem;

    Audioplayer_1592333069_7607f1961b$18(Audioplayer_1592333069_7607f1961b activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1592333069_7607f1961b.access$5300(outer);
        Audioplayer_1592333069_7607f1961b.access$5500(outer);
        outer.infoName = audioItem.name;
        outer.infoText = "";
        outer.infoDetails = "";
        outer.infoExtra = "";
        outer.infoNote = "";
        outer.infoSource = audioItem.source;
        Audioplayer_1592333069_7607f1961b.access$5100(outer);
        outer.showingInfo = true;
        outer.showDialog(2);
    }
}
