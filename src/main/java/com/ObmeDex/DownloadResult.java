package com.ObmeDex;

/** The outcome of a {@link Downloader} download. */
final class DownloadResult {
    final boolean succeeded;
    /** The path of the downloaded file, null if the download failed. */
    final String path;

    /**
     * path is null whenever succeeded is false.
     */
    DownloadResult(boolean succeeded, String path) {
        this.succeeded = succeeded;
        this.path = path;
    }
}
