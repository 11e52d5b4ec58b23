package com.ObmeDex;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of {@link AudioItem}s with its description. Playlists are saved and loaded by a
 * {@link Storage} and built by an {@link Expander}.
 */
final class Playlist implements Serializable {
    /**
     * Files written by Storage hold this class's serialized form; a different serialVersionUID
     * makes those files fail to load with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    final String id;
    final String name;
    final String description;
    final String intro;
    final String outro;
    final List<AudioItem> items;

    private Playlist(String id, String name, String description, String intro, String outro,
                     List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.intro = intro;
        this.outro = outro;
        this.items = items;
    }

    /**
     * A piece of work on a playlist that can be cancelled from another thread.
     */
    static class Task {
        enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Volatile so that a cancel written from another thread is seen by the working thread's
         * isCancelled checks.
         */
        volatile State state = State.PENDING;

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        /** Moves to the state unless the task has been cancelled. */
        final synchronized void advance(State next) {
            // CANCELLED is final for advance, so a worker that finishes after a cancel cannot
            // overwrite it. Only a direct write to state, as in Expander.cancel, changes it.
            if (state != State.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Saves a playlist to a file in the app's files, or loads one with the time it was saved.
     */
    static final class Storage extends Task {
        /** The time the loaded or saved playlist was saved, in milliseconds. */
        long timestamp;
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Loads a playlist, unless cancelled.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         */
        void load(Context context, String filename) throws IOException {
            advance(State.RUNNING);
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // The save time comes before the playlist, the order in which save writes them, so
                // the reads must keep that order.
                long savedAt = in.readLong();
                Playlist loaded = (Playlist) in.readObject();
                // A load cancelled during the read keeps the previous timestamp and playlist, and
                // the state stays CANCELLED.
                if (!isCancelled()) {
                    timestamp = savedAt;
                    playlist = loaded;
                }
                advance(State.FINISHED);
            } catch (ClassNotFoundException | ClassCastException e) {
                advance(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                advance(State.FAILED);
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            advance(State.RUNNING);
            // Set before writing, so it holds the attempted save time even when the write fails.
            timestamp = System.currentTimeMillis();
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(timestamp);
                out.writeObject(playlist);
                advance(State.FINISHED);
            } catch (IOException e) {
                advance(State.FAILED);
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist with the given ID and name, adding tracks described by arrays.
     */
    static final class Expander extends Task {
        private final String id;
        private final String name;
        String description;
        String intro;
        String outro;
        List<AudioItem> items = new ArrayList<>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one {@link AudioItem} for each file, with the entries at the same index of the
         * other arrays. Stops when cancelled.
         */
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            advance(State.RUNNING);
            // A cancel stops the adding at the next index, and items added before it stay. The
            // other arrays must be at least as long as files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        Playlist build() {
            advance(State.FINISHED);
            // The playlist shares this expander's items list, so later calls to addTracks change
            // it too.
            return new Playlist(id, name, description, intro, outro, items);
        }

        void cancel() {
            state = State.CANCELLED;
        }
    }
}
