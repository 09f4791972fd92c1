// Stand-in for the host platform: the boot plug-in, which knows the product version.
package com.cydevia.core.boot;

import org.jetbrains.annotations.Nullable;

public final class BootPlugin {

    private BootPlugin() {
    }

    /** The version named by system property com.cydevia.version, else the one in the jar manifest; null when neither is there. */
    @Nullable
    public static String getCydeviaVersion() {
        return System.getProperty("com.cydevia.version", BootPlugin.class.getPackage().getImplementationVersion());
    }
}
