/*
 * Covers the hearing test's other paths, each starting from openTest with the ToneDevice shadow
 * holding tones. Skipped ears must give one-ear profiles. A duplicate name must be refused, and an
 * empty name takes the hint. Back and a run-out tone must change the tone index and stored level.
 * A volume change or a removed headset must end the tone. Leaving must ask first, and a denied
 * microphone must close the screen or offer the settings. The noise bars must track the
 * microphone, and each recorder buffer must arrive with its own samples. Tests that need no help
 * screen set its preference off first.
 */
package com.evnovio.dectonehearingtest.gui.hearing_test;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.gui.customviews.NoiseLevelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.audio.AudioRecorder;

import app.hearing.Profile;
import app.hearing.ProfileManager;
import session.UserSession;
import util.AppStorage;

public class HearingTestPathsTest extends HearingTestBase {

    /**
     * Clears the flag under which the test screen opens the help screen on start.
     */
    private void helpSeen() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("sp_show_ht_helper", false).apply();
    }

    /**
     * Looks a profile up by name among all loaded profiles and fails the test with that name when
     * none matches.
     */
    private Profile saved(String name) {
        for (Object p : ProfileManager.getInstance().getAllProfiles()) {
            if (((Profile) p).getName().equals(name)) return (Profile) p;
        }
        throw new AssertionError(name);
    }

    /**
     * Replays the last permission request to the activity as denied.
     */
    private static void deny(ActivityHearingTest a) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void skippedEarsGiveOneEarProfilesAndLaterTestsSkipTheHelp() throws Exception {
        ActivityHearingTest a = openTest();
        // The first test of this run still opens the help screen; returning RESULT_OK lets the
        // test go on.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        click(a, R.id.btn_ht_start);
        assertTrue(visible(a, R.id.btn_ht_skip));
        // Skipping the left ear after 5 buffers moves straight to the right ear's eight tones.
        answer(a, 5, R.id.btn_ht_skip, true);
        for (int i = 0; i < 8; i++) answer(a, 50, R.id.btn_ht_next, false);
        click(a, R.id.button_ok);
        assertEquals(Profile.TestedEars.ONLY_RIGHT, saved("Profile1").getTestedEars());
        // The summary shows the left ear as not tested.
        assertEquals(app.getString(R.string.result_not_tested), text(a.findViewById(R.id.left_ear_textView)));
        a.onBackPressed();
        assertTrue(a.isFinishing());

        ActivityHearingTest b = openTest();
        // The second test opens no help screen.
        assertNull(shadowOf(b).getNextStartedActivityForResult());
        click(b, R.id.btn_ht_start);
        for (int i = 0; i < 8; i++) answer(b, 50, R.id.btn_ht_next, true);
        assertTrue(visible(b, R.id.btn_ht_skip));
        // The right ear is skipped after all eight left tones, so the profile holds only the left
        // ear.
        answer(b, 5, R.id.btn_ht_skip, false);
        assertTrue(shown(b) instanceof UserInfoFragment);
        EditText name = b.findViewById(R.id.et_name);
        assertEquals("Profile2", name.getHint());
        // The age hint comes from the session's age, which saving the first profile set.
        assertEquals(Integer.toString(UserSession.getInstance().getAge()), ((EditText) b.findViewById(R.id.et_age)).getHint());

        // A name already taken must show the error dialog, write no file and stay on the form.
        name.setText("Profile1");
        click(b, R.id.button_ok);
        press(dialog(R.string.text_dialog_message_database_error), BUTTON_POSITIVE);
        assertEquals(1, profileFiles().length);
        assertTrue(shown(b) instanceof UserInfoFragment);

        // With the name empty, saving takes the Profile2 hint, as the saved("Profile2") lookup
        // confirms.
        name.setText("");
        ViewPager pager = b.findViewById(R.id.vp_user_info);
        // Page 3 of the avatar pager is clicked; the asserts check the drawables of page 3 and
        // page 0 afterwards, and the saved image number must be 3.
        ImageView avatar = pager.getChildAt(3).findViewById(R.id.buttonImage);
        avatar.performClick();
        assertEquals(AppStorage.getOffImageId(3), shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals(AppStorage.getOnImageId(0), shadowOf(((ImageView) pager.getChildAt(0)
                .findViewById(R.id.buttonImage)).getDrawable()).getCreatedFromResId());
        click(b, R.id.button_ok);
        Profile left = saved("Profile2");
        assertEquals(Profile.TestedEars.ONLY_LEFT, left.getTestedEars());
        assertEquals(3, left.getImageNumber());
    }

    @Test
    public void nextStoresTheCancelledLevelBackReplaysAndARunOutToneMovesOn() throws Exception {
        helpSeen();
        ActivityHearingTest a = openTest();
        click(a, R.id.btn_ht_start);
        HearingTestFragment t = (HearingTestFragment) shown(a);
        // Answering after 200 buffers stores that level for the first tone and moves the index to
        // 1.
        double soft = answer(a, 200, R.id.btn_ht_next, true);
        assertEquals(1, t.circleIndex);
        assertEquals(soft, t.result.leftLevels[0], 1.5);
        assertTrue(visible(a, R.id.btn_ht_back));

        // Back after 5 buffers returns to index 0, where the back button hides and skip shows
        // again.
        answer(a, 5, R.id.btn_ht_back, true);
        assertEquals(0, t.circleIndex);
        assertFalse(visible(a, R.id.btn_ht_back));
        assertTrue(visible(a, R.id.btn_ht_skip));
        // Letting 500 buffers play before answering gives a level over 20 dB above the 200-buffer
        // answer, and that level replaces the stored one.
        double loud = answer(a, 500, R.id.btn_ht_next, true);
        assertTrue(loud > soft + 20);
        assertEquals(loud, t.result.leftLevels[0], 1.5);

        // A tone played out without an answer moves the index on and stores 0 for that frequency.
        runOut();
        assertEquals(2, t.circleIndex);
        assertEquals(0, t.result.leftLevels[1], 1e-9);
    }

    @Test
    public void volumeChangeWarnsAndCloseOrBackAsksBeforeLeaving() throws Exception {
        helpSeen();
        ActivityHearingTest a = openTest();
        click(a, R.id.btn_ht_start);
        awaitTone();
        int level = volume();
        Thread tone = ToneDevice.player;
        // The volume is raised by 3 steps and the change broadcast the app listens for is sent by
        // hand, since setStreamVolume alone sends none.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, level + 3, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        AlertDialog warning = dialog(R.string.dialog_message_hearing_test_warning);
        // The warning must stop the playing tone.
        assertEnded(tone);
        press(warning, BUTTON_POSITIVE);
        // Confirming the warning sets the volume back to what the test had set.
        assertEquals(level, volume());

        click(a, R.id.btn_ht_start);
        awaitTone();
        a.onBackPressed();
        // Back asks first; the negative button keeps the test open.
        press(dialog(R.string.dialog_message_hearing_test_exit), BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        tone = ToneDevice.player;
        click(a, R.id.button_close);
        // The close button asks the same question; confirming ends the tone, finishes the screen
        // and restores the user's volume.
        press(dialog(R.string.dialog_message_hearing_test_exit), BUTTON_POSITIVE);
        assertEnded(tone);
        assertTrue(a.isFinishing());
        assertEquals(USER_VOLUME, volume());
    }

    @Test
    public void headphonesAreNeededToStartAndPullingThemEndsTheTest() throws Exception {
        helpSeen();
        shadowOf(audio).removeOutputDevice(headphones, true);
        ActivityHearingTest a = openTest();
        click(a, R.id.btn_ht_start);
        // Without headphones, start shows an info dialog instead of a tone, so no buffer was ever
        // written and player is still null.
        press(dialog(R.string.text_dialog_message_questionnaires_info), BUTTON_POSITIVE);
        assertNull(ToneDevice.player);

        shadowOf(audio).addOutputDevice(headphones, true);
        click(a, R.id.btn_ht_start);
        awaitTone();
        Thread tone = ToneDevice.player;
        // Removing the headset during a tone must show the not-finished dialog and end the tone;
        // confirming closes the screen.
        shadowOf(audio).removeOutputDevice(headphones, true);
        AlertDialog notFinished = dialog(R.string.dialog_message_hearing_test_not_finished);
        assertEnded(tone);
        press(notFinished, BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(USER_VOLUME, volume());
    }

    @Test
    public void deniedMicrophoneClosesTheTestAndDeniedForGoodOffersTheSettings() {
        helpSeen();
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        ActivityHearingTest a = openTest();
        // Denied in the request dialog: the system would ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        // With a rationale still due, a denial simply finishes the test screen.
        deny(a);
        assertTrue(a.isFinishing());

        // Denied for good: no dialog, no rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        ActivityHearingTest b = openTest();
        // With no rationale due, a denial shows a dialog that leads to the app's settings page.
        deny(b);
        // PermissionFragment names them by the pinned ids.
        AlertDialog settings = dialog(R.string.permission_settings_message);
        assertEquals(app.getString(R.string.permission_settings_title), text(settings.findViewById(R.id.alertTitle)));
        assertEquals(app.getString(R.string.permission_settings_open), text(settings.getButton(BUTTON_POSITIVE)));
        assertEquals(app.getString(R.string.permission_settings_cancel), text(settings.getButton(BUTTON_NEGATIVE)));
        press(settings, BUTTON_POSITIVE);
        // The settings page is started for a result and the test screen stays open.
        Intent page = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), page.getData());
        assertFalse(b.isFinishing());
    }

    @Test
    public void noiseBarsFollowTheMicrophone() throws Exception {
        helpSeen();
        // level is a private field of NoiseLevelView, so it is read by reflection.
        NoiseLevelView bars = openTest().findViewById(R.id.nlt_ht);
        Field level = NoiseLevelView.class.getDeclaredField("level");
        level.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        // Loud, silent, then loud again; before the third, started.get(1), the test screen (index
        // 0 is the main screen), is paused and resumed, so the bars must follow again after a
        // resume.
        short[] inputs = {3000, 0, 3000};
        for (int i = 0; i < inputs.length; i++) {
            if (i == 2) started.get(1).pause().resume();   // the test screen paused and back
            short input = inputs[i];
            mic = input;
            // Polls every 20 ms, running the main looper, until the level reaches 12 for a loud
            // input or 0 for silence, sharing one 5 s deadline.
            while (input > 0 ? level.getFloat(bars) < 12 : level.getFloat(bars) > 0) {
                assertTrue("the bars do not follow", System.currentTimeMillis() < end);
                Thread.sleep(20);
                idle();
            }
        }
    }

    @Test
    public void eachQueuedMicrophoneBufferKeepsItsOwnSamples() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Each read fills its whole buffer with its own sequence number, so the k-th buffer holds
        // k everywhere.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(data, off, off + size, (short) reads.incrementAndGet());
                return size;
            }
        });
        List<short[]> delivered = new ArrayList<>();
        AudioRecorder recorder = new AudioRecorder();
        recorder.setListener(delivered::add);
        recorder.startRecording();
        while (reads.get() < 3) Thread.sleep(1);
        recorder.stopRecording();
        // The sleep lets the recording thread stop before the delivered buffers are taken.
        Thread.sleep(50);
        idle();   // the main thread takes the queued buffers only now
        assertTrue(delivered.size() >= 3);
        // Buffer i must still hold i + 1; if the recorder wrote later reads into an array it had
        // already queued, earlier buffers would show later numbers.
        for (int i = 0; i < delivered.size(); i++) assertEquals(i + 1, delivered.get(i)[500]);
    }
}
