// Stand-in for the host platform: the service registry. Every resource platform-services.properties
// on the class path lists "<interface FQN>=<implementation FQN>"; one instance per implementation
// class (public no-arg constructor), shared by all interfaces that name it.
package com.cydevia.platform.hivemind;

import com.cydevia.platform.internal.StartupException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EclipseHiveMindPlatform implements IHiveMindPlatform, IHiveMindPlatform.Registry {
    public static final String SERVICES_RESOURCE = "platform-services.properties";
    private static final Logger log = Logger.getLogger(EclipseHiveMindPlatform.class);

    private final Map<String, String> services = new LinkedHashMap<String, String>();
    private final Map<String, Object> instances = new HashMap<String, Object>();
    private final List<Object> created = new ArrayList<Object>();

    /** Reads the service lines; fails with a StartupException when workDir is unset or not a writable folder. */
    public EclipseHiveMindPlatform() {
        String workDir = System.getProperty("workDir");
        if (workDir == null) {
            throw new StartupException("System property workDir is not set");
        }
        File dir = new File(workDir);
        if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
            throw new StartupException("Work directory " + dir.getAbsolutePath() + " is not a writable folder");
        }
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources(SERVICES_RESOURCE))) {
                Properties props = new Properties();
                try (InputStream in = url.openStream()) {
                    props.load(in);
                }
                for (String key : new TreeSet<String>(props.stringPropertyNames())) {
                    services.put(key.trim(), props.getProperty(key).trim());
                }
            }
        } catch (IOException e) {
            throw new StartupException("Cannot read " + SERVICES_RESOURCE + ": " + e.getMessage());
        }
    }

    /** The interfaces that have an implementation. */
    @NotNull
    public List<String> getServiceInterfaces() {
        return new ArrayList<String>(services.keySet());
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized <T> T lookupService(Class<T> serviceInterface) {
        String implementation = services.get(serviceInterface.getName());
        if (implementation == null) {
            return null;
        }
        Object instance = instances.get(implementation);
        if (instance == null) {
            try {
                instance = Class.forName(implementation).getConstructor().newInstance();
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalStateException("Cannot create " + implementation, e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + implementation, e);
            }
            instances.put(implementation, instance);
            created.add(instance);
        }
        return (T) instance;
    }

    @Override
    public Registry getRegistry() {
        return this;
    }

    @Override
    public synchronized void shutdown() {
        for (int i = created.size() - 1; i >= 0; i--) {
            Object service = created.get(i);
            if (service instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) service).close();
                } catch (Exception e) {
                    log.error("Cannot stop " + service.getClass().getName(), e);
                }
            }
        }
        log.info("Platform services stopped: " + created.size());
        created.clear();
        instances.clear();
    }
}
