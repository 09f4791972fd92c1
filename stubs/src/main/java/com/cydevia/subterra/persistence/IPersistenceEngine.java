// Stand-in for the host platform: the persistence engine, disposed at shutdown.
package com.cydevia.subterra.persistence;

public interface IPersistenceEngine {
    void dispose();
}
