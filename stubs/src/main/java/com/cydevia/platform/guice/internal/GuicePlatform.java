// Stand-in for the host platform: the global Guice injector. It binds every registry service to its
// one instance and installs every com.google.inject.Module that ServiceLoader finds.
package com.cydevia.platform.guice.internal;

import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.hivemind.EclipseHiveMindPlatform;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

public class GuicePlatform {
    private static volatile Injector globalInjector;

    public GuicePlatform() {
        // Created here, outside Guice, so that a service failing to start throws its own exception.
        IPlatform platform = PlatformContext.getPlatform();
        final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
        for (String name : ((EclipseHiveMindPlatform) platform).getServiceInterfaces()) {
            try {
                Class<?> type = Class.forName(name);
                services.put(type, platform.lookupService(type));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Service interface not found: " + name, e);
            }
        }
        List<Module> modules = new ArrayList<Module>();
        modules.add(new AbstractModule() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            protected void configure() {
                for (Map.Entry<Class<?>, Object> service : services.entrySet()) {
                    bind((Class) service.getKey()).toInstance(service.getValue());
                }
            }
        });
        for (Module module : ServiceLoader.load(Module.class)) {
            modules.add(module);
        }
        globalInjector = Guice.createInjector(modules);
    }

    @NotNull
    public static Injector getGlobalInjector() {
        Injector injector = globalInjector;
        if (injector == null) {
            throw new IllegalStateException("Guice platform is not started");
        }
        return injector;
    }
}
