package com.fenviren.teloletmusik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio144545/playlist_607654_417767_144545";
    private static final String SERVICE = "com.fenviren.teloletmusik.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    // As on a device, the public folders lie in external storage, where the media store puts files.
    @Before
    public void publicFoldersInExternalStorage() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @Test
    public void assetTrackBecomesEachKindOfSound() throws Exception {
        InputStream asset = app.getAssets().open(FOLDER + "/morning_call.ogg");
        byte[] bytes = asset.readAllBytes();
        asset.close();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SERVICE + "RINGTONE_SET", set("morning_call.ogg", types[i]).getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor entry = app.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA, kinds[i]}, null, null, null);
            entry.moveToFirst();
            File file = new File(entry.getString(0));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), file.getParentFile());
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
            assertEquals(1, entry.getInt(1));
            entry.close();
        }
    }

    @Test
    public void missingTrackAnswersError() {
        Intent answer = set("missing.ogg", RingtoneManager.TYPE_ALARM);
        assertEquals(SERVICE + "ERROR", answer.getAction());
        assertNotNull(answer.getStringExtra("com.fenviren.teloletmusik.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    // Runs the service on the screens' extras for an asset track of FOLDER; returns its answer.
    private Intent set(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(file, "Morning Call", "", AudioItemType.ASSET, null, null, null));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
