/*
 * Trial activation: GET shows entry.jsp and POST asks the license manager to activate a trial,
 * leaving the base servlet to turn the outcome or an ActivationException into the JSON reply.
 */
package com.cydevia.psvn.launcher.internal.activation;

import com.cydevia.platform.internal.ActivationException;
import com.cydevia.platform.internal.LicenseSecurityManager;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class ActivationEntryServlet extends AbstractActivationServlet {

    @Override
    @NotNull
    protected String getForwardPathForGet() {
        return "entry.jsp";
    }

    @Override
    protected void activate(@NotNull HttpServletRequest request) throws ActivationException {
        LicenseSecurityManager.getLicenseManager().activateTrial();
    }
}
