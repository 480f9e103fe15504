/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers running count, average, minimum, maximum, variance and standard deviation.
 */
package peersim.util;

/**
 * Statistics of a stream of values, kept without storing the values.
 */
public class IncrementalStats {

    private int n = 0;

    private double mean = 0;

    private double sumSqDev = 0;

    private double min = Double.POSITIVE_INFINITY;

    private double max = Double.NEGATIVE_INFINITY;

    /**
     * Adds a value.
     *
     * @param x the value
     */
    public void add(double x) {
        n++;
        double d = x - mean;
        mean += d / n;
        sumSqDev += d * (x - mean);
        min = Math.min(min, x);
        max = Math.max(max, x);
    }

    /**
     * Returns the number of values added.
     *
     * @return the count
     */
    public int getN() {
        return n;
    }

    /**
     * Returns the average.
     *
     * @return the average, NaN if no value was added
     */
    public double getAverage() {
        return n == 0 ? Double.NaN : mean;
    }

    /**
     * Returns the smallest value.
     *
     * @return the minimum, positive infinity if no value was added
     */
    public double getMin() {
        return min;
    }

    /**
     * Returns the largest value.
     *
     * @return the maximum, negative infinity if no value was added
     */
    public double getMax() {
        return max;
    }

    /**
     * Returns the variance of the values (divided by n, not n - 1).
     *
     * @return the variance, NaN if no value was added
     */
    public double getVar() {
        // This divides by n; PeerSim's IncrementalStats divides by n - 1, giving the sample
        // variance.
        return n == 0 ? Double.NaN : sumSqDev / n;
    }

    /**
     * Returns the standard deviation, the square root of {@link #getVar()}.
     *
     * @return the standard deviation, NaN if no value was added
     */
    public double getStD() {
        // This inherits the divide-by-n variance, so it differs from PeerSim's standard deviation
        // by that factor.
        return Math.sqrt(getVar());
    }
}
