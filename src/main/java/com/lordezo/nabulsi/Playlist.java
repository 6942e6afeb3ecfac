/*
 * Holds AudioItems, a play order of their indexes and a current index, and moves through them by
 * next and previous under the shuffle and repeat modes. PlaylistBuilder collects items from string
 * arrays, fetching feeds inline on the calling thread, and build() copies them into a new Playlist
 * with identity order. PlaylistLoader writes a playlist with its save time to an app-private JSON
 * file; load() reads only that time, and getPlaylist() must follow it to parse the rest. Builder
 * and loader keep a volatile state that another thread may set to cancelled, checked between
 * entries, parse events and read chunks.
 */
package com.lordezo.nabulsi;

import android.content.Context;
import android.util.JsonReader;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A collection's list of tracks, with the current track and the order in which next and previous
 * move through it under the shuffle and repeat modes.
 */
public class Playlist {

    public enum ExpandMode { AUTOMATIC }

    /** Why the current track moves: the user asked for it, or the track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * id alone decides isSamePlaylist; folder and ownerClassName are saved and restored with the
     * rest.
     */
    public String id, name, description, author, artwork, source, folder, ownerClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The play state the service last reported for this list. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Items keep their insertion positions; shuffling reorders only order, never this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order: identity until shuffle() makes a random one. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; getCurrentItem() then returns null and move() starts from an end.
     */
    private int currentIndex = -1;

    /** True if the track arrays hold a feed, which is fetched when the list is expanded. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // One FEED entry anywhere makes the whole list expandable.
        for (String type : context.getResources().getStringArray(typesResId))
            if (AudioItem.Type.parse(type) == AudioItem.Type.FEED) return true;
        return false;
    }

    /** Called just before the screens compare their list with the service's; nothing to prepare. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes give null instead of throwing, as does getItemUri below.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // No range check: an out-of-range index makes getCurrentItem() null and makes move() start
        // from the first or last track in play order.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item)) return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        return -1;
    }

    /** The same logical list (the same id), whichever copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Lists with a null id never count as the same, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) return true;
        // Play order must match too, so a reshuffled copy of the same tracks is not the same
        // order; items are then compared position by position.
        if (other == null || other.size() != size() || !order.equals(other.order)) return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Only order is shuffled; item positions, and so currentIndex, keep their meaning.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove() drop the value, not the element at that position.
            // Example: order [2,0,1] with current 0 becomes [2,1] and then [0,2,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order; at the end it wraps only when repeating all tracks.
     * A track that ended stays current when repeating one track. Returns false at the end.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // A COMPLETED advance under ONE_TRACK keeps the same index and returns true so the track
        // plays again; a MANUAL advance always moves.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        return move(1);
    }

    /** Moves to the previous track in play order; at the start it wraps only when repeating all tracks. */
    public boolean previous() {
        // An empty list returns false before move() is reached, so move() never takes a modulo by
        // zero.
        return !items.isEmpty() && move(-1);
    }

    private boolean move(int step) {
        // Example: order [0,1,2] with current 2 and step 1 gives position 3, past the end; OFF or
        // ONE_TRACK return false, ALL_TRACKS wraps to (3+3)%3 = 0. previous() from 0 gives -1,
        // which wraps to 2.
        int position = order.indexOf(currentIndex) + step;
        // With no valid current track, next starts at the first track in play order and previous
        // at the last.
        if (!isValidIndex(currentIndex)) position = step > 0 ? 0 : order.size() - 1;
        if (position < 0 || position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            // Adding the size first keeps -1 from giving a negative result, since Java's % keeps
            // the sign of the left side.
            position = (position + order.size()) % order.size();
        }
        // The play position is mapped back to an item index, so currentIndex always names an item,
        // not a position in order.
        currentIndex = order.get(position);
        return true;
    }

    private void add(AudioItem item) {
        // The index is read before the item is added, so order grows as 0, 1, 2 and stays in step
        // with items.
        order.add(items.size());
        items.add(item);
    }

    /**
     * Builds a playlist from a collection's track arrays; feed entries are fetched and their
     * episodes added as remote tracks.
     */
    public static class PlaylistBuilder {

        private enum BuildState { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id, name, description, author, artwork, source, folder, ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the loops in addTracks and
         * addFeed.
         */
        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                         int typesResId) {
            // The four arrays are read in full here and matched by index in the overload below.
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a pending build moves to RUNNING, so a cancelled builder stays cancelled.
            if (state == BuildState.PENDING) state = BuildState.RUNNING;
            // titles, descriptions and types must each have at least files.length entries. A
            // cancel stops at the next entry and keeps what was already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                // A feed entry is fetched right here, so addTracks does blocking network work and
                // must run off the main thread.
                if (type == AudioItem.Type.FEED) addFeed(files[i]);
                else items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            return this;
        }

