/*
 * Plays a sine tone into one ear of a stereo stream at a level that rises until the tone ends or
 * is cancelled, then reports the level reached. play starts a ToneThread for a frequency index and
 * cancels any tone already running. The thread writes samples to an AudioTrack for up to 15
 * seconds, then reports the final level as complete, or as cancelled if it was interrupted. The
 * report goes through a ToneHandler on the looper found at construction, so ToneCallback runs on
 * that thread. With no looper, the report goes straight to the callback on the tone thread. stop
 * interrupts the thread and waits for it.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import util.AudiogramConstants;
import util.Logger;

import com.evnovio.dectonehearingtest.extended.ExtApplication;

public class TonePlayer {

    public enum Channel {
        LEFT, RIGHT;
    }

    public interface ToneCallback{
        void onToneComplete(int freqIndex, double finalThreshold, final Channel channel);
        void onToneCancelled(int freqIndex, double finalThreshold, final Channel channel);
    }

    private ToneThread playThread;
    private Handler handler;
    private ToneCallback listener;
    private int sampleRate;
    private int bufferSize;

    /**
     * The sample rate is the device's native output rate for the music stream.
     */
    public TonePlayer(ToneCallback callback) {
        listener = callback;
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new ToneHandler(looper);
        } else {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper == null) {
                handler = null;
            } else {
                handler = new ToneHandler(mainLooper);
            }
        }

        sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        bufferSize = sampleRate / 10;
    }

    static Handler getHandler(TonePlayer player){
        return player.handler;
    }

    static ToneCallback getListener(TonePlayer player){
        return player.listener;
    }

    static int getSampleRate(TonePlayer player){
        return player.sampleRate;
    }

    /**
     * The previous thread is interrupted but not awaited, so its cancel report can arrive after
     * the new tone has started.
     */
    public void play(int frqIndex, TonePlayer.Channel ears) {
        if(playThread != null){
            ToneThread.cancelTone(playThread);
        }

        playThread = new ToneThread(frqIndex, ears);
        playThread.start();
    }

    public void stop(){
        if(playThread != null){
            ToneThread.cancelTone(playThread);
            // Waits for the tone to end, so its level is posted before what the caller does next.
            try {
                playThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, which catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        playThread = null;
    }

    private class ToneThread extends Thread {

        /**
         * Tone length in frames: 15 seconds at the native rate, e.g. 720000 at 48000 Hz.
         */
        private int sampleLimit = getSampleRate(TonePlayer.this) * 15;
        private double frequency;
        private double volume;
        private Channel channel;
        private int index = 0;

        /**
         * The index picks both the frequency and the start level from AudiogramConstants, so it
         * must be valid for both arrays. Null ears is rejected with IllegalArgumentException.
         */
        private ToneThread(int index, Channel ears){
            if(ears == null){
                throw new IllegalArgumentException("argument ears = null");
            }

            this.index = index;
            frequency = AudiogramConstants.frequencies[index];
            // volume is a fraction from 0 to 1 that run scales by 90 for the reported level.
            // Subtracting 0.11111111 therefore starts the level about 10 (0.11111111 × 90) below
            // START_LEVELS[index]. Negative results are clamped to 0.
            volume = AudiogramConstants.START_LEVELS[index] - 0.11111111;
            channel = ears;
            if(volume < 0d){
                volume = 0d;
            }
        }

        static void cancelTone(ToneThread tone) {
            tone.interruptPlayback();
        }

        private void interruptPlayback() {
            this.interrupt();
        }

        @Override
        public void run() {
            Logger.log("Tone", "Thread start " + frequency + "   index = " + index, false);

            // Urgent audio priority keeps the writes fed while other threads compete for the CPU.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Minimum buffer size for stereo 16-bit output at the native rate.
            int bufferSize = AudioTrack.getMinBufferSize(getSampleRate(TonePlayer.this),
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(getSampleRate(TonePlayer.this))
                    .build();
            AudioManager mng = (AudioManager) ExtApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            int sessionID = mng.generateAudioSessionId();
            AudioTrack track = new AudioTrack(attributes, format, bufferSize,
                    AudioTrack.MODE_STREAM, sessionID);
            track.play();

            int b = 1024; // Buffer
            short[] samples = new short[b];
            short a = 0;
            short d = 0;
            int amp = 32767;

            // 8·atan(1) equals 2π.
            double twopi = 8.*Math.atan(1.);
            // The volume rises to the maximum within the tone length minus 3 seconds
            double step = 1d / (sampleLimit - getSampleRate(TonePlayer.this) * 3);
            // Each pass fills p stereo frames, which is b shorts interleaved left then right.
            int p = b/2; // Punkte
            int i = 0;
            while (i < sampleLimit && !this.isInterrupted()) {
                for (int j = 0; j < p; j++) {
                    i++;

                    if (volume < 1d) {
                        volume += step;
                        if (volume > 1d)
                            volume = 1d;
                    }
                    // Maps volume to attenuation: (volume − 1) × 90 dB, turned into amplitude by
                    // 10^(dB/20). E.g. volume 0.5 gives −45 dB, a factor of about 0.0056 on the
                    // full scale of 32767.
                    final double Weight = (volume - 1);
                    final double Weight2 = Weight * 90.0 / 20.0;
                    final double WeightedAmp = Math.pow(10, Weight2);

                    // i counts frames since the tone began, so the phase carries on across writes
                    // without a jump.
                    final double Sample = Math.sin(frequency * twopi * i / (getSampleRate(TonePlayer.this)));
                    final double FinalSample = Sample * amp * WeightedAmp;

                    // Only the chosen ear's sample is set; the other variable stays 0, so that
                    // channel is silent.
                    if (channel == Channel.LEFT) {
                        a = (short) (FinalSample);
                    }
                    if (channel == Channel.RIGHT) {
                        d = (short) (FinalSample);
                    }

                    samples[j * 2] = a;
                    samples[j * 2 + 1] = d;
                }

                track.write(samples, 0, b);
            }

            // Reached either after the full 15 seconds or after an interrupt noticed between
            // 512-frame passes.
            track.pause();
            track.flush();
            track.release();

            // Volume || 'Left' oder 'Rechts'-Ohr
            if (getHandler(TonePlayer.this) != null) {
                // The order (index, level, channel) must match how ToneHandler.handleMessage
                // unpacks it. The level runs from −90 at volume 0 to 0 at volume 1.
                final Object[] data =
                        new Object[] {index, ((volume - 1) * 90d), channel};

                // 0 Bedutung Tone Complete :  // 1 Bedutung Tone Cancell
                getHandler(TonePlayer.this).obtainMessage(
                        this.isInterrupted() ? 1 : 0, data).sendToTarget();
            } else if (getListener(TonePlayer.this) != null) {
                // The interrupt flag decides whether the tone counts as cancelled or complete.
                if (this.isInterrupted()) {
                    getListener(TonePlayer.this).onToneCancelled(index, ((volume - 1) * 90d), channel);
                } else {
                    getListener(TonePlayer.this).onToneComplete(index, ((volume - 1) * 90d), channel);
                }
            }
            Logger.log("Tone", "Thread end " + frequency + "   index = " + index, false);
        }
    }

    private class ToneHandler extends Handler {
        ToneHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // Without a callback the report is dropped.
            if(getListener(TonePlayer.this) == null) return;
            Object[] data = (Object[]) inputMessage.obj;
            int frequencyIndex = (int) data[0];
            double level = (double)data[1];
            Channel channel = (Channel) data[2];

            // what 1 marks a cancelled tone and any other value a completed one, as set in
            // ToneThread.run.
            if(inputMessage.what == 1){
                getListener(TonePlayer.this).onToneCancelled(frequencyIndex, level, channel);
            } else {
                getListener(TonePlayer.this).onToneComplete(frequencyIndex, level, channel);
            }
        }
    }
}
