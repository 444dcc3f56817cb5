/*
 * Works as the write side of AudioCacheLoader. It takes the map from the AUDIO_CACHE extra and
 * writes its toJson text as UTF-8 to the file named by FILENAME in the app's private files dir. It
 * then broadcasts SAVED or ERROR with the same file name, so the sender can match the reply.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes an AudioCacheMap to a file in the app's files dir, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.example.laguemosijiwaku.bonek.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE without append replaces any earlier contents. Try-with-resources closes the
        // stream even when writing fails.
        try (FileOutputStream out = openFileOutput(file, MODE_PRIVATE)) {
            out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result word completes the action name, so receivers filter on the two full actions,
        // SAVED and ERROR.
        Intent broadcast = new Intent("com.example.laguemosijiwaku.bonek.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME", file);
        sendBroadcast(broadcast);
    }
}
