package util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.extended.ExtApplication;

import app.hearing.Profile;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The app's folder, resource lookups by name and the conversions its screens share.
 */
public class AppStorage {

    public static final int AVATAR_COUNT = 16;

    /** The folder of the *.ag.txt profile files. */
    public static String getDirectory() {
        return ExtApplication.getContext().getFilesDir().getAbsolutePath();
    }

    /** The folder of the shared audiogram.png. */
    public static String getAppDirectory() {
        return getDirectory();
    }

    /**
     * Turns tone levels (-90 for the quietest tone heard .. 0 for the loudest) into the chart's
     * thresholds (0 best .. 90). An untested ear (null) gives NaN thresholds, which the chart
     * leaves out and the analysis reports as not tested.
     */
    public static double[] parseLevels(double[] levels) {
        double[] thresholds = new double[AudiogramConstants.frequencies.length];
        if (levels == null) {
            Arrays.fill(thresholds, Double.NaN);
            return thresholds;
        }
        for (int i = 0; i < thresholds.length; i++) {
            thresholds[i] = levels[i] + 90;
        }
        return thresholds;
    }

    /** A mutable bitmap of the resource, scaled to width x height. */
    public static Bitmap loadBitmap(Resources res, int id, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static int getIdentifier(String name, String type) {
        Context context = ExtApplication.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The id of the drawable with this name. */
    public static int getResourceId(String name) {
        return getIdentifier(name, "drawable");
    }

    /** The id of the view with this name. */
    public static int getViewId(String name) {
        return getIdentifier(name, "id");
    }

    /** Avatar i (0..15), unselected. */
    public static int getOnImageId(int i) {
        return getResourceId("avatar_" + (i % AVATAR_COUNT));
    }

    /** Avatar i (0..15), selected. */
    public static int getOffImageId(int i) {
        return getResourceId("avatar_" + (i % AVATAR_COUNT) + "_selected");
    }

    /** The avatar of a profile's image number. */
    public static int getIconResourceId(int imageNumber) {
        return getOnImageId(imageNumber);
    }

    /** The icon of comparison preset i. */
    public static int getIconResourceForIndex(int i) {
        return getResourceId("preset_" + i);
    }

    /** The profile list's second line: date, age and the tested ears. */
    public static String getDescription(Profile profile) {
        Context context = ExtApplication.getContext();
        int ears;
        switch (profile.getTestedEars()) {
            case ONLY_LEFT:
                ears = R.string.ears_left;
                break;
            case ONLY_RIGHT:
                ears = R.string.ears_right;
                break;
            default:
                ears = R.string.ears_both;
        }
        return context.getString(R.string.profile_description,
                formatDate(profile.getDateCreated(), "dd MMMM yyyy"), profile.getAge(),
                context.getString(ears));
    }

    /** Formats a time given in seconds since 1970. */
    public static String formatDate(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000L));
    }
}
