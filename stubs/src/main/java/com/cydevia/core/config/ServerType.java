// Stand-in for the host platform: the kind of process that runs.
package com.cydevia.core.config;

public enum ServerType {
    SERVER, CLUSTER_NODE, COORDINATOR
}
