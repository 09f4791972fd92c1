/*
 * Offline activation: GET shows offline.jsp, and POST takes the first part of a multipart upload
 * and passes its stream to the license manager's activateOffline.
 */
package com.cydevia.psvn.launcher.internal.activation;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.ActivationException;
import com.cydevia.platform.internal.LicenseSecurityManager;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jetbrains.annotations.NotNull;

public class OfflineActivationServlet extends AbstractActivationServlet {

    /**
     * setSizeMax applies to the whole multipart request, part headers included, so a license file
     * a little under 100000 bytes can already exceed it; the error message shows this number.
     */
    private static final int MAX_FILE_BYTES = 100000; // about 100 kb

    @Override
    @NotNull
    protected String getForwardPathForGet() {
        return "offline.jsp";
    }

    @Override
    protected void activate(@NotNull HttpServletRequest request) throws ActivationException {
        InputStream uploadedFile = getUploadedFile(request);
        LicenseSecurityManager.getLicenseManager().activateOffline(uploadedFile);
    }

    @NotNull
    private InputStream getUploadedFile(@NotNull HttpServletRequest request) throws ActivationException {
        InputStream result = null;
        try {
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            upload.setSizeMax(MAX_FILE_BYTES);
            List<FileItem> items = upload.parseRequest(request);
            if (!items.isEmpty()) {
                // Only the first item is used, whatever its field name or whether it is a file.
                result = items.get(0).getInputStream();
            }
        } catch (FileUploadBase.SizeLimitExceededException e) {
            throw new ActivationException(Localization.getString("activation.offline.message.unableUploadTooLargeFile",
                            new String[] { String.valueOf(MAX_FILE_BYTES) }), e);
        } catch (Exception e) {
            throw ActivationException.uploadFailed(e);
        }

        // A request with no parts reaches here with result still null.
        if (result == null) {
            throw ActivationException.uploadFailed(null);
        }

        return result;
    }
}
