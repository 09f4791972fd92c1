/*
 * Shared, stateless holder of the values the activation flow reads: whether a trial can be
 * activated and the message when it cannot, the current hardware key, the product version and the
 * activation server URL. Each getter asks the license manager, BootPlugin, Localization or the
 * system properties afresh on every call, so nothing is cached.
 */
package com.cydevia.psvn.launcher.internal.activation;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.LicenseSecurityManager;

import org.jetbrains.annotations.NotNull;

public class ActivationData {

    @NotNull
    private static final String PROP_ACTIVATION_SERVER = "com.cydevia.activation.server";

    @NotNull
    private static final ActivationData instance = new ActivationData();

    public static ActivationData getInstance() {
        return instance;
    }

    public boolean canActivateTrial() {
        return LicenseSecurityManager.getLicenseManager().canActivateTrial();
    }

    public String getTrialNotAvailableMessage() {
        // The sales email address fills the first placeholder of the localized message.
        return Localization.getString("activation.entry.trialNotAvailable", new String[] { CydeviaProperties.SUPPORT_SALES_EMAIL });
    }

    @NotNull
    public String getHardwareKey() {
        return LicenseSecurityManager.getLicenseManager().getLicenseStore().getCurrentHardwareKey();
    }

    @NotNull
    public String getProductVersion() {
        // Unlike getCydeviaVersion, the value here goes through ObjectUtils.notNull.
        return ObjectUtils.notNull(BootPlugin.getCydeviaVersion());
    }

    @NotNull
    public String getGeneratorUrl() {
        // Throws when com.cydevia.activation.server is unset or empty; there is no default URL.
        String url = System.getProperty(PROP_ACTIVATION_SERVER);
        if (ObjectUtils.emptyString(url)) {
            throw new RuntimeException("Activation server is not configured.");
        }
        return url;
    }
    
    @NotNull
    public String getCydeviaVersion()
    {
        return BootPlugin.getCydeviaVersion();
    }
}
