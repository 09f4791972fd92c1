// Stand-in for the host platform: the job scheduler. Runs each job on its own thread; the stand-in
// has no job implementations, so running a job logs the job with its parameters and node selector.
package com.cydevia.platform.jobs.internal;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class JobSchedulerService implements IJobSchedulerService, AutoCloseable {
    private static final Logger log = Logger.getLogger(JobSchedulerService.class);
    private ExecutorService executor;

    @Override
    public synchronized boolean isSchedulerRunning() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "JobScheduler");
                t.setDaemon(true);
                return t;
            });
            log.info("Job scheduler started");
        }
        return !executor.isShutdown();
    }

    @Override
    public synchronized void scheduleImmediately(JobExecutionRequest request) throws GenericJobException {
        if (executor == null || executor.isShutdown()) {
            throw new GenericJobException("Job scheduler is not running, cannot schedule " + request.getJobName());
        }
        log.info("Job scheduled: " + request);
        executor.execute(() -> log.info("Job run: " + request));
    }

    @Override
    public synchronized void close() {
        if (executor != null) {
            executor.shutdown();
        }
    }
}
