// Stand-in for the host platform: a request to run a job.
package com.cydevia.platform.jobs.scheduler;

import java.util.Map;
import java.util.TreeMap;

public final class JobExecutionRequest {
    private final String jobName;
    private final String label;
    private final Map<String, Object> parameters;
    private final NodeSelector nodeSelector;

    public JobExecutionRequest(String jobName, String label, Map<String, Object> parameters, NodeSelector nodeSelector) {
        this.jobName = jobName;
        this.label = label;
        this.parameters = new TreeMap<String, Object>(parameters);
        this.nodeSelector = nodeSelector;
    }

    public String getJobName() {
        return jobName;
    }

    @Override
    public String toString() {
        return jobName + " (" + label + ") parameters=" + parameters + " on " + nodeSelector;
    }
}
