/*
 * Drives the RemoteControlTool Groovy script in two ways: runRemoteControlTool runs it as a script
 * with a command-line style args array for one instance, and InvokeOnAllSlaves compiles it as a
 * class and calls a named method with the install directory. Both add the script directory to one
 * shared GroovyClassLoader on every call, and failures are logged, never thrown.
 */
package com.cydevia.psvn.launcher;

import com.cydevia.core.util.eclipse.BundleHelper;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilationFailedException;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the install bundle's RemoteControlTool Groovy script to control local instances.
 */
public class EmbeddedGroovy {
    /**
     * Both paths come from the com.cydevia.alm.install bundle, and location is the directory
     * holding the script.
     */
    private @NotNull String location = BundleHelper.getPath("com.cydevia.alm.install", "src");
    private @NotNull String script = BundleHelper.getPath("com.cydevia.alm.install", "src/RemoteControlTool.groovy");
    /**
     * Parented on this class's loader and shared by every call on the instance.
     */
    private @NotNull GroovyClassLoader loader = new GroovyClassLoader(getClass().getClassLoader());

    public EmbeddedGroovy() {
    }

    public void runRemoteControlTool(@NotNull String cmd, @NotNull String slaveId) {
        String[] roots = {location};

        try {
            loader.addClasspath(location);
            // A new engine is built on each call, rooted at the script's directory.
            GroovyScriptEngine gse = new GroovyScriptEngine(roots, loader);
            Binding binding = new Binding();
            // The install directory is the parent of com.cydevia.home, which must be set. cmd
            // "start" and slaveId "slave_1" end the array with "-args", "start", "slave_1".
            String[] arguments = {
                    "-installDir",
                    new File(System.getProperty("com.cydevia.home")).getParent(),
                    "-cmd",
                    "CydeviaCoordinator",
                    "-args",
                    cmd,
                    slaveId};
            binding.setVariable("args", arguments);
            // The script receives the array as its "args" variable, the same way a command-line
            // run would.
            gse.run(script, binding);
        } catch (IOException e) {
            Logger.getLogger(EmbeddedGroovy.class).error("Unable to execute command " + cmd + " on slave " + slaveId, e);
        } catch (ResourceException e) {
            Logger.getLogger(EmbeddedGroovy.class).error("Unable to execute command " + cmd + " on slave " + slaveId, e);
        } catch (ScriptException e) {
            Logger.getLogger(EmbeddedGroovy.class).error("Unable to execute command " + cmd + " on slave " + slaveId, e);
        }
    }

    public void stopAllSlaves()  {
        InvokeOnAllSlaves("stopAll");
    }

    public void startAllSlaves()  {
        InvokeOnAllSlaves("startAll");
    }

    @SuppressWarnings("unchecked")
    public void InvokeOnAllSlaves(@NotNull String method)  {
        try {
            loader.addClasspath(location);
            // The script is parsed again on each call; the resulting class needs a no-argument
            // constructor for newInstance.
            Class groovyClass = loader.parseClass(new File(script));
            GroovyObject groovyObject = (GroovyObject) groovyClass.newInstance();
            // The install directory, derived from com.cydevia.home as in runRemoteControlTool, is
            // the only argument passed to the named method.
            groovyObject.invokeMethod(
                    method,
                    new Object[]{new File(System.getProperty("com.cydevia.home")).getParent()});

        } catch (CompilationFailedException e)  {
            Logger.getLogger(EmbeddedGroovy.class).error("Unable to stop slaves", e);
        } catch (IOException e)  {
            Logger.getLogger(EmbeddedGroovy.class).error("Unable to stop slaves", e);
        } catch (InstantiationException e)  {
            Logger.getLogger(EmbeddedGroovy.class).error("Unable to stop slaves", e);
        } catch (IllegalAccessException e)  {
            Logger.getLogger(EmbeddedGroovy.class).error("Unable to stop slaves", e);
        }
    }
}