        /** Adds each episode of the feed at url; a feed that cannot be fetched or read adds none. */
        private void addFeed(String url) {
            // Episodes gather in a side list and join items only after the loop ends, so a failure
            // midway adds none of them.
            List<AudioItem> episodes = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the document.
                    parser.setInput(in, null);
                    // The first title seen outside any item is kept as the channel name and
                    // becomes every later episode's album.
                    String channel = null;
                    AudioItem episode = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                         event = parser.next()) {
                        // The closing item tag is handled before the START_TAG filter below; an
                        // episode with no enclosure url is dropped here.
                        if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            if (episode.uri != null) episodes.add(episode);
                            episode = null;
                        }
                        if (event != XmlPullParser.START_TAG) continue;
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // uri stays null until an enclosure is seen, which is what the check
                            // at the closing tag tests.
                            episode = new AudioItem(null, "", "", AudioItem.Type.REMOTE);
                            episode.album = channel;
                        } else if ("enclosure".equals(tag) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            // nextText() reads the element's text and leaves the parser on its end
                            // tag, so the loop's next() carries on after it. Channel titles after
                            // the first are read and ignored.
                            String text = parser.nextText();
                            if (episode != null) episode.title = text;
                            else if (channel == null) channel = text;
                        } else if ("description".equals(tag) && episode != null) {
                            episode.description = parser.nextText();
                        } else if ("author".equals(tag) && episode != null) {
                            episode.artist = parser.nextText();
                        }
                    }
                }
                // Also reached when a cancel ended the parse early; build() then returns null
                // anyway.
                items.addAll(episodes);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // Fetch and parse failures are printed and dropped, so addTracks goes on with the
                // next entry.
                e.printStackTrace();
            }
        }

        /** The playlist, or null when the build was cancelled. */
        public Playlist build() {
            // A cancelled builder yields null; a cancel after build() leaves the returned playlist
            // as it is.
            if (isCancelled()) return null;
            state = BuildState.FINISHED;
            Playlist playlist = new Playlist();
            // id falls back to name here and folder falls back to name below, so a builder given
            // only a name still gets both.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.folder = folder != null ? folder : name;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // add() builds the identity order, and currentIndex stays -1 until a screen sets it.
            for (AudioItem item : items) playlist.add(item);
            return playlist;
        }

        public void cancel() {
            // Takes effect at the next check: the next entry, the next feed parse event, or
            // build().
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /** A builder that expands a loaded list, seeded with its id and name. */
    public static class PlaylistExpander extends PlaylistBuilder {

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }
    }

    /**
     * Saves a playlist to an app-private JSON file and reads it back. The file's first member is
     * the save time, so load() finds a stale file without reading the rest.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED and getPlaylist() stops at its
         * next chunk.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Used only by save(); a loaded playlist is built fresh by getPlaylist().
         */
        private final Playlist playlist;
        private String filename;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file's save time; FileNotFoundException when there is no file. */
        public void load(Context context, String filename) throws IOException {
            // The name is kept for getPlaylist(), which therefore must follow load().
            this.filename = filename;
            state = LoadState.LOADING;
            try (JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                reader.beginObject();
                // A file whose first member is not timestamp is rejected without reading further.
                if (!"timestamp".equals(reader.nextName())) throw new IOException(filename + " has no timestamp");
                timestamp = reader.nextLong();
            } catch (IOException | RuntimeException e) {
                state = LoadState.FAILED;
                // JsonReader's runtime errors on malformed input are wrapped, so callers catch
                // only IOException, and state is FAILED either way.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Reads the playlist of the file that load() opened. */
        public Playlist getPlaylist(Context context) throws IOException {
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is gathered as bytes and decoded once, so a multi-byte UTF-8
                // character split across two reads still decodes. A cancel between reads returns
                // null below.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) text.write(buffer, 0, n);
                if (isCancelled()) return null;
                Playlist playlist = fromJson(new JSONObject(text.toString("UTF-8")).getJSONObject("playlist"));
                state = LoadState.FINISHED;
                return playlist;
            } catch (JSONException | RuntimeException e) {
                state = LoadState.FAILED;
                throw new IOException(filename + " is not a playlist", e);
            }
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject file = new JSONObject();
                // The save time is put first so load() can read it as the first member.
                file.put("timestamp", System.currentTimeMillis());
                file.put("playlist", toJson(playlist));
                out.write(file.toString().getBytes("UTF-8"));
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            // Null values are dropped by put(), and optString with a null fallback restores them
            // as null on load. uri and type are required for each item.
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            // The current index and the play order are saved as they are, so a shuffled order
            // survives a reload.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                    .put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("artwork", playlist.artwork).put("source", playlist.source)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order))
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            // expandMode is read only when present, since a null one was dropped on save.
            if (json.has("expandMode")) playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.source = json.optString("source", null);
            // valueOf throws on an unknown name, and getPlaylist() turns that into an IOException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
                        item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                playlist.items.add(audioItem);
            }
            JSONArray order = json.getJSONArray("order");
            // The saved order is taken as it stands and not rebuilt, so it must hold only indexes
            // of the items read above.
            for (int i = 0; i < order.length(); i++) playlist.order.add(order.getInt(i));
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            // True for both reading and writing, unlike isLoading() and isSaving() below.
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
