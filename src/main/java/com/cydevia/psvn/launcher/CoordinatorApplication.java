/*
 * Boots a cluster coordinator process without the full platform. It starts an embedded ZooKeeper
 * on localhost, then a coordinator service connected to it with an SMTP announcer, a shutdown
 * service on a control port, and Tomcat with a fixed set of web applications. run drives these
 * steps in order, then blocks in AbstractShutdownService.waitForShutdown until a shutdown status
 * arrives, and afterwards stops Tomcat. The static instance is set during run so other code can
 * reach getActiveClusters and getMonitoringData, both of which read the coordinator service. When
 * the multi-instance property is on, local instances are started through EmbeddedGroovy and
 * stopped again by a shutdown hook.
 */
package com.cydevia.psvn.launcher;

import com.cydevia.cluster.coordinator.CoordinatorService;
import com.cydevia.cluster.coordinator.ZookeeperLauncher;
import com.cydevia.cluster.coordinator.internal.CoordinatorServiceImpl;
import com.cydevia.cluster.coordinator.internal.MonitoringData;
import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.core.boot.IApplication;
import com.cydevia.core.boot.StatusFile;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.internal.StartupException;
import com.cydevia.platform.internal.announce.AnnouncerContribution;
import com.cydevia.platform.internal.announce.AnnouncerProperty;
import com.cydevia.platform.internal.announce.AnnouncerService;
import com.cydevia.platform.internal.announce.SMTPAnnouncer;
import com.cydevia.platform.spi.shutdown.AbstractShutdownService;
import com.cydevia.platform.startup.StartupMonitor;
import com.cydevia.portal.tomcat.TomcatAppServer;
import com.cydevia.portal.tomcat.TomcatRunnable;
import com.cydevia.psvn.launcher.internal.activation.ActivationApplicationManager;
import com.cydevia.psvn.launcher.internal.tomcat.TomcatService;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * To avoid the platform, since we are a coordinator...
 *
 * Basically, start zookeeper, startup our own Tomcat and a shutdown service
 */
@SuppressWarnings("UseOfSystemOutOrSystemErr")
public class CoordinatorApplication implements IApplication {

