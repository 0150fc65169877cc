package util;

/**
 * The test frequencies and the comparison presets of the audiogram chart.
 */
public class AudiogramConstants {

    /** The 8 test frequencies in Hz, one chart column each. */
    public static final double[] frequencies = {125, 250, 500, 1000, 2000, 3000, 4000, 8000};

    /** Where each frequency's tone starts, on TonePlayer's 0..1 volume scale. */
    public static final double[] START_LEVELS = {0.20, 0.15, 0.15, 0.12, 0.12, 0.12, 0.15, 0.20};

    /**
     * Median rise of the threshold with age, in dB per (age - 18) squared, a frequency each,
     * the mean of men and women after ISO 7029.
     */
    public static final double[] AGE_FACTORS =
            {0.0030, 0.0030, 0.0035, 0.0040, 0.0065, 0.0095, 0.0125, 0.0185};

    /** Ages of the presets: 0-2 are the first radio group, 3-5 the second. */
    public static final int[] AGES = {20, 30, 40, 50, 60, 70};

    public static final String[] LABELS = {"Typical at 20", "Typical at 30", "Typical at 40",
            "Typical at 50", "Typical at 60", "Typical at 70"};

    /** Typical thresholds at each preset's age, in the chart's 0..90 scale. */
    public static final double[][] THRESHOLD_SETS = new double[AGES.length][];

    static {
        for (int i = 0; i < AGES.length; i++) {
            THRESHOLD_SETS[i] = typicalThresholds(AGES[i]);
        }
    }

    /** The median thresholds at the given age. */
    public static double[] typicalThresholds(int age) {
        double[] thresholds = new double[frequencies.length];
        double years = Math.max(0, age - 18);
        for (int i = 0; i < thresholds.length; i++) {
            thresholds[i] = AGE_FACTORS[i] * years * years;
        }
        return thresholds;
    }
}
