/*
 * Holds the AudioItems built index by index from four parallel string lists, a cursor into them,
 * and the shuffle and repeat settings that steer next and previous. Play order is either the
 * natural indices or a stored shuffle permutation that is redrawn whenever its length no longer
 * matches the items. PlaylistExpander gathers the string lists and builds a Playlist, and
 * PlaylistLoader writes a playlist as JSON and reads that JSON back. The constructor that takes a
 * loader rebuilds a playlist from that JSON, so load must have finished first. The static history
 * receives each real index that next moves away from.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen in their order, with a cursor, the shuffle and repeat modes, the shuffle
 * order and the player's state. The track lists it was built from are kept, so that it can be
 * expanded and saved again.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Indices that next() moved away from, shared by every playlist of the process.
     */
    static final List<Integer> history = new ArrayList<>();

    public String id;
    public String className;
    public String title;
    public String folder;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    // The cursor, -1 for none
    public int position = -1;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices used while shuffleMode is SHUFFLE; null until shuffle runs or
     * the loader supplies one.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * The source lists, kept beside items so save can write them back; entry i of each describes
     * item i.
     */
    public List<String> fileList;
    public List<String> titleList;
    public List<String> descriptionList;
    public List<String> typeList;

    private Playlist(String id, String className, List<String> files, List<String> titles,
        List<String> descriptions, List<String> types) {
        this.id = id;
        this.className = className;
        // Null lists become empty, so a null file list yields no items; each of the other three
        // lists needs at least as many entries as fileList, because the loop reads all four at the
        // same index.
        fileList = files != null ? files : new ArrayList<String>();
        titleList = titles != null ? titles : new ArrayList<String>();
        descriptionList = descriptions != null ? descriptions : new ArrayList<String>();
        typeList = types != null ? types : new ArrayList<String>();
        for (int i = 0; i < fileList.size(); i++) {
            items.add(new AudioItem(fileList.get(i), titleList.get(i), descriptionList.get(i),
                AudioItem.Type.fromString(typeList.get(i))));
        }
    }

    /**
     * Builds the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Lists absent from the JSON become empty, and an absent id or className stays null.
        this(loader.json.optString("id", null), loader.json.optString("className", null),
            strings(loader.json.optJSONArray("files")), strings(loader.json.optJSONArray("titles")),
            strings(loader.json.optJSONArray("descriptions")), strings(loader.json.optJSONArray("types")));
        JSONObject json = loader.json;
        title = json.optString("title", null);
        folder = json.optString("folder", null);
        // A missing mode keeps the default, but a stored name the enum does not know makes valueOf
        // throw IllegalArgumentException.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        // Not checked against the item count; getItem and isCurrentIndex treat an out-of-range
        // value as no track.
        position = json.optInt("position", -1);
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    static void resetHistory() {
        history.clear();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * False for -1, so with no cursor no row counts as current.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == position;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public int getCurrentIndex() {
        return position;
    }

    /**
     * No range check; an invalid index just makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        position = index;
    }

    public String getFileOrUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.fileOrUri : null;
    }

    /**
     * Whether both are the same list: the same identity and the same tracks.
     */
    public boolean isSameAs(Playlist other) {
        // The id is compared null-safely and items with List.equals in order, so the same tracks
        // in a different order do not match.
        return other != null && ObjectUtils.equal(id, other.id) && items.equals(other.items);
    }

    /**
     * Draws a fresh random permutation of 0 to size-1 with Collections.shuffle, replacing any
     * earlier order.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves the cursor to the next track in play order and returns it. At the end of the list
     * ALL_TRACKS wraps; otherwise -1 is returned and the cursor stays. ONE_TRACK keeps the track
     * when a track ends, not when next is pressed.
     */
    public int next(AdvanceMode mode) {
        // An empty list has nothing to move to, whatever the modes.
        if (items.isEmpty()) {
            return -1;
        }
        // Only the end of a track repeats it, and only while the cursor points at a real track.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK &&
            isValidIndex(position)) {
            return position;
        }
        List<Integer> order = playOrder();
        // A cursor of -1, or one not found in the order, gives at = -1, so the first track in play
        // order is chosen.
        int at = order.indexOf(position);
        // Example with three items in SEQUENTIAL order and the cursor at 2: at is 2 and at + 1 is
        // 3, so OFF returns -1, while ALL_TRACKS resets at to -1 and moves to index 0.
        if (at + 1 >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            at = -1;
        }
        // Only a real track is recorded, so starting from -1 adds nothing to history.
        if (isValidIndex(position)) {
            history.add(position);
        }
        position = order.get(at + 1);
        return position;
    }

    /**
     * Moves the cursor to the previous track in play order and returns it. At the start of the
     * list ALL_TRACKS wraps to the last track; otherwise -1 is returned and the cursor stays.
     */
    public int previous() {
        List<Integer> order = playOrder();
        int at = order.indexOf(position);
        // at is 0 at the first track, or -1 when the cursor is not in the order; both count as the
        // start. With ALL_TRACKS and three items, at becomes 3 and the cursor moves to order[2],
        // the last track.
        if (at <= 0) {
            // The empty check matters under ALL_TRACKS: at would become 0 and order.get(-1) would
            // throw.
            if (items.isEmpty() || repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            at = order.size();
        }
        position = order.get(at - 1);
        return position;
    }

    /**
     * In SHUFFLE the stored permutation itself is returned, redrawn first when its size differs
     * from items, for example after the list grew; otherwise a new list 0 to n-1 is built on each
     * call.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static List<String> append(List<String> list, String[] values) {
        // Copies before appending, so the list passed in is never changed.
        List<String> result = list != null ? new ArrayList<>(list) : new ArrayList<String>();
        result.addAll(Arrays.asList(values));
        return result;
    }

    /**
     * Builds a playlist from track arrays: addTracks appends them, and expand does the same as a
     * cancellable step of the playlist manager.
     */
    public static class PlaylistExpander {
        public enum ExpandState { NOT_EXPANDABLE, PENDING, RUNNING, EXPANDED, CANCELLED }

        /**
         * volatile so that a cancel made on another thread is seen by expand.
         */
        public volatile ExpandState expandState = ExpandState.PENDING;
        public String id;
        public String className;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<String> fileList;
        public List<String> titleList;
        public List<String> descriptionList;
        public List<String> typeList;

        /**
         * Leaves id, className and every list null; build still works, since the Playlist
         * constructor turns null lists into empty ones.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String className) {
            this.id = id;
            this.className = className;
        }

        public void addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
            // Each list grows by its own array, so the four arrays must have equal length to keep
            // the lists aligned for build.
            fileList = append(fileList, files);
            titleList = append(titleList, titles);
            descriptionList = append(descriptionList, descriptions);
            typeList = append(typeList, types);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
            String[] types) {
            expandState = ExpandState.RUNNING;
            addTracks(files, titles, descriptions, types);
            // A cancel that lands while tracks are being added leaves the state CANCELLED rather
            // than EXPANDED; the tracks are added either way.
            if (!isCancelled()) {
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, className, fileList, titleList, descriptionList,
                typeList);
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A shuffled playlist gets a fresh permutation, and its cursor starts at -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time of saving, and reads it
     * back.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState loadState = LoadState.PENDING;
        // When the loaded file was saved, in milliseconds since the epoch
        public long timestamp;
        /**
         * The parsed file, read by Playlist's loader constructor; null until a load gets past
         * parsing.
         */
        JSONObject json;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file does not exist.
         */
        public void load(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            // Lines are joined without separators, which JSON tolerates because line breaks can
            // only be whitespace between tokens.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // Cancellation is checked per line; once it is set, load returns before parsing,
                // leaving json unchanged and the state CANCELLED.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp raises JSONException, which becomes the
                // IOException below with the state FAILED.
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException(e);
            }
            loadState = LoadState.DONE;
        }

        public void save(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The save time, which load later exposes as timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("className", playlist.className);
                // org.json's put removes the key when the value is null, so a null title or folder
                // is left out and reads back as null through optString's default.
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("position", playlist.position);
                // Written only when a permutation exists, so a playlist never shuffled reloads
                // with shuffleOrder null.
                if (playlist.shuffleOrder != null) {
                    out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // The source lists are saved rather than items, so the loader constructor can
                // rebuild the items from them.
                out.put("files", new JSONArray(playlist.fileList));
                out.put("titles", new JSONArray(playlist.titleList));
                out.put("descriptions", new JSONArray(playlist.descriptionList));
                out.put("types", new JSONArray(playlist.typeList));
                try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(out.toString());
                }
            }
            catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException(e);
            }
            loadState = LoadState.DONE;
        }
    }
}
