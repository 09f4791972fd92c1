/*
 * Boots the full server. run installs a global uncaught-exception handler and registers shutdown
 * hooks, then runImpl starts the platform, cluster node, post-update check, Tomcat, help, startup
 * contributors, event processing and post-boot monitoring in that order, returning false at the
 * first fatal failure. Only when runImpl returns true does run block in waitForShutdown and then
 * call doShutdown. doShutdown disposes the persistence engine, shuts down the database, the
 * platform and caches, each in its own try so one failure does not skip the rest. Exit code 0
 * follows a normal start and shutdown, 33 a failed or cancelled start.
 */
package com.cydevia.psvn.launcher;

import com.google.inject.Inject;
import com.cydevia.cluster.internal.ClusterNodeStartup;
import com.cydevia.core.boot.IApplication;
import com.cydevia.core.boot.StatusFile;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.properties.PropertiesResolver;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.internal.StartupException;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.internal.cache.CacheHelper;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.platform.spi.shutdown.AbstractShutdownService;
import com.cydevia.platform.startup.IStartupService;
import com.cydevia.platform.startup.StartupMonitor;
import com.cydevia.portal.tomcat.TomcatAppServer;
import com.cydevia.psvn.launcher.internal.activation.ActivationApplicationManager;
import com.cydevia.psvn.launcher.internal.data.PostUpdateService;
import com.cydevia.psvn.launcher.internal.data.PreLoadDataService;
import com.cydevia.psvn.launcher.internal.help.HelpService;
import com.cydevia.psvn.launcher.internal.platform.PlatformService;
import com.cydevia.psvn.launcher.internal.tomcat.TomcatService;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.sql.SQLException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SuppressWarnings("UseOfSystemOutOrSystemErr")
public class CydeviaSVNApplication implements IApplication {
    private static Logger log = Logger.getLogger(CydeviaSVNApplication.class);