    /**
     * Assigned inside run before any service starts, so it is null until run has been called.
     */
    private static CoordinatorApplication instance;

    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CoordinatorApplication.class);

    private static final String UI_PLUGIN_ID = "com.cydevia.alm.ui";
    /**
     * Read once at class load; without overrides the tick time is 2000 and the port 2181, so the
     * connection string below becomes "localhost:2181".
     */
    private static final long zookeeperTickTime = Long.getLong("com.cydevia.zookeeper.tickTime", 2000);
    private static final int zookeeperPort = Integer.getInteger("com.cydevia.zookeeper.port", 2181);
    /**
     * ZooKeeper's client port and the coordinator service's connection string both derive from
     * zookeeperPort, so they always agree.
     */
    private static final String zookeeperConnectionString = "localhost:" + zookeeperPort;

    /**
     * Assigned only after init returns, and the two public getters below dereference it.
     */
    private CoordinatorService coordinatorService;
    /**
     * handleOldMultirepository registers its hook here, so startShutdownService must run before
     * it.
     */
    private AbstractShutdownService shutdownService;

    public static CoordinatorApplication getInstance() {
        return instance;
    }

    @Override
    public int run(Object args) throws Exception {

        // Two phases, matching the ZooKeeper phase and the platform phase logged below.
        StartupMonitor.setNumberOfPhases(2);
        StartupMonitor.startMeasurement();

        final MeasureTime measureTime = new MeasureTime();

        StatusFile.getInstance().setStatus("Starting");

        StartupMonitor.logRawData("****************************************************************");
        StartupMonitor.logRawData("                Cydevia starting, please wait!                 ");
        StartupMonitor.logRawData("****************************************************************");

        instance = this;

        SystemPropertiesLogger.log(log);
        StartupMonitor.logPhaseStart("ZooKeeper startup");
        // Must finish before startCoordinatorService, which initialises against this ZooKeeper's
        // connection string; the returned launcher is not kept.
        startZookeeper();
        StartupMonitor.logPhaseEnd("ZooKeeper startup");
        
        StartupMonitor.logPhaseStart("Platform startup");

        StartupMonitor.logPhaseChild("Starting services");
        // A StartupException only writes its message to the status file and returns 0, skipping
        // the shutdown service, Tomcat and the wait; any other exception propagates out of run.
        try {
            startCoordinatorService();
        } catch (StartupException ex) {
            StatusFile.getInstance().setStatus(ex.getMessage());
            return 0;
        }

        // start shutdown service outside of the platform's lifecycle
        startShutdownService();
        
        StartupMonitor.logPhaseChild("Starting Tomcat");
        startTomcat();

        StartupMonitor.logPhaseEnd("Platform startup");

        StartupMonitor.logRawData("****************************************************************");
        StartupMonitor.logRawData("                 Cydevia started: " + measureTime);
        StartupMonitor.logRawData("****************************************************************");

        StartupMonitor.stopMeasurement();

        StatusFile.getInstance().setStatus("Started OK");

        // Runs after "Started OK" and after startShutdownService, because it may register a hook
        // on shutdownService.
        handleOldMultirepository();

        // main blocking invocation
        final String status = AbstractShutdownService.waitForShutdown();

        // The status returned by the wait is written to the status file before Tomcat is stopped.
        doShutdown(status);

        return 0;
    }

    /**
     * Runs only in "old" multirepository
     * Starts all local slaves, and sets up shutdown hook to clean them up.
     */
    private void handleOldMultirepository() {
        // Boolean.getBoolean is true only when the system property equals "true" ignoring case; if
        // clustering does not enable local instances, only an error is logged and nothing starts.
        if(Boolean.getBoolean("multi-instance.enabled")) {
            if(!Configuration.getInstance().clustering().enableLocalInstances()) {
                log.error("Multi-instance setup with local instances is no longer supported. Please contact Cydevia Support.");
            } else {
                log.warn("Multi-instance setup with local instances found");
                startOldMultirepositorySlaves();
                shutdownService.registerShutdownHook(new Runnable() {
                    @Override
                    public void run() {
                        shutdownOldMultirepositorySlaves();
                    }
                });
            }
        }
    }

    /**
     * Starts local instances defined in "autostart.instances" property. Starts all instances if property is absent.
     * Property would look as follows:
     *
     * autostart.instances=[slave_1, slave_2]
     */
    private void startOldMultirepositorySlaves() {
        // An absent or empty property leaves slaves null, which starts every instance; a value
        // such as "[slave_1, slave_2]" is parsed by CollectionsUtil.fromString and each id is
        // started with the "start" command.
        String autostartSlaves = System.getProperty("autostart.instances", null);
        List<String> slaves = null;
        if(!ObjectUtils.emptyString(autostartSlaves)) {
            slaves = CollectionsUtil.fromString(autostartSlaves);
        }
        log.info("Starting local instances: " + (slaves == null ? "all" : slaves));
        EmbeddedGroovy groovy = new EmbeddedGroovy();
        if(slaves != null) {
            for (String slaveId : slaves) {
                groovy.runRemoteControlTool("start", slaveId);
            }
        } else {
            groovy.startAllSlaves();
        }
    }

    /**
     * Stops all local instances, regardless of which ones autostart.instances selected.
     */
    private void shutdownOldMultirepositorySlaves() {
        log.info("Shutting down local instances");
        EmbeddedGroovy groovy = new EmbeddedGroovy();
        groovy.stopAllSlaves();
    }

    private @NotNull ZookeeperLauncher startZookeeper() {
        log.info("Starting zookeeper (" + zookeeperConnectionString + ")");
        // Set before the launcher starts so ZooKeeper skips its log4j JMX registration.
        System.setProperty("zookeeper.jmx.log4j.disable", "true");
        // Data lives in "coordinator" under the workDir system property; new File(null) throws
        // NullPointerException, so workDir must be set.
        File dataDir = new File(new File(System.getProperty("workDir")), "coordinator");
        ZookeeperLauncher launcher = new ZookeeperLauncher();
        launcher.setTickTime(zookeeperTickTime);
        launcher.setClientPort(zookeeperPort);
        launcher.setDataDir(dataDir);
        launcher.start();
        return launcher;
    }

    private void startCoordinatorService() {
        CoordinatorServiceImpl serviceImpl = new CoordinatorServiceImpl();
        serviceImpl.setAnnouncerService(createAnnouncerService());
        // The announcer is set before init, so the service has it from the first moment it talks
        // to ZooKeeper.
        serviceImpl.init(zookeeperConnectionString);
        coordinatorService = serviceImpl;
    }

    private IAnnouncerService createAnnouncerService() {

        AnnouncerContribution smtpContribution = new AnnouncerContribution();
        smtpContribution.setTransport("smtp");
        smtpContribution.setAnnouncerClass(SMTPAnnouncer.class);

        // Host, auth, user, password and port come from announcer.smtp.* system properties and are
        // skipped when absent, while both JavaMail timeouts are fixed at 10000 milliseconds.
        addAnnouncerProperty(smtpContribution, "mail.smtp.host", System.getProperty("announcer.smtp.host"));
        addAnnouncerProperty(smtpContribution, "mail.smtp.timeout", "10000");
        addAnnouncerProperty(smtpContribution, "mail.smtp.connectiontimeout", "10000");
        addAnnouncerProperty(smtpContribution, "mail.smtp.auth", System.getProperty("announcer.smtp.auth"));
        addAnnouncerProperty(smtpContribution, "smtp.user", System.getProperty("announcer.smtp.user"));
        addAnnouncerProperty(smtpContribution, "smtp.pass", System.getProperty("announcer.smtp.password"));
        addAnnouncerProperty(smtpContribution, "mail.smtp.port", System.getProperty("announcer.smtp.port"));

        return new AnnouncerService(Collections.singletonList(smtpContribution));
    }

    private void addAnnouncerProperty(@NotNull AnnouncerContribution contribution,
                                      @NotNull String property,
                                      @Nullable String value) {
        // A null value adds no property at all, rather than an entry with an empty value.
        if (value != null) {
            contribution.addProperty(new AnnouncerProperty(property, value));
        }
    }

    private void startShutdownService() {
        // Integer.getInteger returns null when controlPort is missing or not numeric, and unboxing
        // that into int throws NullPointerException, so the property is required.
        int controlPort = Integer.getInteger("controlPort");
        String controlHostname = System.getProperty("controlHostname");

        log.info("Starting shutdown service (" + controlHostname + ":" + controlPort + ")");

        // we don't have any dependencies in the coordinator
        shutdownService = new AbstractShutdownService(true, controlPort, controlHostname,
                "shutdown", Collections.emptyList()) {};
    }

    private void startTomcat() {
        // Defaults to -1 when the property is absent; the value is passed straight to Tomcat
        // below.
        final int ajp13Port = Integer.getInteger("TomcatService.ajp13-port", -1);

        final String format = "Starting Tomcat (ajp13Port=%s)";
        log.info(String.format(format, ajp13Port));

        // Webapps are registered between this call and startAfterAdddingWebApps; on failure none
        // are registered, and run still goes on to report a successful start.
        boolean started = TomcatRunnable.tomcat.startButDontResolveWebapps(-1, -1, ajp13Port, null, false);
        if (!started) {
            log.error("Tomcat startup failed");
            return;
        }

        // Three fixed webapps, each built from a name, a content path inside the given plugin, and
        // that plugin id.
        startWebapp("cydevia/ria", "webapp/ria", UI_PLUGIN_ID);
        startWebapp("cydevia", "webapp/entrypoint", "com.cydevia.psvn.launcher");
        startWebapp("cydevia/monitoring", "webapp/monitoring", "com.cydevia.psvn.launcher");

        final TomcatAppServer.WebappContribution activationAppContribution = new ActivationApplicationManager().createWebAppContribution();
        // The activation webapp is added only when the manager returns a contribution.
        if (activationAppContribution != null) {
            startWebapp(activationAppContribution);
        }

        // Must come after every add call so all registered webapps are started.
        TomcatRunnable.tomcat.startAfterAdddingWebApps();
    }

    private void startWebapp(@NotNull String webappName, @NotNull String contextRoot, @NotNull String pluginId) {
        // The remaining WebappContribution fields are filled with false, null and 0.
        startWebapp(new TomcatAppServer.WebappContribution(false, webappName, contextRoot, null, pluginId, 0));
    }

    private void startWebapp(@NotNull TomcatAppServer.WebappContribution webApp) {
        // A failed registration is only logged; the other webapps and startup continue.
        if (!TomcatRunnable.tomcat.add(webApp, -1, -1)) {
            log.error("Registering web application " + webApp.getWebappName() + " in Tomcat failed.");
        }
    }

    public @NotNull List<ClusterInfo> getActiveClusters() {
        return coordinatorService.info().getClusters(true);
    }

    public @NotNull MonitoringData getMonitoringData() {
        // Each call builds a new MonitoringData from the coordinator service's current info.
        return new MonitoringData(coordinatorService.info());
    }

    /**
     * Only Tomcat is stopped here; ZooKeeper and the coordinator service get no stop call in this
     * method.
     */
    private void doShutdown(@NotNull String status) {

        StatusFile.getInstance().setStatus(status);

        log.info("System is going down now");

        log.info("Shutting down Tomcat...");
        shutdownTomcat();
        log.info("System was shut down");
    }

    private void shutdownTomcat() {
        // A new TomcatService instance is created just for the stop call.
        new TomcatService().stop();
    }
}
