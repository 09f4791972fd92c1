// Stand-in for the host platform: file helpers (delete, read, unzip).
package com.cydevia.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileHelper {
    private FileHelper() {
    }

    /** Deletes a file or a folder with its content; fails when something stays. */
    public static void delete(@NotNull File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Cannot delete " + file.getAbsolutePath());
        }
    }

    @NotNull
    public static String readToString(@NotNull File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Unpacks the entries that the filter accepts (all when null) into targetDir; existing files are replaced only with overwrite. */
    public static void unpackZipFile(@NotNull File zip, @NotNull File targetDir, @Nullable Predicate<String> filter, boolean overwrite)
            throws IOException {
        String root = targetDir.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                if (filter != null && !filter.test(entry.getName())) {
                    continue;
                }
                File target = new File(targetDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target.toPath());
                } else if (overwrite || !target.exists()) {
                    Files.createDirectories(target.getParentFile().toPath());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
