// Stand-in for the host platform: measures elapsed wall-clock time.
package com.cydevia.core.util;

public class MeasureTime {
    private final long start = System.currentTimeMillis();

    public long getElapsedTime() {
        return System.currentTimeMillis() - start;
    }

    public static double getNumSeconds(long millis) {
        return millis / 1000.0;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%.3f s", getNumSeconds(getElapsedTime()));
    }
}
