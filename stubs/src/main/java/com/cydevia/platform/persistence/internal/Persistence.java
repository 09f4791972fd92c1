// Stand-in for the host platform: the persistence start and stop. boot() needs the repository folder
// (com.cydevia.repository) and records the indexed revision in <workDir>/repos.properties (the
// server's data); without them persistence does not start. The data itself lives in the in-memory
// data service.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.startup.StartupConfig;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.startup.StartupMonitor;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Persistence implements ILowLevelPersistence, IPersistenceEngine, IDb, ICalculatedFieldsService {
    private static final Logger log = Logger.getLogger(Persistence.class);
    private volatile boolean running;

    @Override
    public void boot() {
        String repository = System.getProperty("com.cydevia.repository");
        if (repository == null || !new File(repository).isDirectory()) {
            throw new IllegalStateException("Repository folder (com.cydevia.repository) is not a folder: " + repository);
        }
        IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        String revision = repositoryService.getReadOnlyConnection("default").getCurrentRepositoryState();
        Properties index = new Properties();
        index.setProperty("default", revision);
        File reposFile = new File(System.getProperty("workDir"), "repos.properties");
        try (OutputStream out = new FileOutputStream(reposFile)) {
            index.store(out, "Last revision in index");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + reposFile.getAbsolutePath() + ": " + e.getMessage(), e);
        }
        running = true;
        StartupMonitor.persistenceStartedOK = true;
        log.info("Persistence started " + (StartupConfig.isReindex() ? "with reindex" : "on existing data") + " at revision " + revision);
    }

    @Override
    public void startup() {
        log.info("Calculated fields: the stand-in data has none to recalculate");
    }

    @Override
    public void dispose() {
        log.info("Persistence engine disposed" + (running ? "" : " (was not running)"));
        running = false;
    }

    @Override
    public void shutdown() {
        log.info("Index database shut down");
    }
}
