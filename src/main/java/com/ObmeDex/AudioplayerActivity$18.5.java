/*
 * Shows the info dialog for one captured audio item without any fetched details. It removes dialog
 * 3, takes the title and source from the item, blanks summary, details, notes and comment, marks
 * the info as ready and shows dialog 2.
 */
package com.ObmeDex;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        AudioplayerActivity.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoSummary = "";
        this.outer.infoDetails = "";
        this.outer.infoNotes = "";
        this.outer.infoComment = "";
        this.outer.infoSource = this.item.source;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
}
