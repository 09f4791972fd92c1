// Stand-in for the host platform: gives the licence manager (which always refuses).
package com.cydevia.platform.internal;

import org.jetbrains.annotations.NotNull;

public final class LicenseSecurityManager {

    @NotNull
    private static final LicenseManager licenseManager = new LicenseManager();

    private LicenseSecurityManager() {
    }

    @NotNull
    public static LicenseManager getLicenseManager() {
        return licenseManager;
    }
}
