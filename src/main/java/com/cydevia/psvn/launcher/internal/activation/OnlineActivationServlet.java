/*
 * Online activation: GET shows online.jsp, and POST passes the license and message request
 * parameters, either of which is null when absent, to the license manager's activateOnline.
 */
package com.cydevia.psvn.launcher.internal.activation;

import com.cydevia.platform.internal.ActivationException;
import com.cydevia.platform.internal.LicenseSecurityManager;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class OnlineActivationServlet extends AbstractActivationServlet {

    @NotNull
    private static final String PARAM_LICENSE = "license";

    /**
     * The value of the message parameter is handed over as the error code.
     */
    @NotNull
    private static final String PARAM_ERROR_CODE = "message";

    @Override
    @NotNull
    protected String getForwardPathForGet() {
        return "online.jsp";
    }

    @Override
    protected void activate(@NotNull HttpServletRequest request) throws ActivationException {
        String license = request.getParameter(PARAM_LICENSE);
        String errorCode = request.getParameter(PARAM_ERROR_CODE);
        LicenseSecurityManager.getLicenseManager().activateOnline(license, errorCode);
    }
}
