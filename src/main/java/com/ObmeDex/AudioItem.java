package com.ObmeDex;

import java.io.Serializable;

/**
 * One track of a {@link Playlist}.
 */
final class AudioItem implements Serializable {
    /**
     * Fixed, so that saved playlists stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** The URI the track's audio file is downloaded from. */
    final String file;
    final String title;
    final String description;
    /** The MIME type of the track. */
    final String type;

    AudioItem(String file, String title, String description, String type) {
        // file is also the key in the audio cache and how AudioService finds the item.
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
