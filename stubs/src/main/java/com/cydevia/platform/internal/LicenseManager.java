// Stand-in for the host platform: the licence manager. It ALWAYS refuses: the product is never activated, no trial
// is offered, and every activation throws ActivationException whatever licence, key, setting or date it is given.
package com.cydevia.platform.internal;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseManager {

    @NotNull
    private final LicenseStore licenseStore = new LicenseStore();

    public boolean isActivated() {
        return false;
    }

    public boolean canActivateTrial() {
        return false;
    }

    @NotNull
    public LicenseStore getLicenseStore() {
        return licenseStore;
    }

    public void activateTrial() throws ActivationException {
        throw new ActivationException("Trial activation refused by the licence manager stand-in");
    }

    public void activateOnline(@Nullable String license, @Nullable String errorCode) throws ActivationException {
        throw new ActivationException("Online activation refused by the licence manager stand-in (licence: "
                        + (license == null ? "none" : license.length() + " characters") + ", error code: " + errorCode + ")");
    }

    public void activateOffline(@NotNull InputStream license) throws ActivationException {
        int length;
        try (InputStream in = license) {
            length = in.readAllBytes().length;
        } catch (IOException e) {
            throw new ActivationException("Offline activation failed to read the licence", e);
        }
        throw new ActivationException("Offline activation refused by the licence manager stand-in (licence file: " + length + " bytes)");
    }
}
