// Stand-in for the host platform: tells whether the server's data (the index state that persistence
// writes to <workDir>/repos.properties) exists.
package com.cydevia.core.util.properties;

import java.io.File;

public final class PropertiesResolver {
    private PropertiesResolver() {
    }

    public static boolean cydeviaDataExists() {
        String workDir = System.getProperty("workDir");
        return workDir != null && new File(workDir, "repos.properties").isFile();
    }
}
