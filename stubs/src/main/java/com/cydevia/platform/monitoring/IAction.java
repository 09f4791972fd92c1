// Stand-in for the host platform: a system audit check run at a startup stage.
package com.cydevia.platform.monitoring;

import java.util.Set;

public interface IAction {
    enum Stage {
        PREBOOT, POSTBOOT
    }

    String getId();

    Set<Stage> getStages();

    Result execute();
}
