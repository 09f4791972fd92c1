// Stand-in for the host platform: the system audit. One check, run at PREBOOT and POSTBOOT: the free
// disk space of workDir against com.cydevia.monitoring.minFreeDiskSpaceMB (default 100); below it
// the result is FATAL_FAILURE. Results go to the log category "monitoring".
package com.cydevia.platform.monitoring.internal;

import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IMonitoringService;
import com.cydevia.platform.monitoring.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class MonitoringService implements IMonitoringService {
    public static final String PROP_MIN_FREE_SPACE = "com.cydevia.monitoring.minFreeDiskSpaceMB";
    private static final Logger log = Logger.getLogger("monitoring");

    private final List<IAction> actions = Arrays.<IAction>asList(new FreeDiskSpaceAction());

    @Override
    public List<Result> executeStage(IAction.Stage stage, @Nullable Set<String> actionIds) {
        List<Result> results = new ArrayList<Result>();
        for (IAction action : actions) {
            if (action.getStages().contains(stage) && (actionIds == null || actionIds.contains(action.getId()))) {
                Result result = action.execute();
                log.log(result.getStatus() == Result.Status.OK ? Level.INFO : Level.ERROR, stage + " " + result);
                results.add(result);
            }
        }
        return results;
    }

    static final class FreeDiskSpaceAction implements IAction {
        @Override
        public String getId() {
            return "freeDiskSpace";
        }

        @Override
        public Set<Stage> getStages() {
            return EnumSet.of(Stage.PREBOOT, Stage.POSTBOOT);
        }

        @Override
        public Result execute() {
            File workDir = new File(System.getProperty("workDir", "."));
            long freeMB = workDir.getUsableSpace() / (1024 * 1024);
            long minMB = Long.getLong(PROP_MIN_FREE_SPACE, 100);
            if (freeMB < minMB) {
                return new Result(getId(), Result.Status.FATAL_FAILURE,
                        "only " + freeMB + " MB free in " + workDir.getAbsolutePath() + ", at least " + minMB + " MB needed");
            }
            return new Result(getId(), Result.Status.OK, freeMB + " MB free in " + workDir.getAbsolutePath());
        }
    }
}
