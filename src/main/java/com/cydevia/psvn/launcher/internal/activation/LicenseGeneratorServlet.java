/*
 * Reads a JSON object from the POST body and looks up productKey as a file name in the licenses
 * directory. It logs all three request values and replies with JSON holding either the file's
 * content under license or the code invalidLicenseKey under message. These are the same two names
 * OnlineActivationServlet reads as request parameters.
 */
package com.cydevia.psvn.launcher.internal.activation;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.StringUtils;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Answers a JSON request with the content of a license file named by the product key, read from
 * the directory in com.cydevia.licenseDir.
 */
public class LicenseGeneratorServlet extends HttpServlet {

    @NotNull
    private static Logger log = Logger.getLogger(LicenseGeneratorServlet.class);

    @NotNull
    private static final String PARAM_PRODUCT_KEY = "productKey";

    @NotNull
    private static final String PARAM_HARDWARE_KEY = "hardwareKey";

    @NotNull
    private static final String PARAM_PRODUCT_VERSION = "productVersion";

    @NotNull
    private static final String PROP_MESSAGE = "message";

    @NotNull
    private static final String PROP_LICENSE = "license";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject requestData = parseRequestData(request);
        // Absent values come back as null, and a non-string value fails the cast; a missing
        // productKey makes the equals check below throw NullPointerException.
        String productKey = (String) requestData.get(PARAM_PRODUCT_KEY);
        String hardwareKey = (String) requestData.get(PARAM_HARDWARE_KEY);
        String productVersion = (String) requestData.get(PARAM_PRODUCT_VERSION);

        // to test exception on server side
        if (productKey.equals("throwException")) {
            throw new RuntimeException("This exception was thrown by the activation server.");
        }

        // With com.cydevia.licenseDir unset, System.getProperty returns null and this File
        // constructor throws NullPointerException.
        File licensesDir = new File(System.getProperty("com.cydevia.licenseDir"));
        // only a plain file name inside the licenses directory is accepted
        File licensesFile = new File(licensesDir, new File(productKey).getName());

        log.info("activation request: productKey=" + productKey + ", hardwareKey=" + hardwareKey + ", productVersion=" + productVersion
                        + ", license file exists=" + licensesFile.exists());

        response.setContentType("application/json; charset=UTF-8");

        JSONObject result = new JSONObject();
        // isFile is false both for a missing name and for a directory, and either case gives
        // {"message":"invalidLicenseKey"}.
        if (licensesFile.isFile()) {
            result.put(PROP_LICENSE, FileHelper.readToString(licensesFile));
        } else {
            result.put(PROP_MESSAGE, "invalidLicenseKey");
        }
        response.getWriter().write(result.toString());

    }

    @NotNull
    private JSONObject parseRequestData(HttpServletRequest request) {
        try {
            JSONParser parser = new JSONParser();
            JSONObject requestData = (JSONObject) parser.parse(StringUtils.readToString(request.getInputStream()));
            return requestData;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
