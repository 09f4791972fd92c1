/*
 * Supplies the notification settings read from, and written back to, a repository location.
 * Reading takes a list of locations but uses only the first one. It turns any failure to read or
 * parse into default settings instead of an error. Writing serializes a DOM document and stores it
 * at the given location through a writable connection.
 */
package com.cydevia.psvn.core.internal.notifications.config;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.psvn.core.notifications.NotificationSettings;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Loads notification settings from the configuration location.
 */
public class NotificationSettingsDataHandler implements IDataHandler {
   private static final Logger log = Logger.getLogger(NotificationSettingsDataHandler.class);

   public NotificationSettingsDataHandler() {
   }

   @Override
   public Object readLocation(ILocation location, IDataHandlerContext context) {
      // Single-location reads are not supported; callers must go through readLocations.
      throw new UnsupportedOperationException("Not supported yet");
   }

   @Override
   public Object readLocations(List locations, IDataHandlerContext context) {
      // With no configured location the result is default settings, never null.
      if (locations.isEmpty()) {
         return new NotificationSettings();
      }
      // Extra locations are logged and ignored, because settings are not merged the way
      // notification targets are.
      if (locations.size() > 1) {
         log.error("Invalid configuration point settings - merging not supported. Using just one location.");
      }
      ILocation loc = (ILocation)locations.get(0);
      // try-with-resources closes the content stream even when parsing fails.
      try (InputStream content = context.getRepositoryService().getReadOnlyConnection(loc).getContent(loc)) {
         Document doc = DOMHelper.parseDocument(content,"UTF-8");
         return new NotificationSettings(doc.getDocumentElement());
      } catch (Exception e) {
         // Any read or parse error is logged here, and control falls through to return default
         // settings.
         log.error("Unable to parse configuration from location "+LocationUtils.getLocationString(loc)+". Using default.",e);
      }
      return new NotificationSettings();
   }

   @Override
   public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
      // The data must be a DOM Document; any other type fails with a ClassCastException.
      Document doc = (Document) data;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
         DOMHelper.writeDocument(doc, baos);
      } catch (Exception e) {
         // Serialization errors become unchecked exceptions, and nothing is written to the
         // repository.
         throw new RuntimeException("[Unexpected problem]", e);
      }
      context.getRepositoryService().getConnection(location)
            .setContent(location, new ByteArrayInputStream(baos.toByteArray()));
   }
}
