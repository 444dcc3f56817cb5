/*
 * Tracks each cached uri's download state, progress, file path and cached flag, and carries the
 * whole map between components as JSON or as a Parcel. Readers such as getItem, isCached,
 * getStatus and getFilePath never add entries. Every setter goes through item(), which creates the
 * entry on first write. Only setStatus tells the listener, and only when the state really changes.
 * toJson and fromJson form the file format shared by AudioCacheSaver and AudioCacheLoader.
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.BelteVia.laguemosijiwaku.bonek.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items by uri, with the folder that their files are saved in.
 */
public class AudioCacheMap implements CacheStateTracker, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the uri string. Being a HashMap, its iteration order in toJson and writeToParcel
     * follows no fixed order.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Every path from generatePath sits under this folder. It is saved and restored with the map,
     * so a loaded map keeps the folder it was saved with.
     */
    private final String cachePath;
    /**
     * Null until setListener; only setStatus calls it.
     */
    private CacheListener listener;

    /**
     * Builds the default folder under the external storage root.
     */
    public AudioCacheMap() {
        this(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.BelteVia.laguemosijiwaku.bonek/cache/audio").getPath());
    }

    /**
     * Private, so only fromJson and CREATOR can give a map a different folder.
     */
    private AudioCacheMap(String cachePath) {
        this.cachePath = cachePath;
    }

    /**
     * Get-or-create, used by every setter: a write for an unknown uri adds a fresh CacheItem.
     * getItem leaves the map untouched.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri reads as CacheItem.empty() rather than null, so the getters below need no
        // null checks. Only containsItem tells the two cases apart.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public String getDisplayName(String uri) {
        // Takes the last path segment of the parsed uri, so "a/b/track.mp3" gives "track.mp3". A
        // uri with no path segment gives an empty name.
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    /**
     * A file name unique to the uri, ending in the uri's own file name.
     */
    @Override
    public String generatePath(String uri) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "my song!.mp3" becomes "my_song_.mp3".
        String name = getDisplayName(uri).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash prefix separates uris that end in the same file name. Integer.toHexString
        // prints negatives as unsigned, so a hash of -1 gives "ffffffff" and the prefix never
        // holds a minus sign.
        return new File(cachePath, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        // Creates the entry if needed. Progress changes never reach the listener.
        item(uri).progress = progress;
    }

    @Override
    public void setItemState(String uri, int progress, CacheState newState) {
        // Progress is stored before the state, so a listener fired from setStatus that reads the
        // item already sees the new progress.
        setItemProgress(uri, progress);
        setStatus(uri, newState);
    }

    @Override
    public void setStatus(String uri, CacheState newStatus) {
        CacheItem item = item(uri);
        // An equal state is skipped, so repeating a state never notifies twice. The entry is still
        // created by item() either way.
        if (item.state != newStatus) {
            item.state = newStatus;
            if (listener != null) {
                listener.onStatusChanged(uri, newStatus);
            }
        }
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        item(uri).cached = flag;
    }

    /**
     * The map as saved by AudioCacheSaver and read back by AudioCacheLoader.
     */
    JSONObject toJson() throws JSONException {
        // Each uri maps to an object holding cached, state (as its enum name), path and progress.
        // The outer object nests these under "items" beside "cachePath".
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("state", item.state.name())
                    .put("path", item.path).put("progress", item.progress));
        }
        return new JSONObject().put("cachePath", cachePath).put("items", json);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // getString and getJSONObject throw JSONException when a key is missing, which
        // AudioCacheLoader turns into an ERROR broadcast.
        AudioCacheMap map = new AudioCacheMap(json.getString("cachePath"));
        JSONObject items = json.getJSONObject("items");
        for (Iterator<String> uris = items.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject o = items.getJSONObject(uri);
            // Goes through item(), so each uri gets a fresh CacheItem that is then filled field by
            // field.
            CacheItem item = map.item(uri);
            item.cached = o.getBoolean("cached");
            // An unknown state name makes valueOf throw IllegalArgumentException.
            item.state = CacheState.valueOf(o.getString("state"));
            item.path = o.getString("path");
            item.progress = o.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout: cachePath, then the entry count, then for each entry its uri followed by the
        // CacheItem's own fields. createFromParcel reads in exactly this order.
        out.writeString(cachePath);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            entry.getValue().writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            // Counts down from the stored size, so a count of 0 leaves the map empty.
            for (int i = in.readInt(); i > 0; i--) {
                // Puts straight into items, since each CacheItem is already built from the parcel.
                map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
