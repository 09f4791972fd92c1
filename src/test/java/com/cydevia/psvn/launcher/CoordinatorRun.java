/*
 * Runs CoordinatorApplication on its own thread for one test and gives the test ways to watch it
 * and talk to it. The constructor creates the instance folders, points the coordinator's system
 * properties at the temporary folder and at three free ports, and adds a root-logger appender that
 * copies every rendered message into log. start launches the run; awaitLog and logged read log;
 * send and ajpGet reach the control port and Tomcat's AJP connector. Any further properties must
 * be set before start.
 */
package com.cydevia.psvn.launcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import static org.junit.Assert.assertTrue;

/** Runs the coordinator in this JVM for a test: free ports, its folders, local instances, the captured log. */
class CoordinatorRun {
    final File dir;
    final int zkPort = freePort();
    final int controlPort = freePort();
    final int ajpPort = freePort();
    /**
     * Written by whichever thread logs and read only under the list's own lock in logged.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private FutureTask<Integer> run;

    /** The install folder is dir (the parent of com.cydevia.home); each instance is a folder in dir/instances. */
    CoordinatorRun(File dir, String... instances) {
        this.dir = dir;
        // Each name becomes a folder, so "a" and "b" give dir/instances/a and dir/instances/b.
        for (String instance : instances) {
            new File(dir, "instances/" + instance).mkdirs();
        }
        System.setProperty("workDir", new File(dir, "work").getPath());
        System.setProperty("com.cydevia.home", new File(dir, "home").getPath());
        System.setProperty("controlHostname", "localhost");
        System.setProperty("controlPort", String.valueOf(controlPort));
        System.setProperty("com.cydevia.zookeeper.port", String.valueOf(zkPort));
        System.setProperty("TomcatService.ajp13-port", String.valueOf(ajpPort));
        // The appender needs no layout; it stores only the rendered message, and logged skips null
        // entries.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                log.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
    }

    void start() {
        // The run's exit code becomes the task's result; an exception thrown by run reaches the
        // test from awaitExit as an ExecutionException.
        run = new FutureTask<>(() -> new CoordinatorApplication().run(new String[] {"coordinator"}));
        new Thread(run, "coordinator").start();
    }

    int awaitExit() throws Exception {
        // Waits at most 60 s, then throws TimeoutException.
        return run.get(60, TimeUnit.SECONDS);
    }

    boolean logged(String text) {
        // Streaming a synchronized list needs its lock held; otherwise an add from the logging
        // thread can break the iteration.
        synchronized (log) {
            return log.stream().anyMatch(line -> line != null && line.contains(text));
        }
    }

    void awaitLog(String text) throws InterruptedException {
        // Polls every 100 ms up to 600 times, about 60 s, then fails the assertion if the text
        // never came.
        for (int i = 0; i < 600 && !logged(text); i++) {
            Thread.sleep(100);
        }
        assertTrue("log has: " + text, logged(text));
    }

    /** Sends one line to the port, returns all that comes back. */
    static String send(int port, String line) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(line + "\n");
            out.flush();
            StringBuilder reply = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Reads until the server closes the connection, so this returns only when the other
            // side hangs up; each line keeps a trailing newline.
            for (String l = in.readLine(); l != null; l = in.readLine()) {
                reply.append(l).append('\n');
            }
            return reply.toString();
        }
    }

    /** A GET through the AJP 1.3 protocol: "status\nbody". */
    static String ajpGet(int port, String uri) throws IOException {
        // Builds the AJP13 forward-request payload: type 2, method 2 for GET, then protocol, URI,
        // remote address, remote host and server name, each written as a two-byte length, the
        // bytes and a terminating zero.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(packet);
        p.writeByte(2); // forward request
        p.writeByte(2); // GET
        for (String s : new String[] {"HTTP/1.1", uri, "127.0.0.1", "localhost", "localhost"}) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            p.writeShort(b.length);
            p.write(b);
            p.writeByte(0);
        }
        // Server port 80, not SSL, no headers, and 0xFF to end the empty attribute list.
        p.writeShort(80);
        p.writeBoolean(false);
        p.writeShort(0); // headers
        p.writeByte(0xFF); // no attributes
        try (Socket socket = new Socket("localhost", port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // A packet to the server starts with the magic 0x1234 and the payload length.
            out.writeShort(0x1234);
            out.writeShort(packet.size());
            out.write(packet.toByteArray());
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int status = 0;
            while (true) {
                // Each reply packet starts with the two bytes "AB" and a two-byte length; the
                // first payload byte is its type.
                in.readShort(); // "AB"
                byte[] r = new byte[in.readUnsignedShort()];
                in.readFully(r);
                // Bytes 1 and 2 read as an unsigned big-endian number: 0x00 0xC8 gives 200. For
                // headers this is the status and for a body chunk the chunk length; a payload
                // shorter than three bytes gives 0.
                int value = r.length < 3 ? 0 : ((r[1] & 0xFF) << 8) | (r[2] & 0xFF);
                if (r[0] == 4) { // headers
                    status = value;
                } else if (r[0] == 3) { // body chunk
                    // Chunk data starts at offset 3, after the type and length bytes.
                    body.write(r, 3, value);
                } else if (r[0] == 5) { // end
                    // On the end packet the result is returned; packets of other types are read
                    // and skipped.
                    return status + "\n" + body.toString(StandardCharsets.UTF_8);
                }
            }
        }
    }

    /**
     * Binding port 0 lets the system pick a free port, whose number is returned after the socket
     * closes. The IOException is wrapped because this runs in field initializers, and the
     * constructor declares no checked exceptions.
     */
    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
