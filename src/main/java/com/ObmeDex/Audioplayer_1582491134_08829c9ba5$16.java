/*
 * Listens for a download for one audio item in the activity. The result goes to the activity
 * through access$3300 along with the item, and progress only updates the activity's
 * downloadMessage.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_08829c9ba5$16 implements Downloader.DownloadListener {
    final Audioplayer_1582491134_08829c9ba5 activity;
    final AudioItem item;
    
    Audioplayer_1582491134_08829c9ba5$16(Audioplayer_1582491134_08829c9ba5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer_1582491134_08829c9ba5.access$3300(activity, item, result);
    }        
    
    @Override
    public final void onProgress(String what, int percentage) {
        // Only these two percentage values store the text; other progress calls are ignored.
        if(percentage == -3 || percentage == -1){
            activity.downloadMessage = what;
        }
    }
}
