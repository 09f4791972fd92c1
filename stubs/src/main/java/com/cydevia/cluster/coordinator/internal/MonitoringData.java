// Stand-in for the host platform: a snapshot of all clusters and their nodes for the monitoring page.
package com.cydevia.cluster.coordinator.internal;

import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.cluster.info.ClustersInfo;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MonitoringData {

    private final Date time = new Date();
    private final List<ClusterInfo> clusters;

    public MonitoringData(@NotNull ClustersInfo info) {
        clusters = info.getClusters(false);
    }

    public @NotNull Date getTime() {
        return time;
    }

    /** Every known cluster, active or not. */
    public @NotNull List<ClusterInfo> getClusters() {
        return clusters;
    }

    public int getNodeCount() {
        int count = 0;
        for (ClusterInfo cluster : clusters) {
            count += cluster.getNodes().size();
        }
        return count;
    }
}
