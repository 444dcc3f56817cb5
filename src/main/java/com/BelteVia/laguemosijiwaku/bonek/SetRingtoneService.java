/*
 * Runs on the IntentService worker thread. It reads the audio item, the optional asset folder and
 * the ringtone type from the intent extras, and picks the matching public directory. It then
 * streams the source into a file named after the last path segment of the item's URI and registers
 * that file as the default sound for the type. Any I/O or runtime failure turns the outgoing
 * broadcast into ERROR, carrying the exception message.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset under its folder, or a remote file) into the public Ringtones,
 * Notifications or Alarms folder, sets it as that sound, and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.laguemosijiwaku.bonek.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE. Any type other than notification or alarm
        // writes to the Ringtones directory, yet the raw type value is still passed to
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // A missing item extra throws NullPointerException here, inside the try, so it is also
            // reported as ERROR.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            target.getParentFile().mkdirs();
            // A null or empty folder means the item's uri is itself the asset path. For example,
            // folder "tones" and uri "a.ogg" open "tones/a.ogg".
            String asset = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
            broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            broadcast.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            broadcast.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
