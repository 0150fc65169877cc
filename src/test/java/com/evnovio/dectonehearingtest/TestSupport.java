package com.evnovio.dectonehearingtest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import app.hearing.ProfileManager;
import noise.NoiseMeter;
import sound.NoiseSource;

/**
 * The app's singletons live as long as the class loader, which Robolectric keeps across tests,
 * while each test gets a new application and files folder: tests make them again.
 */
public final class TestSupport {

    private TestSupport() {
    }

    private static <T> T renew(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T value = constructor.newInstance();
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, value);
        return value;
    }

    /** New ProfileManager (it loads the profile files of this test's folder), NoiseMeter and NoiseSource. */
    public static void renewSingletons() throws Exception {
        renew(ProfileManager.class);
        renew(NoiseMeter.class);
        renew(NoiseSource.class);
    }
}
