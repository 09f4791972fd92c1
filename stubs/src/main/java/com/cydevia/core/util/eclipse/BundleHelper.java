// Stand-in for the host platform: finds the folders of bundles. A bundle's folder is named by system property
// com.cydevia.bundle.<bundle id>; otherwise the project's own bundle (com.cydevia.psvn.launcher) is the classpath
// folder that holds its "webapp" folder, and a host bundle is the classpath folder named by its id (placeholders
// in stubs/src/main/resources).
package com.cydevia.core.util.eclipse;

import java.io.File;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BundleHelper {

    @NotNull
    private static final String OWN_BUNDLE = "com.cydevia.psvn.launcher";

    private BundleHelper() {
    }

    /** The absolute path of path in the bundle's folder (it need not exist). */
    @NotNull
    public static String getPath(@NotNull String bundleId, @NotNull String path) {
        File folder = findBundleFolder(bundleId);
        return new File(folder != null ? folder : new File(bundleId).getAbsoluteFile(), path).getAbsolutePath();
    }

    /** The bundle's folder, null when there is none. */
    @Nullable
    public static File findBundleFolder(@NotNull String bundleId) {
        String named = System.getProperty("com.cydevia.bundle." + bundleId);
        if (named != null) {
            File folder = new File(named).getAbsoluteFile();
            return folder.isDirectory() ? folder : null;
        }
        URL url = BundleHelper.class.getClassLoader().getResource(OWN_BUNDLE.equals(bundleId) ? "webapp" : bundleId);
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            File folder = new File(url.toURI());
            return OWN_BUNDLE.equals(bundleId) ? folder.getParentFile() : folder;
        } catch (Exception e) {
            throw new IllegalStateException("Bad bundle location " + url, e);
        }
    }
}
