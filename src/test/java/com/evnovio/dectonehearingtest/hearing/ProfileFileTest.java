/*
 * Round-trips profiles through ProfileManager and their .ag.txt files. Profiles are built with set
 * level steps and saved. A hand-written file is added. Renewing the singletons makes
 * ProfileManager load the folder again, and each reloaded profile must equal what was saved.
 * Saving must write dot decimals even under a German default locale, and loading must accept a
 * Unicode minus sign and a right-ear-only file. Files that do not parse must be skipped without
 * stopping the others from loading. The default locale is saved before and put back after each
 * test, since one test changes it.
 */
package com.evnovio.dectonehearingtest.hearing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnovio.dectonehearingtest.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import app.hearing.Profile;
import app.hearing.ProfileManager;
import util.AppStorage;
import util.AudiogramConstants;

@RunWith(RobolectricTestRunner.class)
public class ProfileFileTest {
    /**
     * Captured at construction, before any test changes the default, so restoreLocale can put it
     * back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void renew() throws Exception {
        TestSupport.renewSingletons();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Builds a profile with age 47 and image 5, where left levels drop 7.25 and right levels 3.5
     * per frequency; with first = -12.5 the left levels are -12.5, -19.75, -27.0 and so on.
     */
    private static Profile create(String name, Profile.TestedEars ears, double first) {
        Profile.ProfileInput input = new Profile.ProfileInput();
        input.name = name;
        input.testedEars = ears;
        input.age = 47;
        input.imageNumber = 5;
        for (int i = 0; i < 8; i++) {
            input.leftLevels[i] = first - 7.25 * i;
            input.rightLevels[i] = first - 3.5 * i;
        }
        return Profile.create(input);
    }

    private static Path file(String uuid) {
        return Paths.get(AppStorage.getDirectory(), uuid + ".ag.txt");
    }

    /**
     * Fetches the profile ProfileManager loaded under the saved uuid and compares its ears, fields
     * and levels, the levels to within 1e-6.
     */
    private static void assertLoaded(Profile saved) {
        Profile loaded = ProfileManager.getInstance().getProfile(saved.getUuid());
        assertEquals(saved.getTestedEars(), loaded.getTestedEars());
        assertEquals(List.of(saved.getName(), saved.getAge(), saved.getImageNumber(), saved.getDateCreated()),
                List.of(loaded.getName(), loaded.getAge(), loaded.getImageNumber(), loaded.getDateCreated()));
        assertArrayEquals(saved.getLeftLevels(), loaded.getLeftLevels(), 1e-6);
        assertArrayEquals(saved.getRightLevels(), loaded.getRightLevels(), 1e-6);
    }

    @Test
    public void savedProfilesComeBackFromTheirFiles() throws Exception {
        // German formatting uses a decimal comma; the saved file must still use dots and contain
        // no comma.
        Locale.setDefault(Locale.GERMANY);
        Profile both = create("Both", Profile.TestedEars.BOTH, -12.5);
        Profile left = create("Left", Profile.TestedEars.ONLY_LEFT, 0);
        assertTrue(ProfileManager.getInstance().saveProfile(both));
        assertTrue(ProfileManager.getInstance().saveProfile(left));
        String text = new String(Files.readAllBytes(file(both.getUuid())), StandardCharsets.UTF_8);
        // The first left line: frequency 125 and level -12.5, each with six decimals.
        assertTrue(text.contains("125.000000=-12.500000"));
        assertFalse(text.contains(","));

        StringBuilder phone = new StringBuilder("L\nR\n");
        // Written with Locale.ROOT and U+2212 as the minus sign; i = 0 gives the level −0.500000,
        // which must load as -0.5.
        for (int i = 0; i < 8; i++) phone.append(String.format(Locale.ROOT, "%.06f=\u2212%d.500000\n", AudiogramConstants.frequencies[i], i));
        // Summary lines in order: S, the uuid phone, the name, image number 2, the date value and
        // age 63.
        phone.append("S\nphone\nPhone\n2\n1700000000\n63\n");
        Files.write(file("phone"), phone.toString().getBytes(StandardCharsets.UTF_8));

        // New singletons make ProfileManager read every file in the folder again.
        TestSupport.renewSingletons();
        assertEquals(3, ProfileManager.getInstance().getAllProfiles().size());
        assertLoaded(both);
        assertLoaded(left);
        Profile right = ProfileManager.getInstance().getProfile("phone");
        assertEquals(Profile.TestedEars.ONLY_RIGHT, right.getTestedEars());
        // An L line followed by no levels loads as a right-ear-only profile with no left levels.
        assertNull(right.getLeftLevels());
        assertArrayEquals(new double[] {-0.5, -1.5, -2.5, -3.5, -4.5, -5.5, -6.5, -7.5}, right.getRightLevels(), 1e-9);
        assertEquals(List.of("Phone", 63, 2, 1700000000L),
                List.of(right.getName(), right.getAge(), right.getImageNumber(), right.getDateCreated()));
    }

    @Test
    public void filesThatDoNotParseAreSkippedAndTheOthersLoad() throws Exception {
        Profile good = create("Good", Profile.TestedEars.BOTH, -40);
        assertTrue(ProfileManager.getInstance().saveProfile(good));
        String summary = "S\nbad\nBad\n1\n1700000000\n50\n";
        // Each of these four files breaks the format in one way, described at its end; all share a
        // summary.
        String[] bad = {
                "L\n125=-10\nR\n" + summary,                    // cut short: too few levels on both sides
                "L\n125=ten\n" + summary,                        // not a number
                "L\n125\n" + summary,                            // no separator
                "L\n" + "125=-10\n".repeat(9) + summary};        // more levels than frequencies
        for (int i = 0; i < bad.length; i++) {
            Files.write(file("bad" + i), bad[i].getBytes(StandardCharsets.UTF_8));
        }
        TestSupport.renewSingletons();
        // Only the good profile loads; each bad file is skipped and none stops the rest.
        assertEquals(1, ProfileManager.getInstance().getAllProfiles().size());
        assertLoaded(good);
    }
}
