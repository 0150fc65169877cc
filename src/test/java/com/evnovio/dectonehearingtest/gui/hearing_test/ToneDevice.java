package com.evnovio.dectonehearingtest.gui.hearing_test;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.Semaphore;

/** The audio device: takes a tone's buffers one permit at a time, or all at once when free. */
@Implements(AudioTrack.class)
public class ToneDevice extends ShadowAudioTrack {
    static final Semaphore buffers = new Semaphore(0);
    static volatile boolean free;
    static volatile Thread player;
    static volatile short[] last;

    @Implementation
    protected static int native_get_output_sample_rate(int stream) {
        return 48000;
    }

    @Implementation
    protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
        player = Thread.currentThread();
        last = data.clone();
        if (!free) {
            try {
                buffers.acquire();
            } catch (InterruptedException e) {
                try {
                    Thread.sleep(20); // plays the buffer out, as a device does
                } catch (InterruptedException again) {
                }
                Thread.currentThread().interrupt();
            }
        }
        return size;
    }
}
