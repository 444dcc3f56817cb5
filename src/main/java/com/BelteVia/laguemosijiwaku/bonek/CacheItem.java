/*
 * A mutable record whose public fields callers set directly. writeToParcel and CREATOR move the
 * four fields in one fixed order, and empty() returns one shared instance instead of a new one.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The cache's record of one remote item: its state, local path, progress and whether a copy is
 * cached.
 */
public class CacheItem implements Parcelable {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Shared by every empty() caller, so writing to its public fields changes it for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    public CacheItem() {
    }

    public static CacheItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(cached ? 1 : 0);
        // The state crosses as its constant name and comes back through valueOf, so both sides
        // need the same enum constants.
        out.writeString(state.name());
        out.writeString(path);
        out.writeInt(progress);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            item.cached = in.readInt() == 1;
            item.state = CacheState.valueOf(in.readString());
            item.path = in.readString();
            item.progress = in.readInt();
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
