/*
 * Runs SetRingtoneService on an intent built as the screens build it and checks the broadcast it
 * answers with. For the track file missing.ogg the test expects the ERROR action with a message,
 * and the alarm default left unset.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio144545/playlist_607654_417767_144545";
    /**
     * Prefix of the service's extra names and of its answer actions; the error answer is SERVICE +
     * "ERROR".
     */
    private static final String SERVICE = "com.fenviren.teloletmusik.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingTrackAnswersError() {
        Intent answer = set("missing.ogg", RingtoneManager.TYPE_ALARM);
        assertEquals(SERVICE + "ERROR", answer.getAction());
        assertNotNull(answer.getStringExtra("com.fenviren.teloletmusik.extra.ERROR_MESSAGE"));
        // The alarm default starts unset in Robolectric's settings, so null shows the service did
        // not set it.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    // Runs the service on the screens' extras for an asset track of FOLDER; returns its answer.
    private Intent set(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(file, "Morning Call", "", AudioItemType.ASSET, null, null, null));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        // handleIntent calls onHandleIntent on the test thread, so every broadcast is sent by the
        // time it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is taken as the answer; with none sent, get(-1) throws.
        return sent.get(sent.size() - 1);
    }
}
