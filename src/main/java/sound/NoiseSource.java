/*
 * Publishes as LiveData whether a headphone-type output is connected. getLevel scans the audio
 * manager's output devices, and update pushes that result only when it differs from the last
 * value. The device callback is registered only while the LiveData has active observers, and each
 * activation refreshes the value first.
 */
package sound;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.lifecycle.LiveData;

import com.evnovio.dectonehearingtest.extended.ExtApplication;

/**
 * Where the tones go: 1 while headphones are connected, 0 without them. Observers see each
 * change.
 */
public class NoiseSource extends LiveData<Integer> {

    /**
     * One shared instance, so every observer sees the same value and registration.
     */
    private static NoiseSource instance = new NoiseSource();

    private final AudioDeviceCallback callback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            update();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            update();
        }
    };

    private NoiseSource() {
    }

    public static NoiseSource getInstance() {
        return instance;
    }

    private static AudioManager audioManager() {
        return (AudioManager) ExtApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** 1 when an output is a headset or headphones, else 0. */
    public int getLevel() {
        // Returns on the first matching output. Any other type, such as the built-in speaker,
        // leaves the result at 0.
        for (AudioDeviceInfo device : audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                    return 1;
            }
        }
        return 0;
    }

    private void update() {
        int level = getLevel();
        // getValue() is null before the first update. After that check the unboxed comparison
        // skips setValue when the level is unchanged, so connecting a second headset notifies no
        // observer.
        if (getValue() == null || getValue() != level) setValue(level);
    }

    @Override
    protected void onActive() {
        update();
        // With a null handler the callbacks run on the main looper, where setValue must be called.
        audioManager().registerAudioDeviceCallback(callback, null);
    }

    @Override
    protected void onInactive() {
        // Removed when the last observer goes, so no device changes arrive while nobody listens.
        // The last value stays cached.
        audioManager().unregisterAudioDeviceCallback(callback);
    }
}
