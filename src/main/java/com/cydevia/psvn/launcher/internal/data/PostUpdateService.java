/*
 * Runs post-update work once, triggered by a marker file named "update" in the directory given by
 * the workDir system property. start() builds the marker path, returns at once when the marker is
 * absent, and otherwise, as the system user, clears the data caches and then schedules an index
 * refresh background job. The marker is deleted only after both steps return. Both steps log the
 * errors they catch rather than throwing them.
 */
package com.cydevia.psvn.launcher.internal.data;

import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.NodeSelector;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.security.ISecurityService;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

public class PostUpdateService
{
	private static final String WORK_DIR_PROP = "workDir"; //$NON-NLS-1$
	private static final String UPDATE_MARK_FILE_NAME = "update"; //$NON-NLS-1$

	private static final String INDEX_REFRESHER_JOB_NAME = "index.refresher"; //$NON-NLS-1$
	private static final String INDEX_REFRESHER_JOB_LABEL = "Index Refresher"; //$NON-NLS-1$
	private static final String INDEX_REFRESHER_INDEX = "index"; //$NON-NLS-1$

	private Logger log;
	/**
	 * Stays null when workDir is not set, which makes start() return without doing anything.
	 */
	private File updateMarkFile;

	private void init()
	{
		log = Logger.getLogger(this);
		String workDir = System.getProperty(WORK_DIR_PROP);
		if (workDir != null)
			updateMarkFile = new File(workDir, UPDATE_MARK_FILE_NAME);
		else
			log.error("Required system property " + WORK_DIR_PROP + " not set"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void start()
	{
		init();

		// A missing workDir property and a missing marker file both mean there was no update, so
		// nothing runs.
		if (updateMarkFile == null || !updateMarkFile.exists())
			return;

		log.info("Update detected");

		ISecurityService securityService = PlatformContext.getPlatform()
				.lookupService(ISecurityService.class);
		securityService.doAsSystemUser(new PrivilegedAction<Object>()
		{
			@Override
			public Object run()
			{
				// Caches are cleared before the refresh job is scheduled, so the job starts from
				// freshly loaded data.
				clearCaches();
				refreshIndex();
				return null;
			}
		});

		try
		{
			// If deletion fails, only an error is logged; the marker stays and the same work runs
			// again on the next start.
			FileHelper.delete(updateMarkFile);
		}
		catch (IOException e)
		{
			log.error("Failed to delete update mark file: " + updateMarkFile.getAbsolutePath());
		}
	}

	private void clearCaches()
	{
		try
		{
			IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
			dataService.clearCaches();
			log.info("  - caches cleared");
		}
		catch (Exception e)
		{
			log.error("  - failed to clear caches", e);
		}
	}

	private void refreshIndex()
	{
		try
		{
			ClusterService clusterService = PlatformContext.getPlatform()
					.lookupService(ClusterService.class);
			IJobSchedulerService scheduler = PlatformContext.getPlatform()
					.lookupService(IJobSchedulerService.class);
			Map<String, Object> params = new HashMap<String, Object>();
			// One comma-separated parameter names the four prototypes whose index entries are
			// refreshed.
			params.put(INDEX_REFRESHER_INDEX, "Module,WorkItem,Project,ProjectGroup"); //$NON-NLS-1$
			NodeSelector nodeSelector = NodeSelector.ANY_NODE;
			// In a cluster the job is pinned to this node; otherwise any node may run it.
			if (clusterService.isCluster())
				nodeSelector = NodeSelector.forNode(clusterService.info().getThisNode().getNodeId());
			scheduler.scheduleImmediately(
					new JobExecutionRequest(INDEX_REFRESHER_JOB_NAME, INDEX_REFRESHER_JOB_LABEL, params, nodeSelector));
			log.info("  - index refresh background job started");
		}
		catch (GenericJobException e)
		{
			log.error("  - failed to start index refresh background job", e);
		}
	}
}
