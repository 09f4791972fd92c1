// Stand-in for the host platform: runs the system audit checks of a stage.
package com.cydevia.platform.monitoring;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface IMonitoringService {
    /** Runs the checks of the stage (only those whose id is in actionIds, unless it is null). */
    List<Result> executeStage(IAction.Stage stage, @Nullable Set<String> actionIds);
}
