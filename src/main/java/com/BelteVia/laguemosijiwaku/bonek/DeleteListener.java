/*
 * Single-callback interface that FileDeleter calls with its delete result.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Told on the main thread whether a FileDeleter deleted its file.
 */
public interface DeleteListener {
    void onDeleteResult(boolean success);
}
