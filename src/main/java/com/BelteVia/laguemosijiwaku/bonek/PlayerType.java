/*
 * Single-constant enum; STREAM is the only value a switch over it can see.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
