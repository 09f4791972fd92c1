// Stand-in for the host platform: the shutdown service. It listens on host:port for its command
// (one line of text); the command, or a call of shutdown(status), runs the registered hooks and ends
// waitForShutdown() with the status.
package com.cydevia.platform.spi.shutdown;

import com.cydevia.core.boot.StatusFile;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.internal.StartupException;
import com.cydevia.platform.shutdown.IShutdownService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractShutdownService implements IShutdownService, AutoCloseable {
    private static final Logger log = Logger.getLogger(AbstractShutdownService.class);
    private static final Object lock = new Object();
    @Nullable
    private static String shutdownStatus;

    private final List<Runnable> hooks = new CopyOnWriteArrayList<Runnable>();
    @NotNull
    private final String command;
    @Nullable
    private ServerSocket serverSocket;

    /** With listen, binds host:port (fails with a StartupException) and serves the command on a daemon thread. */
    protected AbstractShutdownService(boolean listen, int port, @Nullable String host, @NotNull String command,
            @NotNull List<? extends Runnable> shutdownHooks) {
        this.command = command;
        hooks.addAll(shutdownHooks);
        if (!listen) {
            return;
        }
        try {
            ServerSocket socket = new ServerSocket();
            socket.bind(new InetSocketAddress(host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host), port));
            serverSocket = socket;
        } catch (IOException e) {
            throw new StartupException("Shutdown service cannot listen on " + host + ":" + port + ": " + e.getMessage());
        }
        Thread listener = new Thread(this::listen, "ShutdownService");
        listener.setDaemon(true);
        listener.start();
        log.info("Shutdown service listening on " + host + ":" + serverSocket.getLocalPort());
    }

    private void listen() {
        ServerSocket socket = serverSocket;
        while (socket != null && !socket.isClosed()) {
            try (Socket client = socket.accept()) {
                String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
                if (line != null && command.equals(line.trim())) {
                    out.write("Shutting down\n");
                    out.flush();
                    shutdown("Shut down by the command from " + client.getInetAddress().getHostAddress());
                } else {
                    out.write("Unknown command\n");
                    out.flush();
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    log.warn("Shutdown service: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void shutdown(String status) {
        log.info("Shutdown requested: " + status);
        for (Runnable hook : hooks) {
            try {
                hook.run();
            } catch (RuntimeException e) {
                log.error("Shutdown hook failed", e);
            }
        }
        StatusFile.getInstance().setStatus(status);
        release(status);
    }

    public void registerShutdownHook(@NotNull Runnable hook) {
        hooks.add(hook);
    }

    private static void release(String status) {
        synchronized (lock) {
            if (shutdownStatus == null) {
                shutdownStatus = status;
                lock.notifyAll();
            }
        }
    }

    /** Blocks until a shutdown is asked for and returns its status. */
    @NotNull
    public static String waitForShutdown() {
        synchronized (lock) {
            while (shutdownStatus == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new ProgressMonitorContext.OperationCanceled("Waiting for shutdown was interrupted");
                }
            }
            return shutdownStatus;
        }
    }

    /**
     * Adds a JVM shutdown hook that runs early; when no shutdown was asked for (Ctrl-C, kill), it then
     * ends waitForShutdown and runs late.
     */
    public static void registerEarlyAndLateShutdownHooks(@NotNull final Runnable early, @NotNull final Runnable late) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            early.run();
            synchronized (lock) {
                if (shutdownStatus != null) {
                    return;
                }
            }
            log.info("JVM is stopping without a shutdown request");
            release("Shut down by the JVM");
            late.run();
        }, "EarlyAndLateShutdownHooks"));
    }

    /** Stops listening. */
    @Override
    public void close() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }
}
