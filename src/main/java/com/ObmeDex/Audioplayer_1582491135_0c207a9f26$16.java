/*
 * Download listener bound to one audio item of the outer instance: a finished result is passed on
 * with that item, and a status code of -3 or -1 stores its message as the outer download error.
 */
package com.ObmeDex;

    final class Audioplayer_1582491135_0c207a9f26$16
        implements Downloader.DownloadListener
    {

        @Override
        public final void onDownloadFinished(DownloadResult downloadresult)
        {
            Audioplayer_1582491135_0c207a9f26.access$3300(outer, item, downloadresult);
        }

        @Override
        public final void onDownloadStatus(String s, int i)
        {
            // Other status codes are ignored, and an earlier error message stays until one of
            // these codes replaces it.
            if (i == -3 || i == -1)
            {
                outer.downloadError = s;
            }
        }

        final Audioplayer_1582491135_0c207a9f26 outer;
        final AudioItem item;

        Audioplayer_1582491135_0c207a9f26$16(Audioplayer_1582491135_0c207a9f26 audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }
    }
