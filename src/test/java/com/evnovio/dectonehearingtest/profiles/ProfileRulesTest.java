/*
 * Checks the rules the profile screens rest on: where the chart scale puts each threshold, how the
 * analysis words each ear and estimates an age, how default names are numbered, and what deleting
 * does to the active profile. The naming and deleting tests first write profile files with
 * ProfilesTest.writeProfile and only then renew the singletons, so the fresh ProfileManager reads
 * those files. deleteOnItsScreen deletes through the real profile screen and its confirmation
 * dialog rather than through the manager.
 */
package com.evnovio.dectonehearingtest.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.TestSupport;
import com.evnovio.dectonehearingtest.gui.view_profile.ActivityProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.hearing.ProfileManager;
import app.scale.ScaleMapper;
import audiogram.AudiogramResultData;
import session.UserSession;
import util.AppStorage;
import util.AudiogramConstants;

/** The rules the profile screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    @Test
    public void chartPutsEachThresholdOnTheRowLineLabelledWithIt() {
        // as AudiogramView makes it: plot 70..280 x 20..388, level step 10, lowest level -100
        ScaleMapper mapper = new ScaleMapper(70, 280, 388, 20, 125, 8000, 10, -100);
        // Twelve row lines split the plot height 388 - 20 = 368 into 11 gaps; the blank first and
        // last labels leave rows 1..10 for the levels 0..90.
        String[] rows = {" ", "0", "10", "20", "30", "40", "50", "60", "70", "80", "90", " "};
        for (int row = 1; row <= 10; row++) {
            // Row r lies r gaps below the top, so "0" (row 1) sits at 20 + 368/11, about 53.45,
            // and "90" (row 10) at 20 + 3680/11, about 354.55.
            assertEquals(20 + row * 368 / 11.0, mapper.valueToY(Double.parseDouble(rows[row])), 1e-9);
        }
        // A smaller threshold gets a smaller y, so it is drawn nearer the top.
        assertTrue(mapper.valueToY(5) < mapper.valueToY(45));   // better hearing higher
    }

    @Test
    public void analysisTellsNormalHearingALossAndAnUntestedEar() {
        // tone levels (-90 quietest heard .. 0) become thresholds as the profile screen makes them
        double[] normal = AppStorage.parseLevels(new double[] {-85, -85, -85, -85, -85, -85, -85, -85});
        // A null array parses to an untested ear, and age 0 leaves the level with no typical-age
        // note.
        AudiogramResultData data = new AudiogramResultData(normal, AppStorage.parseLevels(null), 0);
        assertEquals("Normal hearing", data.getLeftEar());
        assertEquals("Even across frequencies", data.getLeftType());
        assertEquals("5 dB", data.getLeftLevel());
        assertEquals("Not tested", data.getRightEar());
        assertEquals("Not tested", data.getRightType());
        assertEquals("Not tested", data.getRightLevel());

        // Thresholds that rise towards the last frequency give the high-frequency shape, and
        // falling ones give the low-frequency shape.
        double[] highLoss = {20, 25, 35, 50, 60, 70, 75, 85};
        double[] lowLoss = {60, 55, 50, 40, 30, 25, 20, 20};
        data = new AudiogramResultData(highLoss, lowLoss, 70);
        assertEquals("Moderately severe hearing loss", data.getLeftEar());
        assertEquals("Weaker at high frequencies", data.getLeftType());
        // A non-zero age adds the typical level for that age after the ear's own level.
        assertEquals("55 dB (typical at age 70: 18 dB)", data.getLeftLevel());
        assertEquals("Moderate hearing loss", data.getRightEar());
        assertEquals("Weaker at low frequencies", data.getRightType());
    }

    @Test
    public void ageEstimateIsTheAgeWhoseTypicalHearingIsClosest() {
        // Both ears at the typical curve for 65 lead back to 65.
        double[] at65 = AudiogramConstants.typicalThresholds(65);
        assertEquals(65, new AudiogramResultData(at65, at65, 0).getResult());
        double[] at50 = AudiogramConstants.typicalThresholds(50);
        // With only the right ear tested, the estimate rests on that ear alone and still finds 50.
        assertEquals(50, new AudiogramResultData(AppStorage.parseLevels(null), at50, 0).getResult());
    }

    @Test
    public void defaultNamesGetTheFirstFreeNumber() throws Exception {
        ProfilesTest.writeProfile("p1", "Profile1", 0, 1700000000L, 30, ProfilesTest.NORMAL, null);
        ProfilesTest.writeProfile("p2", "Profile2", 0, 1700000001L, 30, ProfilesTest.NORMAL, null);
        TestSupport.renewSingletons();
        // Profile1 and Profile2 are taken, so numbering moves on to 3.
        assertEquals("Profile3", ProfileManager.getInstance().generateUniqueName("Profile"));
        // With no profile named after the base, numbering still starts at 1 rather than leaving
        // the plain name.
        assertEquals("Anna1", ProfileManager.getInstance().generateUniqueName("Anna"));
    }

    /**
     * Opens the profile screen for the uuid, taps button_ok (the delete icon), confirms with the
     * positive button and idles the looper so the work posted by the confirmation runs before the
     * screen is torn down.
     */
    static void deleteOnItsScreen(String uuid) {
        ActivityController<ActivityProfile> c = Robolectric.buildActivity(ActivityProfile.class,
                ActivityProfile.createIntent(RuntimeEnvironment.getApplication(), uuid)).setup();
        c.get().findViewById(R.id.button_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        c.pause().stop().destroy();
    }

    /**
     * "older" is made active, so deleting "newer" must leave it in place; deleting the active
     * profile when it is the only one left must leave none active.
     */
    @Test
    public void deletingTheLastProfileWhileActiveLeavesNoneActiveAndAnotherKeepsIt() throws Exception {
        ProfilesTest.writeProfile("newer", "A", 0, 1700000001L, 30, ProfilesTest.NORMAL, null);
        ProfilesTest.writeProfile("older", "B", 1, 1700000000L, 30, null, ProfilesTest.NORMAL);
        TestSupport.renewSingletons();
        UserSession.getInstance().setActiveProfileUuid("older");
        deleteOnItsScreen("newer");
        assertEquals("older", UserSession.getInstance().getActiveProfileUuid());
        deleteOnItsScreen("older");
        // With no profile left, the active uuid becomes the empty string rather than null.
        assertEquals("", UserSession.getInstance().getActiveProfileUuid());
        assertTrue(ProfileManager.getInstance().getAllProfiles().isEmpty());
    }
}
