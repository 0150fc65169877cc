/*
 * Base class for the hearing-test screens' tests. Before each test it renews the app singletons
 * and resets the ToneDevice shadow, which holds each tone buffer until the test releases a permit.
 * It also feeds the recorder shadow a square signal of amplitude mic, plugs in wired headphones,
 * sets the music volume, grants the microphone and marks the policy confirmed. openTest walks from
 * the main screen to the test fragment. answer and runOut then drive one tone at a time from the
 * test thread while the tone plays on its own thread. Every activity started through start is torn
 * down after the test.
 */
package com.evnovio.dectonehearingtest.gui.hearing_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.TestSupport;
import com.evnovio.dectonehearingtest.gui.main_screen.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Drives the device's stand-ins: the tone output, the microphone, the volume and the headphones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToneDevice.class)
public abstract class HearingTestBase {
    /**
     * Music volume set before each test; the tests expect the app to put it back to this value
     * whenever a test screen closes or saves.
     */
    static final int USER_VOLUME = 4;
    /**
     * Volatile because the recorder's read thread reads it while a test thread changes it. Each
     * read yields samples alternating +mic and -mic.
     */
    static volatile short mic;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    final AudioDeviceInfo headphones =
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
    /**
     * Controllers of every activity started through start, in start order, so destroyActivities
     * can end them and a test can pause one by index.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUpDevice() throws Exception {
        // Each test gets a new files folder, so the singletons must load again from it.
        TestSupport.renewSingletons();
        // A permit left over from an earlier test would let the next tone write a buffer without
        // the test releasing it.
        ToneDevice.buffers.drainPermits();
        ToneDevice.free = false;
        // Cleared so a test can assert that no tone has written a buffer yet.
        ToneDevice.player = null;
        mic = 3000;
        ShadowAudioTrack.setMinBufferSize(8192);
        // Each read sleeps 20 ms so the recorder thread delivers buffers at a steady pace instead
        // of spinning.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) data[off + i] = (short) (i % 2 == 0 ? mic : -mic);
                return size;
            }
        });
        // Wired headphones are connected by default; the headphone test removes them.
        shadowOf(audio).addOutputDevice(headphones, true);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, USER_VOLUME, 0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Written before any activity starts, so the app reads the policy as confirmed from its
        // first screen on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sp_policy_confirmed", true).apply();
    }

    @After
    public void destroyActivities() {
        // Pause, stop and destroy run in that order on each activity, so work the app ties to
        // those steps runs before the next test's setup.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /**
     * Clicks and broadcasts post work to the main looper; running it makes their effects visible
     * before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(ActivityHearingTest a) {
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentHost);
    }

    static void click(ActivityHearingTest a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The Home tab's start button, the intro and the listening step, up to the test. */
    ActivityHearingTest openTest() {
        // Robolectric records the intent from the start button but launches nothing, so the test
        // screen is built from that recorded intent.
        ActivityMain main = start(ActivityMain.class, null);
        main.findViewById(R.id.btn_home_start).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Clearing the record keeps later getNextStartedActivity calls on the main screen from
        // returning this intent again.
        shadowOf(app).clearNextStartedActivities();
        ActivityHearingTest a = start(ActivityHearingTest.class, next);
        assertTrue(shown(a) instanceof HearingTestIntroFragment);
        click(a, R.id.btn_intro_next);
        assertTrue(shown(a) instanceof HearingTestListeningFragment);
        click(a, R.id.btn_listening_next);
        assertTrue(shown(a) instanceof HearingTestFragment);
        return a;
    }

    /** Waits until a tone waits for the device to take its next buffer. */
    static void awaitTone() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // One thread blocked in acquire with no permits left means the tone has written every
        // released buffer and waits on the next; the loop fails after 5 s.
        while (!(ToneDevice.buffers.getQueueLength() == 1 && ToneDevice.buffers.availablePermits() == 0)) {
            assertTrue("no tone waits", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    /** Lets the tone play `count` more buffers, clicks, returns the last buffer's level (dBFS) in the ear. */
    static double answer(ActivityHearingTest a, int count, int button, boolean left) throws Exception {
        awaitTone();
        // After the first wait the tone is blocked; releasing count permits lets it write that
        // many more buffers.
        ToneDevice.buffers.release(count);
        // Waiting again makes sure all released buffers were taken and last holds the buffer now
        // waiting.
        awaitTone();
        // Taken before the click, because a click can start the next tone and replace player and
        // last.
        Thread tone = ToneDevice.player;
        short[] last = ToneDevice.last;
        a.findViewById(button).performClick();
        // Waits up to 5 s for the answered tone's thread to end before the main looper runs.
        tone.join(5000);
        idle();
        int peak = 0;
        // Samples are interleaved, left at even indices and right at odd ones; the other ear's
        // samples must all be zero.
        for (int i = 0; i < last.length; i += 2) {
            peak = Math.max(peak, Math.abs(last[left ? i : i + 1]));
            assertEquals(0, last[left ? i + 1 : i]);
        }
        // Peak converted to dBFS: a peak of 3277 gives 20·log10(3277/32767) ≈ -20.0.
        return 20 * Math.log10(peak / 32767.0);
    }

    /** Lets the waiting tone play to its end. */
    static void runOut() throws InterruptedException {
        awaitTone();
        Thread tone = ToneDevice.player;
        // With free set, each write returns at once, so the one permit unblocks the waiting write
        // and the tone plays to its end without an answer.
        ToneDevice.free = true;
        ToneDevice.buffers.release(1);
        tone.join(5000);
        // Reset so the next tone blocks on each buffer again.
        ToneDevice.free = false;
        idle();
    }

    static void assertEnded(Thread tone) throws InterruptedException {
        tone.join(5000);
        assertFalse(tone.isAlive());
    }

    File[] profileFiles() {
        // Profiles are stored as files ending in .ag.txt in the app's files folder.
        return app.getFilesDir().listFiles((dir, name) -> name.endsWith(".ag.txt"));
    }

    /** The dialog on screen and its message. */
    static AlertDialog dialog(int message) {
        idle();
        // Only the most recently shown dialog is checked; it must be on screen and carry the
        // expected message text.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message), text(d.findViewById(android.R.id.message)));
        return d;
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static boolean visible(ActivityHearingTest a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
