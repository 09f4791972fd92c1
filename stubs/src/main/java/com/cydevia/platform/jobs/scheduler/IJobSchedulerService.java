// Stand-in for the host platform: the job scheduler.
package com.cydevia.platform.jobs.scheduler;

import com.cydevia.platform.jobs.GenericJobException;

public interface IJobSchedulerService {
    /** Starts the scheduler when it is not running yet; true while it runs. */
    boolean isSchedulerRunning();

    void scheduleImmediately(JobExecutionRequest request) throws GenericJobException;
}
