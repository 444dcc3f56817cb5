/*
 * Plain holder of a track's artist, album and year, each an empty string until set.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * A track's artist, album and year.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
