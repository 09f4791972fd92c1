/*
 * Wraps the shared TomcatRunnable.tomcat server. configure() reads the HTTP, HTTPS and AJP 1.3
 * ports from system properties, addContribution() hands webapp contributions to the server, and
 * start() unpacks portal data if needed, then starts the server on those ports. configure() must
 * run before start(), or every port is passed as -1. stop() shuts down the same shared instance.
 */
package com.cydevia.psvn.launcher.internal.tomcat;

import com.cydevia.core.util.FileHelper;
import com.cydevia.portal.tomcat.TomcatAppServer;
import com.cydevia.portal.tomcat.TomcatRunnable;

import java.io.File;

import org.apache.log4j.Logger;

public class TomcatService {

    private static final String ATTR_PORT_HTTPS = "TomcatService.https-port";
    private static final String ATTR_PORT = "TomcatService.http-port";
    private static final String ATTR_PORT_AJP13 = "TomcatService.ajp13-port";

    /**
     * -1 marks a port whose property was not set, and it is passed to the server unchanged.
     */
    private int httpPort = -1;
    private int httpsPort = -1;
    private int ajp13Port = -1;

    private static final Logger log = Logger.getLogger(TomcatService.class);

    public void configure() {
        final String portStr = System.getProperty(ATTR_PORT);
        if (portStr != null) {
            // Integer.valueOf throws NumberFormatException on a value like "80a", and configure()
            // does not catch it.
            httpPort = Integer.valueOf(portStr);
        }
        final String httpsPortStr = System.getProperty(ATTR_PORT_HTTPS);
        if (httpsPortStr != null) {
        	httpsPort = Integer.valueOf(httpsPortStr);
        }
        final String ajp13PortStr = System.getProperty(ATTR_PORT_AJP13);
        if (ajp13PortStr != null) {
        	ajp13Port = Integer.valueOf(ajp13PortStr);
        }
	}

	public void addContribution(final TomcatAppServer.WebappContribution webappContribution) {
        TomcatRunnable.tomcat.addContribution(webappContribution);
	}
    
    public void start() {
        log.info("Starting Tomcat...");
        
        // Runs before the server starts. Any failure inside it is logged and swallowed, so start()
        // goes on regardless.
        prepareDataFiles();

        TomcatRunnable.tomcat.start(httpPort, httpsPort, ajp13Port);

        log.info("Tomcat listening on port " + httpPort + ", https port " + httpsPort
        		+ ", AJP 1.3 port " + ajp13Port);
    }

    public void stop() {
        log.info("Shutdown Tomcat...");

        TomcatRunnable.tomcat.stop();

        log.info("Tomcat stopped.");
    }

    /**
     * Read portalData location from system property "portalData".
     */
    private File getPortalDataDir() {
        final String portalDataDirStr = System.getProperty("portalData");
        if (portalDataDirStr == null) {
            return null;
        }
        return new File(portalDataDirStr);
    }
    
    /**
     * Find portal-data.zip file in installation folder.
     */
    private File getPortalDataSource() {
        // If com.cydevia.home is unset, new File(null) throws NullPointerException, which
        // prepareDataFiles() catches and logs.
        final File homeDir = new File(System.getProperty("com.cydevia.home"));
        
        return new File(new File(homeDir, "install"), "portal-data.zip");
    }

    /**
     * If portalData points to a non-existing location, then unpack
     * portal-data folder from installed zip file.
     */
    private void prepareDataFiles() {
        try {
            final File portalDataDir = getPortalDataDir();
            // exists() is also true for a plain file at that path, so a file there skips unpacking
            // too.
            if (portalDataDir == null || portalDataDir.exists()) {
                // portalData is not set, or the specified dir exists
                return;
            }
            
            final File portalDataSource = getPortalDataSource();
            if (!portalDataSource.exists()) {
                log.warn("Portal data folder '" + portalDataDir.getAbsolutePath() 
                        + "' is missing and source file '" 
                        + portalDataSource.getAbsolutePath() + "' does not exist");
                return;
            }
            
            log.info("Unpacking portal data from '" + portalDataSource.getAbsolutePath()
                    + "' to '" + portalDataDir.getAbsolutePath());
            // Extracts into the parent of portalData, not into portalData itself. For example,
            // portalData=/srv/data/portal-data unpacks into /srv/data.
            FileHelper.unpackZipFile(portalDataSource, portalDataDir.getParentFile(), null, false);
        }
        catch (Exception e) {
            // Catches every Exception, including the NullPointerException from
            // getPortalDataSource(), so a data problem never stops Tomcat from starting.
            log.error("Error occurred while preparing data files - ignoring: " + e.getLocalizedMessage(), e);
        }
    }
    
}
