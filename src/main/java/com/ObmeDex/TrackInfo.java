package com.ObmeDex;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of a track's file. */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of a file; a tag that is missing is empty.
     *
     * @throws RuntimeException if the file cannot be read
     * @throws IOException if the retriever cannot be released
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path that cannot be read makes this throw, and the finally block still runs.
            retriever.setDataSource(path);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            // Released in finally, so the retriever's resources are freed even when setDataSource
            // or a read throws.
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing tag, so every field is non-null.
        return value != null ? value : "";
    }
}
