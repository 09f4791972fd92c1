// Stand-in for the host platform: the portal's application server, run on embedded Tomcat 9 with Jasper.
// A WebappContribution becomes context /<webappName> served from <bundle folder>/<contextRoot>. Tomcat's base folder
// is <workDir>/tomcat (a temporary folder when workDir is unset); an https connector uses the keystore named by
// com.cydevia.tomcat.keystore (password com.cydevia.tomcat.keystorePassword) or a self-signed one made by keytool.
package com.cydevia.portal.tomcat;

import com.cydevia.core.util.eclipse.BundleHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.ContainerBase;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;
import org.apache.log4j.Level;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TomcatAppServer {

    private static final Logger log = Logger.getLogger(TomcatAppServer.class);

    /** Tomcat logs through java.util.logging: its records go on to log4j (a strong reference keeps this setting). */
    private static final java.util.logging.Logger tomcatLog = java.util.logging.Logger.getLogger("org.apache");

    static {
        tomcatLog.setUseParentHandlers(false);
        tomcatLog.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                Level priority = level >= java.util.logging.Level.SEVERE.intValue() ? Level.ERROR
                                : level >= java.util.logging.Level.WARNING.intValue() ? Level.WARN
                                : level >= java.util.logging.Level.INFO.intValue() ? Level.INFO : Level.DEBUG;
                Logger.getLogger(record.getLoggerName()).log(priority, new SimpleFormatter().formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static class WebappContribution {
        private final boolean distributable;
        @NotNull
        private final String webappName;
        @NotNull
        private final String contextRoot;
        @Nullable
        private final Map<String, String> parameters;
        @NotNull
        private final String pluginId;
        private final int sessionTimeout;

        /** parameters become context parameters; a sessionTimeout (minutes) of 0 keeps Tomcat's default. */
        public WebappContribution(boolean distributable, @NotNull String webappName, @NotNull String contextRoot,
                        @Nullable Map<String, String> parameters, @NotNull String pluginId, int sessionTimeout) {
            this.distributable = distributable;
            this.webappName = webappName;
            this.contextRoot = contextRoot;
            this.parameters = parameters;
            this.pluginId = pluginId;
            this.sessionTimeout = sessionTimeout;
        }

        public WebappContribution(boolean distributable, @NotNull String webappName, @NotNull String contextRoot,
                        @Nullable Map<String, String> parameters, @NotNull IPluginDescriptor plugin, int sessionTimeout) {
            this(distributable, webappName, contextRoot, parameters, plugin.getUniqueIdentifier(), sessionTimeout);
        }

        @NotNull
        public String getWebappName() {
            return webappName;
        }

        @NotNull
        File getFolder() {
            return new File(BundleHelper.getPath(pluginId, contextRoot));
        }
    }

    @NotNull
    private final List<WebappContribution> pending = new ArrayList<>();
    @Nullable
    private Tomcat tomcat;
    private boolean resolveWebapps;

    /** Registers a web application to be deployed when Tomcat starts (at once when it runs). */
    public synchronized void addContribution(@NotNull WebappContribution contribution) {
        if (!add(contribution, -1, -1)) {
            log.error("Web application " + contribution.getWebappName() + " was not registered");
        }
    }

    /** Ports -1: the web application answers on every connector. False when its folder is missing or it fails to start. */
    public synchronized boolean add(@NotNull WebappContribution contribution, int httpPort, int httpsPort) {
        if (httpPort != -1 || httpsPort != -1) {
            throw new UnsupportedOperationException("Web applications on ports of their own");
        }
        File folder = contribution.getFolder();
        if (!folder.isDirectory()) {
            log.error("Folder " + folder + " of web application " + contribution.getWebappName() + " does not exist");
            return false;
        }
        pending.add(contribution);
        return !resolveWebapps || deployPending();
    }

    public synchronized void start(int httpPort, int httpsPort, int ajp13Port) {
        if (startButDontResolveWebapps(httpPort, httpsPort, ajp13Port, null, true)) {
            startAfterAdddingWebApps();
        }
    }

    /**
     * Starts Tomcat with a connector for each port that is not -1, bound to address (null: every address); the web
     * applications added until startAfterAdddingWebApps wait for it. False when Tomcat or a connector fails to start.
     */
    public synchronized boolean startButDontResolveWebapps(int httpPort, int httpsPort, int ajp13Port, @Nullable String address,
                    boolean bindOnInit) {
        if (tomcat != null) {
            log.error("Tomcat is already running");
            return false;
        }
        Tomcat t = new Tomcat();
        try {
            File baseDir = System.getProperty("workDir") != null ? new File(System.getProperty("workDir"), "tomcat")
                            : Files.createTempDirectory("tomcat").toFile();
            new File(baseDir, "webapps").mkdirs();
            t.setBaseDir(baseDir.getAbsolutePath());
            ((ContainerBase) t.getHost()).setStartChildren(false); // deployPending starts each context itself
            addConnector(t, httpPort, "HTTP/1.1", address, bindOnInit);
            Connector https = addConnector(t, httpsPort, "HTTP/1.1", address, bindOnInit);
            if (https != null) {
                configureSsl(https, baseDir);
            }
            addConnector(t, ajp13Port, "AJP/1.3", address, bindOnInit);
            t.start();
            for (Connector connector : t.getService().findConnectors()) {
                if (!connector.getState().isAvailable()) {
                    throw new IllegalStateException("Connector on port " + connector.getPort() + " did not start");
                }
            }
        } catch (Exception e) {
            log.error("Tomcat failed to start", e);
            destroy(t.getServer());
            return false;
        }
        tomcat = t;
        return true;
    }

    /** Deploys the web applications added since startButDontResolveWebapps; later ones are deployed as they come. */
    public synchronized void startAfterAdddingWebApps() {
        if (tomcat == null) {
            throw new IllegalStateException("Tomcat is not running");
        }
        resolveWebapps = true;
        deployPending();
    }

    /** Stops Tomcat and forgets its web applications. */
    public synchronized void stop() {
        pending.clear();
        resolveWebapps = false;
        if (tomcat != null) {
            destroy(tomcat.getServer());
            tomcat = null;
        }
    }

    @Nullable
    private static Connector addConnector(@NotNull Tomcat t, int port, @NotNull String protocol, @Nullable String address, boolean bindOnInit) {
        if (port == -1) {
            return null;
        }
        Connector connector = new Connector(protocol);
        connector.setPort(port);
        if (address != null) {
            connector.setProperty("address", address);
        }
        connector.setProperty("bindOnInit", String.valueOf(bindOnInit));
        if (protocol.startsWith("AJP")) {
            connector.setProperty("secretRequired", "false");
        }
        t.getService().addConnector(connector);
        return connector;
    }

    private static void configureSsl(@NotNull Connector connector, @NotNull File baseDir) throws Exception {
        String keystore = System.getProperty("com.cydevia.tomcat.keystore");
        String password = System.getProperty("com.cydevia.tomcat.keystorePassword", "changeit");
        if (keystore == null) {
            File generated = new File(baseDir, "localhost.p12");
            if (!generated.isFile()) {
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias",
                                "tomcat", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650", "-storetype", "PKCS12", "-keystore",
                                generated.getPath(), "-storepass", password).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed to make " + generated);
                }
            }
            keystore = generated.getPath();
        }
        connector.setSecure(true);
        connector.setScheme("https");
        connector.setProperty("SSLEnabled", "true");
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        certificate.setCertificateKeystoreFile(keystore);
        certificate.setCertificateKeystorePassword(password);
        sslHostConfig.addCertificate(certificate);
        connector.addSslHostConfig(sslHostConfig);
    }

    private boolean deployPending() {
        boolean ok = true;
        for (WebappContribution contribution : pending) {
            String path = "/" + contribution.getWebappName();
            StandardContext context = new StandardContext();
            try {
                context.setName(path);
                context.setPath(path);
                context.setDocBase(contribution.getFolder().getPath());
                context.setDistributable(contribution.distributable);
                if (contribution.parameters != null) {
                    contribution.parameters.forEach(context::addParameter);
                }
                if (contribution.sessionTimeout > 0) {
                    context.setSessionTimeout(contribution.sessionTimeout);
                }
                // the classes come from the application's classpath, so a context has no loader of its own to clean up
                context.setClearReferencesObjectStreamClassCaches(false);
                context.setClearReferencesThreadLocals(false);
                context.setClearReferencesRmiTargets(false);
                StandardJarScanner jarScanner = new StandardJarScanner();
                jarScanner.setScanClassPath(false);
                context.setJarScanner(jarScanner);
                context.addLifecycleListener(new Tomcat.DefaultWebXmlListener());
                ContextConfig config = new ContextConfig();
                config.setDefaultWebXml(tomcat.noDefaultWebXmlPath());
                context.addLifecycleListener(config);
                // started before it joins the running host, which then maps it with its welcome files
                context.setParent(tomcat.getHost());
                context.start();
                if (!context.getState().isAvailable()) {
                    throw new IllegalStateException("state " + context.getState());
                }
                tomcat.getHost().addChild(context);
                log.info("Web application " + path + " deployed from " + contribution.getFolder());
            } catch (Exception e) {
                log.error("Web application " + path + " failed to start", e);
                destroy(context);
                ok = false;
            }
        }
        pending.clear();
        return ok;
    }

    private static void destroy(@NotNull Lifecycle component) {
        try {
            component.stop();
            component.destroy();
        } catch (LifecycleException e) {
            log.error(component + " failed to stop", e);
        }
    }
}
