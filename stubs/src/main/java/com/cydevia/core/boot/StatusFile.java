// Stand-in for the host platform: writes the server status into the file named by
// com.cydevia.statusFile (default <workDir>/status.txt).
package com.cydevia.core.boot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class StatusFile {
    public static final String PROP_STATUS_FILE = "com.cydevia.statusFile";
    private static final Logger log = Logger.getLogger(StatusFile.class);
    private static final StatusFile instance = new StatusFile();

    private StatusFile() {
    }

    @NotNull
    public static StatusFile getInstance() {
        return instance;
    }

    @NotNull
    public File getFile() {
        String path = System.getProperty(PROP_STATUS_FILE);
        return path != null ? new File(path) : new File(System.getProperty("workDir", "."), "status.txt");
    }

    public synchronized void setStatus(String status) {
        File file = getFile();
        log.info("Status: " + status);
        try {
            if (file.getParentFile() != null) {
                Files.createDirectories(file.getParentFile().toPath());
            }
            Files.write(file.toPath(), (status + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("Cannot write status file " + file.getAbsolutePath(), e);
        }
    }
}
