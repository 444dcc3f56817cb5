/*
 * Reads a saved AudioCacheMap back from a JSON file in the app's files dir and reports it by
 * broadcast. The file name arrives in the FILENAME extra and is echoed in the reply, so a receiver
 * can tell which load finished. On success the map rides in the AUDIO_CACHE extra of the LOADED
 * broadcast.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads an AudioCacheMap from a file in the app's files dir and broadcasts it as LOADED; a missing
 * file loads as an empty map, an unreadable one is an ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME");
        Intent broadcast = new Intent("com.example.laguemosijiwaku.bonek.AudioCacheLoader.broadcast.LOADED");
        try {
            // The name is resolved against getFilesDir(), the same folder AudioCacheSaver writes
            // to through openFileOutput.
            File source = new File(getFilesDir(), file);
            AudioCacheMap cache = source.exists()
                    ? AudioCacheMap.fromJson(new JSONObject(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8)))
                    : new AudioCacheMap();
            broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            // setAction replaces LOADED, so a failed load sends ERROR with no AUDIO_CACHE extra.
            broadcast.setAction("com.example.laguemosijiwaku.bonek.AudioCacheLoader.broadcast.ERROR");
        }
        // The category and file name are added on both paths, so LOADED and ERROR carry the same
        // extras apart from the map.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME", file);
        sendBroadcast(broadcast);
    }
}
