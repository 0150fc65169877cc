/*
 * Captures microphone audio on a background thread and hands each block of 16-bit samples to one
 * BufferListener. startRecording starts a RecordThread that reads blocks in a loop. If a looper
 * was found at construction, each block is posted as a copy to a Handler on that looper, and
 * RecordHandler passes it to the listener; otherwise the block goes to the listener on the
 * recording thread. stopRecording interrupts the thread, which then stops and releases the
 * AudioRecord.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import util.Logger;

public class AudioRecorder {

    private RecordThread recordThread;

    public interface BufferListener{
        void onBuffer(final short[] data);
    }

    private BufferListener listener;
    private Handler handler;

    public void setListener(BufferListener l){
        listener = l;
    }

    static Handler getHandler(AudioRecorder rec){
        return rec.handler;
    }

    static BufferListener getListener(AudioRecorder rec){
        return rec.listener;
    }

    /**
     * Binds the handler to the constructing thread's looper, or else to the main looper, so
     * listener calls run on that thread.
     */
    public AudioRecorder() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new RecordHandler(looper);
        } else {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper == null) {
                handler = null;
            } else {
                handler = new RecordHandler(mainLooper);
            }
        }
    }

    /**
     * A second call while a thread is running is ignored.
     */
    public void startRecording(){
        if (recordThread != null) {
            return;
        }
        recordThread = new RecordThread();
        recordThread.start();
    }

    /**
     * Only interrupts the thread and drops the reference, without waiting. The old thread finishes
     * its current read and releases the recorder on its own, which can happen after a new
     * startRecording has begun.
     */
    public void stopRecording(){
        if (recordThread != null) {
            recordThread.requestStop();
            recordThread = null;
        }
    }

    private class RecordThread extends Thread {

        void requestStop() {
            this.interrupt();
        }

        @Override
        public void run() {
            Logger.log("AudioRecorder", "Thread start",true);
            // Records at 48000 Hz, mono, 16-bit PCM. The internal buffer is 2048 bytes or the
            // platform minimum, whichever is larger.
            final AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    48000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(2048, AudioRecord.getMinBufferSize(48000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            rec.startRecording();

            // The same array is refilled on every read, so a queued message gets a copy of it, and
            // a listener called directly must copy the data if it keeps it past onBuffer.
            short[] buffer = new short[1024];
            // The interrupt flag is tested only between reads, so a stop takes effect after the
            // current 1024-sample block, about 21 ms at 48000 Hz.
            while(!isInterrupted()){
                rec.read(buffer, 0, buffer.length);
                if (getHandler(AudioRecorder.this) != null) {
                    getHandler(AudioRecorder.this).obtainMessage(0, buffer.clone()).sendToTarget();
                } else if (getListener(AudioRecorder.this) != null) {
                    getListener(AudioRecorder.this).onBuffer(buffer);
                }
            }

            rec.stop();
            rec.release();
            Logger.log("AudioRecorder", "Thread end",true);
        }
    }

    private class RecordHandler extends Handler {
        RecordHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // Runs on the handler's looper thread; the message object is the copied block.
            getListener(AudioRecorder.this).onBuffer((short[]) inputMessage.obj);
        }
    }
}
