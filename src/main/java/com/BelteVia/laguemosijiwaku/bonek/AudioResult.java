/*
 * Holds the result of a track-info task. The listener counts, stream status and bitrate stay 0 and
 * the tag strings stay empty unless a task sets them. getSongTitle turns a null title into an
 * empty string.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * What a track-info task found: a stream server's status, or a track's tags.
 */
public class AudioResult {
    private static final AudioResult EMPTY = new AudioResult();

    String songTitle = "";
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The one result that stands for "nothing found". */
    public static AudioResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
