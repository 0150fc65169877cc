package audiogram;

import android.content.Context;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.extended.ExtApplication;

import util.AudiogramConstants;

/**
 * The analysis of one audiogram from its thresholds (0 best .. 90, NaN for an untested ear): the
 * grade of each ear, the shape of its loss, its mean level, an age estimate and, after
 * updateFrom, how a compared audiogram differs.
 */
public class AudiogramResultData {

    /** 500, 1000, 2000 and 4000 Hz: the pure-tone average. */
    private static final int[] AVERAGE_COLUMNS = {2, 3, 4, 6};
    private static final int[] LOW_COLUMNS = {0, 1, 2};
    private static final int[] HIGH_COLUMNS = {5, 6, 7};
    /** Upper bounds of the grades normal, mild, moderate, moderately severe and severe. */
    private static final double[] GRADE_LIMITS = {20, 35, 50, 65, 80};
    private static final int[] GRADE_TEXTS = {R.string.grade_normal, R.string.grade_mild,
            R.string.grade_moderate, R.string.grade_moderately_severe, R.string.grade_severe,
            R.string.grade_profound};
    /** Difference between low and high frequencies from which a loss counts as sloped. */
    private static final double SLOPE = 15;

    private final Context context = ExtApplication.getContext();
    private final double[] left;
    private final double[] right;
    private final int age;
    private double[] otherLeft;
    private double[] otherRight;

    public AudiogramResultData(double[] left, double[] right, int age) {
        this.left = left;
        this.right = right;
        this.age = age;
    }

    private static boolean tested(double[] thresholds) {
        return !Double.isNaN(thresholds[0]);
    }

    private static double mean(double[] thresholds, int[] columns) {
        double sum = 0;
        for (int column : columns) {
            sum += thresholds[column];
        }
        return sum / columns.length;
    }

    private String grade(double[] thresholds) {
        if (!tested(thresholds)) return context.getString(R.string.result_not_tested);
        double average = mean(thresholds, AVERAGE_COLUMNS);
        int grade = 0;
        while (grade < GRADE_LIMITS.length && average >= GRADE_LIMITS[grade]) grade++;
        return context.getString(GRADE_TEXTS[grade]);
    }

    private String type(double[] thresholds) {
        if (!tested(thresholds)) return context.getString(R.string.result_not_tested);
        double slope = mean(thresholds, HIGH_COLUMNS) - mean(thresholds, LOW_COLUMNS);
        if (slope >= SLOPE) return context.getString(R.string.type_high);
        if (slope <= -SLOPE) return context.getString(R.string.type_low);
        return context.getString(R.string.type_flat);
    }

    private String level(double[] thresholds) {
        if (!tested(thresholds)) return context.getString(R.string.result_not_tested);
        int average = (int) Math.round(mean(thresholds, AVERAGE_COLUMNS));
        if (age <= 0) return context.getString(R.string.level_format, average);
        int typical = (int) Math.round(mean(AudiogramConstants.typicalThresholds(age), AVERAGE_COLUMNS));
        return context.getString(R.string.level_format_age, average, age, typical);
    }

    private String difference(double[] own, double[] other) {
        if (other == null || !tested(own) || !tested(other)) {
            return context.getString(R.string.result_not_tested);
        }
        double sum = 0;
        for (int i = 0; i < own.length; i++) {
            sum += other[i] - own[i];
        }
        return context.getString(R.string.mean_difference, (int) Math.round(sum / own.length));
    }

    public String getLeftEar() {
        return grade(left);
    }

    public String getRightEar() {
        return grade(right);
    }

    public String getLeftType() {
        return type(left);
    }

    public String getRightType() {
        return type(right);
    }

    public String getLeftLevel() {
        return level(left);
    }

    public String getRightLevel() {
        return level(right);
    }

    /**
     * The age whose median thresholds lie closest (least squares) to the tested ears' thresholds.
     */
    public int getResult() {
        int best = 18;
        double bestError = Double.MAX_VALUE;
        for (int candidate = 18; candidate < 100; candidate++) {
            double[] typical = AudiogramConstants.typicalThresholds(candidate);
            double error = 0;
            for (double[] ear : new double[][] {left, right}) {
                if (!tested(ear)) continue;
                for (int i = 0; i < ear.length; i++) {
                    error += (ear[i] - typical[i]) * (ear[i] - typical[i]);
                }
            }
            if (error < bestError) {
                bestError = error;
                best = candidate;
            }
        }
        return best;
    }

    /** Takes the audiogram to compare with; the means then tell how it differs. */
    public void updateFrom(AudiogramResultData other) {
        otherLeft = other.left;
        otherRight = other.right;
    }

    /** The compared audiogram's mean left threshold less this one's. */
    public String getLeftMean() {
        return difference(left, otherLeft);
    }

    public String getRightMean() {
        return difference(right, otherRight);
    }
}