    @Override
    public int run(Object args) throws Exception {

        // Stays silent for ThreadDeath and for any failure with an OperationCanceled in its cause
        // chain; everything else is printed to System.err with the thread name.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable th) {
                ProgressMonitorContext.OperationCanceled oc = (ProgressMonitorContext.OperationCanceled) ExceptionUtils.findException(th, ProgressMonitorContext.OperationCanceled.class);
                if (oc == null && !(th instanceof ThreadDeath)) {
                    System.err.print("Exception in thread \"" + t.getName() + "\" ");
                    th.printStackTrace(System.err);
                }
            }
        });
        SystemErrLogger.initialize();
        // Stays false if runImpl returns false or throws; then the finally block does not wait.
        // A false result or a cancel gives exit code 33; any other exception is rethrown.
        boolean startedOK = false;
        try {
            // Registered before runImpl so they are in place for the whole startup; the second
            // runnable cancels the thread that called run.
            registerEarlyAndLateShutdownHooks();
            startedOK = runImpl();
        } catch (ProgressMonitorContext.OperationCanceled ex) {
            // skip logging
        } catch (Throwable ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (startedOK) {
                final String status = AbstractShutdownService.waitForShutdown();
                doShutdown(status);
            }
        }
        return startedOK ? 0 : 33;
    }

    private boolean runImpl() throws Exception {
    	StartupMonitor.startMeasurement();
        TxLogger.setUpInterceptorCallback();

        final MeasureTime measureTime = new MeasureTime();

        StatusFile.getInstance().setStatus("Starting");

        StartupMonitor.logRawData("****************************************************************");
        StartupMonitor.logRawData("                Cydevia starting, please wait!                 ");
        StartupMonitor.logRawData("****************************************************************");
        // Logged before the platform starts, so the mode reflects whether data existed at boot.
        StartupMonitor.logRawData("Server start mode: " + getServerStartMode());

        StartupMonitor.logPhaseStart("Platform startup");
        
        // Only fills in a default, so an explicit -D value wins over the repository configuration.
        if (System.getProperty("svnkit.http.encoding") == null) {
            System.setProperty("svnkit.http.encoding", Configuration.getInstance().repository().svnkitHttpEncoding());
        }

        // Likewise, the gnome keyring is disabled only when no value was given.
        if (System.getProperty("svnkit.library.gnome-keyring.enabled") == null) {
            System.setProperty("svnkit.library.gnome-keyring.enabled", Boolean.FALSE.toString());
        }

        // Logged after the two defaults above so they appear in the log.
        SystemPropertiesLogger.log(log);

        final PlatformService platformService = new PlatformService();
        platformService.configure();
        try {
            platformService.start();
        } catch (StartupException ex) {
            StatusFile.getInstance().setStatus(ex.getMessage());
            return false;
        } catch (PlatformService.FatalMonitoringFailure failure) {
            log.warn("cannot start Platform");
            return false;
        }
        
        // Platform start can return normally with persistence failed; shutdownNow passes the
        // message to the platform's shutdown service as status, and returning false still keeps
        // run from waiting.
        if (!StartupMonitor.persistenceStartedOK) {
            final String message = "Persistence did not start successfully";
            log.fatal(message);
            shutdownNow(message);
            return false;
        }

        try {
            // A failing cluster node start also goes through shutdownNow with the exception's
            // message.
            new ClusterNodeStartup().start();
        } catch (StartupException sex) {
            shutdownNow(sex.getMessage());
            return false;
        }

        // checkPostUpdate catches every Exception, so a post-update failure never stops startup.
        checkPostUpdate();

        if (!startTomcat()) {
            log.warn("cannot start Tomcat");
            return false;
        }

        if (!startHelp()) {
            log.warn("cannot start Help Application");
            return false;
        }
        
        // A failing startup contributor is logged and startup continues.
        try {
            final IStartupService startupService = PlatformContext.getPlatform().lookupService(IStartupService.class);
            startupService.start();
        } catch (Exception e) {
            log.error("Failed to start StartupService contributors", e);
        }

        // Event processing begins only after the startup contributors have run.
        PlatformService.startEventProcessing();

        // The post-boot audit is the last check that can fail the start.
        if (!PlatformService.executeMonitoringActions(IAction.Stage.POSTBOOT)) {
            log.fatal("Fatal failure was reported from post-boot system audit (see monitoring log for details)");
            return false;
        }

        // The string is taken before the time is stored, so the logged duration does not include
        // storing it; the stored value is in seconds.
        final String measureTimeStr = measureTime.toString();
        updateStartupTime(MeasureTime.getNumSeconds(measureTime.getElapsedTime()));

        StartupMonitor.logPhaseEnd("Cydevia startup");

        StartupMonitor.logRawData("****************************************************************");
        StartupMonitor.logRawData("                 Cydevia started: " + measureTimeStr);
        StartupMonitor.logRawData("****************************************************************");

        StartupMonitor.stopMeasurement();

        StatusFile.getInstance().setStatus("Started OK");
        
        // Runs after "Started OK" is written, and its outcome does not change the return value.
        startPreLoadData();
        return true;
    }

    private void registerEarlyAndLateShutdownHooks() {
        // Captured now because the hook runs on another thread, where currentThread would not be
        // the main thread.
        final Thread main = Thread.currentThread();
        AbstractShutdownService.registerEarlyAndLateShutdownHooks(new Runnable() {
            @Override
            public void run() {
                shutdownTomcat();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // After the hard cancel, a 5-second pause gives the main thread time to unwind.
                ProgressMonitorContext.hardCancel(main);
                sleep(5);
            }
        });
    }

    /**
     * "normal" when data exists; otherwise "reindex", with the synchronous-history suffix when
     * either property below is "true".
     */
    protected String getServerStartMode() {
        if (PropertiesResolver.cydeviaDataExists()) {
            return "normal";
        } else {
            if (isSynchronousDBHistoryDuringReindex()) {
                return "reindex (+ synchronous creation of historical database)";
            } else {
                return "reindex";
            }
        }
    }

    /**
     * True when either system property equals "true" ignoring case.
     */
    private static boolean isSynchronousDBHistoryDuringReindex() {
        if (Boolean.getBoolean("com.cydevia.platform.sql.synchronousHistoryCreation") ||
                Boolean.getBoolean("com.cydevia.platform.sql.synchronousHistoryCreationAlways")) {
            return true;
        } else {
            return false;
        }
    }

    private void updateStartupTime(double measureTime) {
        PlatformService.storeStartupTime(measureTime);
    }

    public boolean startTomcat() {
        final TomcatService tomcatService = new TomcatService();
        tomcatService.configure();
        // The activation contribution must be added after configure and before start, and only
        // when the manager returns one.
        final TomcatAppServer.WebappContribution activationAppContribution = new ActivationApplicationManager().createWebAppContribution();
        if (activationAppContribution != null) {
            tomcatService.addContribution(activationAppContribution);
        }
        tomcatService.start();
        return true;
    }

    private boolean startHelp() {
        HelpService helpService = new HelpService();
        helpService.configure();
        helpService.start();
        return true;
    }

    /**
     * A new TomcatService instance is created just for the stop call.
     */
    private void shutdownTomcat() {
        new TomcatService().stop();
    }

    private void startPreLoadData() {
        new PreLoadDataService().start();
    }
    
    private void checkPostUpdate() {
        try {
            final PostUpdateService postUpdateService = new PostUpdateService();
            postUpdateService.start();
        } catch (Exception ex) {
            log.error("Failed to check or run post-update actions", ex);
        }
    }

    /**
     * Used for failures after the platform has started; runImpl then returns false, so run does
     * not also wait for shutdown.
     */
    private void shutdownNow(String status) {
        PlatformContext.getPlatform().lookupService(IShutdownService.class).shutdown(status);
    }

    /**
     * Order is persistence engine, database, platform, caches, then a 3-second pause, with each
     * step caught separately.
     */
    private void doShutdown(String status) {
        StatusFile.getInstance().setStatus(status);
        log.info("System is going down now");

        try {
            IPersistenceEngine pe = PlatformContext.getPlatform().lookupService(IPersistenceEngine.class);
            pe.dispose();
        } catch (RuntimeException ex) {
            log.error("Unable to dispose persistence engine: " + ex.getLocalizedMessage(), ex);
        }

        try {
            // The local class exists so the global Guice injector calls its @Inject setter, and
            // that setter shuts the IDb down; constructing it is enough.
            class DBAccessor {
                public DBAccessor() {
                    GuicePlatform.getGlobalInjector().injectMembers(this);
                }

                @SuppressWarnings("UnusedDeclaration") //Guice injection
                @Inject
                public void setDB(IDb db) {
                    db.shutdown();
                }
            }
            new DBAccessor();
        } catch (Exception ex) {
            // Only an SQLException in the cause chain is logged; any other failure here is dropped
            // silently.
            SQLException sqle = (SQLException) ExceptionUtils.findException(ex, SQLException.class);
            if (sqle != null) {
                log.error(sqle.getMessage(), sqle);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Finishing platform shutdown");
        }

        try {
            PlatformService.shutdownPlatform();
        } catch (Exception ex) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Unable to finish platform shutdown: " + ex.getLocalizedMessage(), ex);
            }
        }

        try {
            CacheHelper.shutdown();
        } catch (ExceptionInInitializerError ex) {
            if (!(ex.getCause() instanceof NullPointerException)) { // platform may be not started, in this case we are a bit shutted down already
                log.error(ex.getMessage(), ex);
            }
        }

        // A fixed 3-second pause before the final log line.
        sleep(3);
        log.info("System was shut down");
    }

    private void sleep(int secs) {
        try {
            // An interrupt ends the pause early and is swallowed, leaving the interrupt status
            // cleared.
            Thread.sleep(secs * 1000);
        } catch (InterruptedException ex) {
        }
    }
}
