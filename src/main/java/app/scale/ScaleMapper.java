package app.scale;

/**
 * Maps a hearing threshold to a y position on the chart. The rows run from a blank line one step
 * above 0 down to a blank line one step below the last level (-minLevel), so a threshold of 0 lies
 * on the second line and 90 on the second to last. Better hearing is higher.
 */
public class ScaleMapper {

    private final double bottom;
    private final double top;
    private final double levelStep;
    private final double minLevel;

    public ScaleMapper(double left, double right, double bottom, double top, double minFreq,
                       double maxFreq, double levelStep, double minLevel) {
        this.bottom = bottom;
        this.top = top;
        this.levelStep = levelStep;
        this.minLevel = minLevel;
    }

    public double valueToY(double level) {
        double span = levelStep - minLevel;
        return top + (level + levelStep) / span * (bottom - top);
    }
}
