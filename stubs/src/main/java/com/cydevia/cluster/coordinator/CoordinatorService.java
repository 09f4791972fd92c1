// Stand-in for the host platform: the coordinator's view of all clusters.
package com.cydevia.cluster.coordinator;

import com.cydevia.cluster.info.ClustersInfo;

import org.jetbrains.annotations.NotNull;

public interface CoordinatorService {

    @NotNull ClustersInfo info();
}
