// Stand-in for the host platform: the index database, shut down at shutdown.
package com.cydevia.subterra.index;

public interface IDb {
    void shutdown();
}
