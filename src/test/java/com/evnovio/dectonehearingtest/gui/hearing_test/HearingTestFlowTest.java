/*
 * Follows one new user through a whole first test on one path. With the microphone denied, the
 * test screen opens the help screen for a result. Only after its result comes back does the screen
 * request the permission, and the test grants it. Each of the 16 tones is answered after a
 * different number of buffers, first the eight left-ear tones, then the eight right-ear ones. Each
 * level heard in the ear must match the level saved in the new profile file. The file's name, age
 * and uuid must match the hints, the session and the audiogram result. The user's volume must come
 * back before the summary screen closes.
 */
package com.evnovio.dectonehearingtest.gui.hearing_test;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.widget.EditText;

import com.evnovio.dectonehearingtest.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import audiogram.AudiogramResultData;
import session.UserSession;
import util.AppStorage;

public class HearingTestFlowTest extends HearingTestBase {

    @Test
    public void newUserTestsBothEarsAndGetsASavedProfile() throws Exception {
        // Denied at first so the permission request that follows the help can be seen and granted.
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        ActivityHearingTest a = openTest();
        Intent help = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityHelp h = start(ActivityHelp.class, help);
        // Every help step is shown in array order, and the screen finishes only after the last
        // one.
        for (String step : app.getResources().getStringArray(R.array.help_hearing_test)) {
            assertFalse(h.isFinishing());
            assertEquals(step, text(h.findViewById(R.id.message)));
            h.findViewById(R.id.next_area).performClick();
        }
        assertTrue(h.isFinishing());
        // A RESULT_OK from the help screen is what makes the test screen ask for RECORD_AUDIO.
        shadowOf(a).receiveResult(help, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(List.of(RECORD_AUDIO), List.of(asked.requestedPermissions));
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        click(a, R.id.btn_ht_start);
        // Starting the test sets the music volume to half its maximum, whatever the user had.
        assertEquals(audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) / 2, volume());
        double[] heard = new double[16];
        // Answer i lets 300 + 20·i buffers play, so each of the 16 levels comes from a different
        // point of the tone; i < 8 checks the left ear, the rest the right.
        for (int i = 0; i < 16; i++) heard[i] = answer(a, 300 + 20 * i, R.id.btn_ht_next, i < 8);

        assertTrue(shown(a) instanceof UserInfoFragment);
        // A new user with no profiles is offered the name Profile1.
        assertEquals("Profile1", ((EditText) a.findViewById(R.id.et_name)).getHint());
        String age = ((EditText) a.findViewById(R.id.et_age)).getHint().toString();
        click(a, R.id.button_ok);

        File[] files = profileFiles();
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        String uuid = files[0].getName().replace(".ag.txt", "");
        assertEquals(List.of("S", uuid, "Profile1"), lines.subList(18, 21));
        assertEquals(age, lines.get(23));
        double[] levels = new double[16];
        for (int i = 0; i < 16; i++) {
            levels[i] = Double.parseDouble(lines.get(1 + i + i / 8).split("=")[1]);
            assertEquals(heard[i], levels[i], 1.5);
        }
        // The suggested age equals the result that AudiogramResultData computes from the saved
        // left and right levels.
        assertEquals(new AudiogramResultData(AppStorage.parseLevels(Arrays.copyOf(levels, 8)),
                AppStorage.parseLevels(Arrays.copyOfRange(levels, 8, 16)), 0).getResult(), Integer.parseInt(age));
        assertEquals(uuid, UserSession.getInstance().getActiveProfileUuid());
        assertEquals(Integer.parseInt(age), UserSession.getInstance().getAge());
        // Saving the profile puts back the volume set in setUp.
        assertEquals(USER_VOLUME, volume());

        assertTrue(shown(a) instanceof HearingTestSetupFragment);
        assertEquals("Profile1", text(a.findViewById(R.id.test_name_value)));
        click(a, R.id.button_ok);
        assertTrue(a.isFinishing());
    }
}
