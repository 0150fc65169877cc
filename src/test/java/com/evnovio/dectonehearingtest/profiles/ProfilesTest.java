/*
 * Checks the profile files and the screens built on them: loading, the newest-first list on the
 * main screen, the profile screen's charts and summaries, comparing with another profile or a
 * preset, sharing and deleting. Before each test, profileFiles writes three profiles plus two
 * decoys to the app's files directory and renews the singletons; start records each activity it
 * launches in started, so destroyActivities can tear them down afterwards. pointOn and hasColor
 * read the chart bitmaps directly, so the drawing must be finished, which is why start and the tab
 * switch idle the main looper.
 */
package com.evnovio.dectonehearingtest.profiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.TestSupport;
import com.evnovio.dectonehearingtest.gui.customviews.EllipsizeEndTextView;
import com.evnovio.dectonehearingtest.gui.main_screen.ActivityMain;
import com.evnovio.dectonehearingtest.gui.view_profile.ActivityProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.hearing.Profile;
import app.hearing.ProfileManager;
import session.UserSession;
import util.AudiogramConstants;

/** Profile files, the list, the profile screen, comparing, share and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilesTest {

    /**
     * Long enough that it cannot fit on one list row and must be shortened.
     */
    static final String LONG_NAME = "Bartholomew Maximilian Fitzgerald";
    // tone levels: -90 quietest heard .. 0
    static final double[] SLOPED = {-80, -80, -75, -75, -70, -60, -50, -40};
    /**
     * Each value plus 90 gives a threshold: NORMAL is 5 dB everywhere, LOSS is 40 dB, and SLOPED
     * runs 10, 10, 15, 15, 20, 30, 40, 50.
     */
    static final double[] NORMAL = {-85, -85, -85, -85, -85, -85, -85, -85};
    static final double[] LOSS = {-50, -50, -50, -50, -50, -50, -50, -50};

    /**
     * Kept in launch order, so started.get(0) is the first activity a test opened.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** A profile file in ProfileManager's format; a null ear is an untested one. */
    static void writeProfile(String uuid, String name, int image, long date, int age,
                             double[] left, double[] right) throws Exception {
        // The layout is an L line with one frequency=level line per tested left frequency, then
        // the same for R, then S followed by the uuid, name, avatar index, date in seconds and
        // age, one per line. A null ear writes only its header; a non-null one must hold at least
        // 8 values.
        StringBuilder s = new StringBuilder("L\n");
        for (int i = 0; left != null && i < 8; i++) s.append(AudiogramConstants.frequencies[i]).append('=').append(left[i]).append('\n');
        s.append("R\n");
        for (int i = 0; right != null && i < 8; i++) s.append(AudiogramConstants.frequencies[i]).append('=').append(right[i]).append('\n');
        s.append("S\n").append(uuid).append('\n').append(name).append('\n').append(image).append('\n')
                .append(date).append('\n').append(age).append('\n');
        // The name is the uuid plus .ag.txt, and the test at the start of the class relies on that
        // suffix being what the loader looks for.
        Files.write(file(uuid + ".ag.txt").toPath(), s.toString().getBytes("UTF-8"));
    }

    @Before
    public void profileFiles() throws Exception {
        writeProfile("both", "Ann", 3, 1710504000L, 40, SLOPED, NORMAL);     // 15 March 2024
        writeProfile("left", LONG_NAME, 7, 1704888000L, 60, LOSS, null);     // 10 January 2024
        writeProfile("right", "Cy", 11, 1699963200L, 0, null, NORMAL);       // 14 November 2023
        // Two decoys for the loader: a file without the .ag.txt suffix, and a directory that has
        // the suffix; neither may become a profile.
        Files.write(file("notes.txt").toPath(), "L\nR\nS\nx\n".getBytes("UTF-8"));
        // The assertion makes sure the directory really exists, so the decoy is in place.
        assertTrue(file("old.ag.txt").mkdir());
        // Renewed after the files are written, so the managers start from this directory.
        TestSupport.renewSingletons();
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, and idling then runs whatever
        // the screen posted, such as chart drawing.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    ActivityProfile open(String uuid) {
        return start(ActivityProfile.class, ActivityProfile.createIntent(RuntimeEnvironment.getApplication(), uuid));
    }

    ActivityMain profilesTab() {
        // A null intent is enough for the main screen, and checking the profiles radio button
        // switches its tab.
        ActivityMain main = start(ActivityMain.class, null);
        ((RadioGroup) main.findViewById(R.id.am_button_group)).check(R.id.am_btn_profiles);
        ShadowLooper.idleMainLooper();
        return main;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static Bitmap bitmap(ImageView view) {
        // Throws ClassCastException if the view does not hold a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static boolean shows(ImageView view, int drawableId) {
        // sameAs compares size, configuration and every pixel against the freshly decoded
        // resource.
        return bitmap(view).sameAs(BitmapFactory.decodeResource(view.getResources(), drawableId));
    }

    /** Whether the point of threshold t at frequency column i, on the row line labelled t, has the colour. */
    static boolean pointOn(Activity a, int chartId, int i, double t, int colorId) {
        // 320 x 448 px chart, plot 70..280 x 20..388, 8 columns, 12 row lines (blank, 0 .. 90, blank)
        int p = bitmap((ImageView) a.findViewById(chartId)).getPixel(70 + 30 * i, (int) Math.round(20 + (t / 10 + 1) * 368 / 11));
        int c = a.getColor(colorId);
        // Compares the four 8-bit channels of the pixel and the colour one by one and allows each
        // to differ by up to 4.
        for (int shift = 0; shift < 32; shift += 8) if (Math.abs((p >> shift & 255) - (c >> shift & 255)) > 4) return false;
        return true;
    }

    static boolean hasColor(Activity a, int chartId, int colorId) {
        Bitmap b = bitmap((ImageView) a.findViewById(chartId));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int color = a.getColor(colorId);
        // Unlike pointOn, this needs an exact match somewhere in the bitmap.
        for (int p : px) if (p == color) return true;
        return false;
    }

    @Test
    public void profileFilesLoadAtStartAndOtherFilesAreIgnored() {
        List<?> all = ProfileManager.getInstance().getAllProfiles();
        // Three, because the two decoys written before each test are skipped.
        assertEquals(3, all.size());
        Profile left = ProfileManager.getInstance().getProfile("left");
        assertEquals(Profile.TestedEars.ONLY_LEFT, left.getTestedEars());
        assertArrayEquals(LOSS, left.getLeftLevels(), 0);
        // An ear written with no lines loads as null levels, not as an empty array.
        assertEquals(null, left.getRightLevels());
        assertEquals(Profile.TestedEars.ONLY_RIGHT, ProfileManager.getInstance().getProfile("right").getTestedEars());
        assertEquals(Profile.TestedEars.BOTH, ProfileManager.getInstance().getProfile("both").getTestedEars());
    }

    @Test
    public void profilesTabListsNewestFirstAndTapOpensThatProfile() {
        ActivityMain main = profilesTab();
        ListView list = main.findViewById(R.id.main_profiles_list);
        assertEquals(3, list.getChildCount());
        // Ordered by date, newest first: "both", then "left", then "right".
        String[] names = {"Ann", LONG_NAME, "Cy"};
        int[] avatars = {R.drawable.avatar_3, R.drawable.avatar_7, R.drawable.avatar_11};
        String[] lines = {"15 March 2024 · age 40 · Both ears", "10 January 2024 · age 60 · Left ear only",
                "14 November 2023 · age 0 · Right ear only"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.result_title);
            String shown = title.getText().toString();
            // Row 1 holds LONG_NAME. Removing the trailing " ... " must leave a prefix of the name
            // longer than half of it, the trimmed text must fit within the width left after
            // padding, and it must stay on a single line.
            if (i == 1) {   // too long for the row: most of its beginning, " ... ", on one line that fits
                String kept = shown.substring(0, shown.length() - 5);
                assertTrue(shown, shown.endsWith(" ... ") && LONG_NAME.startsWith(kept) && kept.length() > LONG_NAME.length() / 2);
                assertTrue(title.getPaint().measureText(shown.trim()) <= title.getWidth() - title.getTotalPaddingLeft() - title.getTotalPaddingRight());
                assertEquals(1, title.getLineCount());
            } else {
                assertEquals(names[i], shown);
            }
            assertTrue(shows((ImageView) row.findViewById(R.id.result_image), avatars[i]));
            assertEquals(lines[i], text(row, R.id.result_details));
        }
        // Position 1 is LONG_NAME's row; the started intent is only recorded, so the test starts
        // the activity itself.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), next.getComponent().getClassName());
        ActivityProfile profile = start(ActivityProfile.class, next);
        assertEquals(LONG_NAME, text(profile, R.id.test_name_value));
    }

    @Test
    public void ellipsizingTextViewWithoutAMaxLinesSettingShowsAllItsLines() {
        EllipsizeEndTextView view = new EllipsizeEndTextView(RuntimeEnvironment.getApplication(), null);
        view.setText(LONG_NAME);
        // An exact width of 200 with an unspecified height leaves the view free to wrap.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(LONG_NAME, view.getText().toString());
        assertTrue(view.getLineCount() > 1);
    }

    @Test
    public void profileScreenRecreatedByTheSystemStillCompares() {
        ActivityProfile a = open("left");
        // recreate replaces the activity, so the new instance must be fetched from the controller
        // again.
        started.get(0).recreate();
        ShadowLooper.idleMainLooper();
        a = (ActivityProfile) started.get(0).get();
        ViewPager pager = a.findViewById(R.id.test_pager);
        // Page 0 of the pager is "Ann", the newest of the other profiles.
        pager.getChildAt(0).findViewById(R.id.buttonImage).performClick();
        assertEquals("Ann", text(a, R.id.notes_value));
        // The compared profile's first left threshold, -80 + 90 = 10, must be drawn in the
        // contrast colour on the rebuilt screen.
        assertTrue(pointOn(a, R.id.left_ear_chart_view, 0, SLOPED[0] + 90, R.color.contrast));
    }

    @Test
    public void profileScreenChartsEachEarAndSummarisesItWithAnUntestedEar() {
        ActivityProfile a = open("left");
        for (int i = 0; i < 8; i++) assertTrue(pointOn(a, R.id.left_ear_chart_view, i, LOSS[i] + 90, R.color.left_ear_main));
        // The untested right ear must not show any pixel in the left-ear colour.
        assertFalse(hasColor(a, R.id.right_ear_chart_view, R.color.left_ear_main));
        assertTrue(shows((ImageView) a.findViewById(R.id.result_icon), R.drawable.avatar_7));
        assertEquals("10 January 2024", text(a, R.id.date_value));
        assertEquals("Moderate hearing loss", text(a, R.id.left_ear_textView));
        assertEquals("Even across frequencies", text(a, R.id.left_type_value));
        assertEquals("40 dB (typical at age 60: 12 dB)", text(a, R.id.left_level_value));
        for (int id : new int[] {R.id.right_ear_value, R.id.right_type_value, R.id.right_level_value}) {
            assertEquals("Not tested", text(a, id));
        }
        ActivityProfile r = open("right");
        assertEquals("Not tested", text(r, R.id.left_ear_textView));
        assertEquals("Normal hearing", text(r, R.id.right_ear_value));
        // For a right-only profile, the left chart stays empty of the left-ear colour.
        assertFalse(hasColor(r, R.id.left_ear_chart_view, R.color.left_ear_main));
    }

    @Test
    public void eachSummaryPanelExpandsAndCollapsesOnATap() {
        ActivityProfile a = open("both");
        int[][] panels = {{R.id.left_ear_panel, R.id.left_ear_info}, {R.id.right_ear_panel, R.id.right_ear_info},
                {R.id.left_type_panel, R.id.left_type_info}, {R.id.level_panel, R.id.level_info}};
        for (int[] p : panels) {
            View details = a.findViewById(p[1]);
            // Every detail view starts out shown, and each tap on its panel toggles it.
            assertEquals(View.VISIBLE, details.getVisibility());
            a.findViewById(p[0]).performClick();
            assertEquals(View.GONE, details.getVisibility());
            a.findViewById(p[0]).performClick();
            assertEquals(View.VISIBLE, details.getVisibility());
        }
    }

    @Test
    public void tapOnAChartOpensTheEnlargedChartAndATapOnItClosesIt() {
        ActivityProfile a = open("both");
        ImageView chart = a.findViewById(R.id.right_ear_chart_view);
        chart.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView big = dialog.findViewById(R.id.big_chart);
        // The enlarged chart has the same bitmap width as the chart it came from.
        assertEquals(bitmap(chart).getWidth(), bitmap(big).getWidth());
        // The chart stays disabled while the dialog is open and is enabled again once the dialog
        // closes.
        assertFalse(chart.isEnabled());
        big.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(chart.isEnabled());
    }

    @Test
    public void comparingWithAProfileOrAPresetAddsASecondSeriesAndResetRemovesIt() {
        ActivityProfile a = open("left");
        ViewPager pager = a.findViewById(R.id.test_pager);
        assertEquals(2, pager.getAdapter().getCount());   // the other profiles, newest first
        pager.getChildAt(0).findViewById(R.id.buttonImage).performClick();
        for (int i = 0; i < 8; i++) {
            assertTrue(pointOn(a, R.id.left_ear_chart_view, i, SLOPED[i] + 90, R.color.contrast));
            assertTrue(pointOn(a, R.id.right_ear_chart_view, i, NORMAL[i] + 90, R.color.contrast));
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.details_panel).getVisibility());
        assertEquals("Ann", text(a, R.id.notes_value));
        assertEquals("15 March", text(a, R.id.date_range_value));
        assertTrue(shows((ImageView) a.findViewById(R.id.result_icon_left), R.drawable.avatar_3));
        // The difference of 23.75 - 40 = -16.25 is shown as -16.
        assertEquals("-16 dB", text(a, R.id.left_db_row));   // Ann's left mean (23.75) less this one's (40)
        // The compared profile's right ear is tested, but this profile's right ear is not, so no
        // difference can be given.
        assertEquals("Not tested", text(a, R.id.right_db_row));

        RadioGroup first = a.findViewById(R.id.radioButtonGroup), second = a.findViewById(R.id.radioButtonGroup2);
        int[][] presets = {{0, R.drawable.preset_0}, {5, R.drawable.preset_5}};   // one in each radio group
        for (int[] p : presets) {
            int preset = p[0];
            (preset < 3 ? first : second).getChildAt(preset % 3).performClick();
            assertEquals(AudiogramConstants.LABELS[preset], text(a, R.id.notes_value));
            assertTrue(shows((ImageView) a.findViewById(R.id.result_icon_left), p[1]));
            // Preset values are already thresholds, so no 90 is added here.
            assertTrue(pointOn(a, R.id.right_ear_chart_view, 7, AudiogramConstants.THRESHOLD_SETS[preset][7], R.color.contrast));
        }
        // Picking preset 5 clears the first group, so the two groups act as a single choice.
        assertEquals(-1, first.getCheckedRadioButtonId());
        // Presets carry no date, so the date range is empty.
        assertEquals("", text(a, R.id.date_range_value));

        a.findViewById(R.id.reset_button).performClick();
        // After reset, neither chart has a single contrast pixel left.
        assertFalse(hasColor(a, R.id.left_ear_chart_view, R.color.contrast));
        assertFalse(hasColor(a, R.id.right_ear_chart_view, R.color.contrast));
        assertEquals(View.GONE, a.findViewById(R.id.details_panel).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.left_ear_panel).getVisibility());
        assertEquals(-1, second.getCheckedRadioButtonId());
        // The summary panel shows this profile's own result again.
        assertEquals("Moderate hearing loss", text(a, R.id.left_ear_textView));
    }

    @Test
    public void shareWritesTheAudiogramPngAndOpensTheMailChooserWithTheSummary() throws Exception {
        ActivityProfile a = open("both");
        // The share action sits on the view with id button_trash.
        ImageView share = a.findViewById(R.id.button_trash);   // carries the share icon
        assertTrue(shows(share, R.drawable.ic_share_white));
        share.performClick();
        File png = file("audiogram.png");
        View container = a.findViewById(R.id.audiogram_container);
        Bitmap written = BitmapFactory.decodeStream(new FileInputStream(png));
        // The written PNG must have exactly the container's size, so it is a capture of the whole
        // audiogram area.
        assertEquals(container.getWidth(), written.getWidth());
        assertEquals(container.getHeight(), written.getHeight());

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, which carries the PNG as a file URI and the
        // three-part summary as its text.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(Uri.fromFile(png), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Both ears get the age-40 note, and the left mean of 23.75 appears as 23 dB.
        assertEquals("1) Degree of hearing loss\nLeft ear: Mild hearing loss\nRight ear: Normal hearing\n"
                + "2) Shape of the hearing curve\nLeft ear: Weaker at high frequencies\nRight ear: Even across frequencies\n"
                + "3) Average hearing level\nLeft ear: 23 dB (typical at age 40: 3 dB)\nRight ear: 5 dB (typical at age 40: 3 dB)\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAsksAndYesRemovesFileAndListEntryAndTheNewestRemainingBecomesActive() {
        UserSession.getInstance().setActiveProfileUuid("both");
        // The main screen is launched first, so it is started.get(0) later on.
        ActivityMain main = profilesTab();
        ActivityProfile a = open("both");
        ImageView delete = a.findViewById(R.id.button_ok);   // carries the delete icon
        assertTrue(shows(delete, R.drawable.ic_delete_white));
        delete.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The file is still there while the question is showing; only the positive button deletes
        // it.
        assertTrue(file("both.ag.txt").exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(file("both.ag.txt").exists());
        assertTrue(a.isFinishing());
        // "left" is dated after "right", so the newest remaining profile takes over as active.
        assertEquals("left", UserSession.getInstance().getActiveProfileUuid());

        // The main screen is paused and resumed, as when returning from the profile screen, and
        // the list is checked afterwards.
        started.get(0).pause().resume();
        ShadowLooper.idleMainLooper();
        ListView list = main.findViewById(R.id.main_profiles_list);
        assertEquals(2, list.getAdapter().getCount());
        // Index 1 is "Cy", after "left", so the list keeps its newest-first order.
        assertEquals("Cy", ((Profile) list.getAdapter().getItem(1)).getName());
    }
}
