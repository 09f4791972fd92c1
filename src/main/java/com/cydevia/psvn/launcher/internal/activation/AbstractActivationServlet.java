/*
 * Base servlet for the activation pages. GET forwards to the JSP named by the subclass. POST runs
 * the subclass's activate step, pauses on a coordinator server, and answers with a plain-text JSON
 * object carrying an activated flag and, on failure, a localized message. Subclasses supply only
 * the forward path and the activation itself.
 */
package com.cydevia.psvn.launcher.internal.activation;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.ServerType;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.ActivationException;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

public abstract class AbstractActivationServlet extends HttpServlet {

    @NotNull
    private static Logger log = Logger.getLogger(AbstractActivationServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A relative path such as entry.jsp resolves against the path of the current request.
        RequestDispatcher rd = request.getRequestDispatcher(getForwardPathForGet());
        rd.forward(request, response);
    }

    @NotNull
    protected abstract String getForwardPathForGet();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The content type is set before getWriter so the writer uses UTF-8.
        response.setContentType("text/plain; charset=UTF-8");
        JSONObject result = activateInternal(request);
        response.getWriter().write(result.toString());
    }

    @NotNull
    private JSONObject activateInternal(@NotNull HttpServletRequest request) {
        log.info("Activation started...");
        try {
            activate(request);
            waitForNodesActivation();
            log.info("Activation finished successfully...");
        } catch (ActivationException e) {
            log.info("Activation failed: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Activation failed", e);
            }

            Text messageText = e.getMessageText();
            if (messageText == null) {
                messageText = Text.html(Localization.getString("activation.message.activationFailed", new String[] { CydeviaProperties.SUPPORT_CONTACT,
                                CydeviaProperties.SUPPORT_LICENSE_EMAIL }));
            }

            return createResponse(false, messageText);
        } catch (Exception e) {
            log.error("Activation failed", e);
            return createResponse(false,
                            Text.html(Localization.getString("activation.message.activationFailed", new String[] { CydeviaProperties.SUPPORT_CONTACT,
                                            CydeviaProperties.SUPPORT_LICENSE_EMAIL })));
        }

        return createResponse(true, null);
    }

    private void waitForNodesActivation() {
        // Only a coordinator waits, for two seconds; an interrupt ends the wait early, and the
        // interrupt flag is restored for later code on this thread.
        if (Configuration.getInstance().getServerType() == ServerType.COORDINATOR) {
            try {
                Thread.sleep(2000); // coordinator waits briefly after activation

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @NotNull
    private JSONObject createResponse(boolean activated, @Nullable Text message) {
        JSONObject result = new JSONObject();
        result.put("activated", activated);

        if (message != null) {
            JSONObject resultMessage = new JSONObject();
            resultMessage.put("content", message.getContent());
            resultMessage.put("html", message.isHtml());
            result.put("message", resultMessage);
        }

        return result;
    }

    protected abstract void activate(@NotNull HttpServletRequest request) throws ActivationException;
}
