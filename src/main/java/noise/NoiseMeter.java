package noise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.lifecycle.LiveData;

import com.evnovio.dectonehearingtest.extended.ExtApplication;

/**
 * The music stream's volume. Observers see each change of it, announced by the system's volume
 * broadcast.
 */
public class NoiseMeter extends LiveData<Integer> {

    /** The system's broadcast after a stream volume changed. */
    private static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    private static NoiseMeter instance = new NoiseMeter();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setValue(getVolume());
        }
    };

    private NoiseMeter() {
    }

    public static NoiseMeter getInstance() {
        return instance;
    }

    private static AudioManager audioManager() {
        return (AudioManager) ExtApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** The music stream's volume now. */
    public int getVolume() {
        return audioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** The volume every test runs at: half of the stream's range. */
    public int getLevel() {
        return audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
    }

    public void setLevel(int volume) {
        audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @Override
    protected void onActive() {
        setValue(getVolume());
        ExtApplication.getContext().registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED));
    }

    @Override
    protected void onInactive() {
        ExtApplication.getContext().unregisterReceiver(receiver);
    }
}
