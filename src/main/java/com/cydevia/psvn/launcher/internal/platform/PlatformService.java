package com.cydevia.psvn.launcher.internal.platform;

import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.hivemind.EclipseHiveMindPlatform;
import com.cydevia.platform.hivemind.IHiveMindPlatform;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.startup.StartupConfig;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IMonitoringService;
import com.cydevia.platform.monitoring.Result;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.ILowLevelPersistence;
import com.cydevia.platform.persistence.internal.events.EventManager;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.Permission;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.startup.StartupMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class PlatformService {
	static final Logger log = Logger.getLogger(PlatformService.class);
	private static final int PROPS_LIMIT = 10;

	public void configure() {
	}

	public void start() {
		if (log.isEnabledFor(Priority.INFO))
			log.info("Starting Platform...");

		// Initialize the platform.
		if (!PlatformContext.isInitialized()) {
			StartupConfig.setIsReindex();

			IPlatform platform = new EclipseHiveMindPlatform();

			PlatformContext.initPlatform(platform);
			LicenseSecurityManager.getLicenseManager();
			new GuicePlatform();

			bootPlatform();
		}

		if (log.isEnabledFor(Priority.INFO))
			log.info("Platform started");
	}

	private static int processedRevisions = 0;
	private static boolean reindex = false;
	private static final String SEPARATOR = ",";
	private static final String workspacePath = System.getProperty("com.cydevia.workspace");
	private static final File startupFile = new File(workspacePath + System.getProperty("file.separator") + "startups.properties");
	private static final String cydeviaData = System.getProperty("workDir");
	private static final File reposFile = new File(cydeviaData + System.getProperty("file.separator") + "repos.properties");
	private static final String PROP_STARTUP_DISABLE_MONITORING_ABORT = "cydevia.startup.disable.monitoring.abort";

	private static String reportStartEstimation() {
		IRepositoryService repositoryService = PlatformContext.getPlatform()
				.lookupService(IRepositoryService.class);
		if (repositoryService == null) {

			String message = "Repository service is not available for startup estimation.";
			log.info(message);
			return message;
		}

		boolean roughEstimation = false;
		int lastRevisionInRepository = Integer.parseInt(repositoryService.getReadOnlyConnection("default")
				.getCurrentRepositoryState());
		int lastRevisionInIndex = getLastRevisionInIndex();
		processedRevisions = lastRevisionInRepository + (lastRevisionInIndex == 0 ? 0 : 1) - lastRevisionInIndex;
		reindex = processedRevisions != 1 && (lastRevisionInRepository - lastRevisionInIndex != 1);

		// Count at least one revision so that the estimation is not zero.
		if (processedRevisions == 0)
			processedRevisions = 1;

		double timePerRevision = getTimePerRevision(getStartupTimes(reindex));
		if (timePerRevision == 0)
			roughEstimation = true;
		double estimation = timePerRevision * processedRevisions;
		estimation += 0.5;
		estimation = (int) estimation;

		if (log.isDebugEnabled()) {
			log.debug("Cydevia Startup Estimation");
			log.debug("Rough estimation: " + roughEstimation);
			log.debug("Last Revision in Repository: " + lastRevisionInRepository);
			log.debug("Last Revision in Index: " + lastRevisionInIndex);
			log.debug("Processed Revisions: " + processedRevisions);
			log.debug("Reindex: " + reindex);
			log.debug("Time per Revision: " + timePerRevision);
		}

		StringBuffer message = new StringBuffer("");
		if (!roughEstimation)
			message.append("Cydevia startup estimation:  [ TIME ").append((int) estimation).append(" s. ]");
		else
			message.append("Not enough data for startup estimation.");

		log.info(message.toString());

		return message.toString();
	}

	public static int getLastRevisionInIndex() {
		if (!reposFile.exists()) {
			return 0;
		}
		Properties props = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(reposFile);
			props.load(is);
		} catch (FileNotFoundException e) {
			// Not loaded
		} catch (IOException e) {
			log.error("Could not open file: " + reposFile.getAbsolutePath(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return Integer.parseInt(props.getProperty("default", "0"));
	}

	private static double getTimePerRevision(Properties props) {
		if (props == null) {
			throw new IllegalArgumentException("Properties is null");
		}

		double timePerRevisions = 0;
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = props.getProperty(key);
			String[] values = value.split(SEPARATOR);
			double lastMeasureTime = Double.parseDouble(values[0]);
			int lastProcessedRevisions = Integer.parseInt(values[1]);

			timePerRevisions = timePerRevisions + (lastMeasureTime / lastProcessedRevisions);
		}

		if (props.size() == 0) {
			return 0.0;
		}

		return timePerRevisions / props.size();
	}

	/**
	 * Returns the collection of the stored startup time values. Returns only
	 * those startups whose reindex flag equals the given one.
	 */
	public static Properties getStartupTimes(boolean reindex) {
		Properties props = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(startupFile);
			props.load(is);
		} catch (FileNotFoundException e) {
			// Not loaded
		} catch (IOException e) {
			log.info("Could not load startup file: " + startupFile.getAbsolutePath(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = props.getProperty(key);
			String[] values = value.split(SEPARATOR);
			boolean startupWithReindex = Boolean.parseBoolean(values[2]);

			if (reindex != startupWithReindex) {
				props.remove(key);
			}
		}

		return props;
	}

	/**
	 * Writes the startup time to the startup file, together with the number
	 * of processed revisions and the reindex flag.
	 * 
	 * @param measureTime
	 *        Time measurement
	 */
	public static void storeStartupTime(double measureTime) {
		Properties props = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(startupFile);
			props.load(is);
		} catch (FileNotFoundException e) {
			// Not loaded
		} catch (IOException e) {
			log.info("Could not load startup file: " + startupFile.getAbsolutePath(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		if (props.size() >= 30) {
			props = collectGarbage(props);
		}

		String key = String.valueOf(System.currentTimeMillis());
		StringBuffer value = new StringBuffer("").append(measureTime).append(SEPARATOR).append(processedRevisions)
				.append(SEPARATOR).append(reindex);
		props.put(key, value.toString());

		OutputStream os = null;
		try {
			os = new FileOutputStream(startupFile);
			props.store(os, "DO NOT EDIT MANUALLY");
		} catch (IOException e) {
			log.error("Coud not write startup file: " + startupFile.getAbsolutePath(), e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Removes the oldest startup measurements from the given Properties until
	 * fewer than PROPS_LIMIT values remain.
	 */
	private static Properties collectGarbage(Properties props) {

		TreeMap map = new TreeMap(props);

		int size = props.size();
		for (int i = 0; PROPS_LIMIT <= (size - i); i++) {
			try {
				props.remove(map.firstKey());
				map.remove(map.firstKey());
			} catch (NoSuchElementException e) {
				log.info("Could not delete startup time", e);
			}
		}

		return props;
	}

	private static boolean failOnFatalMonitoringFailure() {
		return !Boolean.getBoolean(PROP_STARTUP_DISABLE_MONITORING_ABORT);
	}

	public final static class FatalMonitoringFailure extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Executes all monitoring actions for the current stage.
	 * 
	 * @return true, if the boot process should continue, false, if not
	 * @param stage
	 */
	public static boolean executeMonitoringActions(IAction.Stage stage) {
		try {
			IPlatform platform = PlatformContext.getPlatform();

			IMonitoringService monitoringService = platform.lookupService(IMonitoringService.class);
			List<Result> results = monitoringService.executeStage(stage, null);
			for (Result result : results) {
				if (result.getStatus() == Result.Status.FATAL_FAILURE) {
					return !failOnFatalMonitoringFailure();
				}
			}
			return true;
		} catch (Throwable t) {
			log.fatal("Unexpected error: " + t.getLocalizedMessage(), t);
			return !failOnFatalMonitoringFailure();
		}
	}

	public static void bootPlatform() {
		if (log.isEnabledFor(Priority.INFO))
			log.info("Platform boot started");

		IPlatform platform = PlatformContext.getPlatform();
		final ISecurityService securityService = platform.lookupService(ISecurityService.class);
		final IJobSchedulerService schedulerService = platform
				.lookupService(IJobSchedulerService.class);
		final ICalculatedFieldsService dfService = platform
				.lookupService(ICalculatedFieldsService.class);
		final ILowLevelPersistence persistence = platform
				.lookupService(ILowLevelPersistence.class);

		try {
			securityService.doAsSystemUser(new PrivilegedExceptionAction() {
				@Override
				public Object run() throws Exception {

					StartupMonitor.logPhaseChild(reportStartEstimation());

					boolean executeStartupMonitoringActions = executeMonitoringActions(IAction.Stage.PREBOOT);

					if (!executeStartupMonitoringActions) {
						log.fatal("Fatal failure was reported from pre-boot system audit (see monitoring log for details)");
						throw new FatalMonitoringFailure();
					} else {
						StartupMonitor.logPhaseEnd("Platform startup");
					}

					// Boot persistence.
					log.info("calling ILowLevelPersistence.boot to start persistence");
					persistence.boot();

					// Go through fields and see if all calculated fields are
					// calculated.
					StartupMonitor.logPhaseStart("Fields recalculation");
					dfService.startup();
					StartupMonitor.logPhaseEnd("Fields recalculation");

					StartupMonitor.logPhaseStart("Cydevia startup");

					// Trigger startup of the Job Scheduler service.
					schedulerService.isSchedulerRunning();

					// Dummy permission check to trigger startup of the
					// services behind the security service.
					securityService.hasPermission(new Permission("*dummy*"), null);

					return null;
				}
			});
		} catch (FatalMonitoringFailure e) {
			throw e;
		} catch (Exception ex) {
			ProgressMonitorContext.maybeRethrowCanceled(ex);
			log.error(ex.getLocalizedMessage(), ex);
		}

		if (log.isEnabledFor(Priority.INFO))
			log.info("Platform boot finished");
	}

	public static void startEventProcessing() {
		IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);

		EventManager eventManager = dataService.getEventManager();
		eventManager.startEventProcessing();
	}

	public static void shutdownPlatform() {
		if (PlatformContext.isInitialized()) {
			try {
				// Shutdown registry and let all services stop.
				((IHiveMindPlatform) PlatformContext.getPlatform()).getRegistry().shutdown();
			} catch (Exception e) {
				if (log.isDebugEnabled())
					log.debug("Unable to shutdown registry: " + e.getLocalizedMessage(), e);
			}
		}
	}

	protected void stop() {
	}
}
