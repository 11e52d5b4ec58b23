/*
 * Download listener tied to one AudioItem: a completed download goes with its result to the outer
 * object's access$3300, while a failure may record its path.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_d25265121a$16 implements Downloader.DownloadListener {
    final Audioplayer_1582491136_d25265121a this$0;
    final AudioItem val$a;

    Audioplayer_1582491136_d25265121a$16(Audioplayer_1582491136_d25265121a audioplayer_1582491136_d25265121a, AudioItem au)
    {
        this$0 = audioplayer_1582491136_d25265121a;
        val$a = au;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        Audioplayer_1582491136_d25265121a.access$3300(this$0, val$a, result);
    }

    @Override
    public final void onDownloadFailed(String path, int errorCode)
    {
        // Only codes -1 and -3 record the path; any other code leaves failedDownloadPath
        // unchanged.
        if (errorCode == -3 ||
                errorCode == -1)
            this$0.failedDownloadPath = path;
    }

}
