// Stand-in for the host platform: logs the startup phases and raw lines through log4j.
package com.cydevia.platform.startup;

import com.cydevia.core.util.MeasureTime;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class StartupMonitor {
    private static final Logger log = Logger.getLogger(StartupMonitor.class);

    /** Set by ILowLevelPersistence.boot once persistence has started. */
    public static volatile boolean persistenceStartedOK;

    private static int numberOfPhases;
    private static int phase;
    private static MeasureTime total;
    private static final Map<String, MeasureTime> phases = new HashMap<String, MeasureTime>();

    private StartupMonitor() {
    }

    public static synchronized void setNumberOfPhases(int n) {
        numberOfPhases = n;
    }

    public static synchronized void startMeasurement() {
        total = new MeasureTime();
        phase = 0;
        phases.clear();
    }

    public static synchronized void stopMeasurement() {
        if (total != null) {
            log.info("Startup took " + total);
            total = null;
        }
    }

    public static synchronized void logPhaseStart(String name) {
        phase++;
        phases.put(name, new MeasureTime());
        log.info("Phase " + phase + (numberOfPhases > 0 ? "/" + numberOfPhases : "") + ": " + name + " ...");
    }

    public static synchronized void logPhaseEnd(String name) {
        MeasureTime time = phases.remove(name);
        log.info("Phase " + name + " finished" + (time != null ? " in " + time : ""));
    }

    public static void logPhaseChild(String text) {
        log.info("  - " + text);
    }

    public static void logRawData(String text) {
        log.info(text);
    }
}
