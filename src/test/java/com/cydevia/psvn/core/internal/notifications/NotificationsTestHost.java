/*
 * Starts one platform per JVM for the notification tests; start returns early once ds is set. It
 * points system properties at a temporary repository and a local SMTP server before creating the
 * platform. It then registers users and project P and clears the inbox. The SMTP server runs on a
 * daemon thread and appends each received mail to a shared list, which mails() and sent() drain
 * under the same class lock.
 */
package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.hivemind.EclipseHiveMindPlatform;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.InMemoryDataService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.internal.SecurityService;
import com.cydevia.psvn.launcher.internal.platform.PlatformService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Plays the host for notification tests: one platform per JVM with a repository folder, the registered
 * notifications, a local SMTP server that records the mails, and users alice, bob, carol, dave (notifications
 * disabled) and lead, members of project P led by lead.
 */
public final class NotificationsTestHost {
    public static InMemoryDataService ds;
    public static SecurityService security;
    public static File repository;
    private static final List<Mail> mails = new ArrayList<Mail>();

    /** A received mail: its recipients (sorted), subject and body. */
    public record Mail(String to, String subject, String body) {
    }

    private NotificationsTestHost() {
    }

    /**
     * Synchronized and guarded by ds, so each test class can call it and only the first call
     * builds anything.
     */
    public static synchronized void start() throws Exception {
        if (ds != null) {
            return;
        }
        File dir = Files.createTempDirectory("notifications").toFile();
        repository = new File(dir, "repo");
        repository.mkdirs();
        // Port 0 lets the OS choose a free port; this socket stays open for the life of the JVM.
        ServerSocket smtp = new ServerSocket(0);
        Thread t = new Thread(() -> serve(smtp), "smtp");
        t.setDaemon(true);
        t.start();
        // Opened only to get a free port number for the platform's control port, then closed so
        // the platform can bind it.
        ServerSocket control = new ServerSocket(0);
        System.setProperty("controlPort", String.valueOf(control.getLocalPort()));
        control.close();
        System.setProperty("workDir", new File(dir, "work").getPath());
        System.setProperty("com.cydevia.repository", repository.getPath());
        // Routes the announcer's mail to the local fake server started above.
        System.setProperty("announcer.smtp.host", "localhost");
        System.setProperty("announcer.smtp.port", String.valueOf(smtp.getLocalPort()));
        // Order matters: the HiveMind platform first, then Guice (whose module looks up services
        // through PlatformContext), then event processing; the service lookups come last.
        PlatformContext.initPlatform(new EclipseHiveMindPlatform());
        new GuicePlatform();
        PlatformService.startEventProcessing();
        ds = (InMemoryDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        security = (SecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
        // An empty <notifications> targets file, so no event mails anyone until a test writes its
        // own targets.
        targets("");
        for (String u : new String[] {"alice", "bob", "carol", "dave", "lead"}) {
            // Stores the upper-cased id as the name (the ALICE, BOB and CAROL in subject tests)
            // and id@localhost as the address; only dave has notifications disabled.
            ds.create("admin", "User", null, u, "name", u.toUpperCase(), "email", u + "@localhost", "disabledNotifications", u.equals("dave"));
            security.setRoles(u, "P", "project_user");
        }
        // Every user, including lead, was given project_user in P above, which is why
        // project-members yields all five before filtering.
        ds.create("admin", "Project", "P", "P", "name", "Project P", "lead", user("lead"));
        // Drains any mails produced while creating the users and project.
        mails();
    }

    public static IUser user(String id) {
        // get(0) assumes the user exists; an unknown id fails here rather than returning null.
        return (IUser) ds.searchInstances("User", "id:" + id, null).get(0);
    }

    /** Writes .cydevia/notifications/<file> of the project (null: the repository root). */
    public static void config(String project, String file, String xml) throws Exception {
        // A null project writes under the repository root, e.g. config(null, "settings.xml", ...)
        // writes repo/.cydevia/notifications/settings.xml.
        File f = new File(repository, (project == null ? "" : project + "/") + ".cydevia/notifications/" + file);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), xml);
    }

    /** The targets file of the repository root: <notifications> around the elements. */
    public static void targets(String elements) throws Exception {
        config(null, "targets.xml", "<notifications>" + elements + "</notifications>");
    }

    /** The mails received since the last call. */
    public static synchronized List<Mail> mails() {
        // Copies and then clears under the class lock, the same lock that serve takes when it adds
        // a mail.
        List<Mail> result = new ArrayList<Mail>(mails);
        mails.clear();
        return result;
    }

    /** "subject -> to" of the mails received since the last call, sorted. */
    public static List<String> sent() {
        List<String> result = new ArrayList<String>();
        for (Mail m : mails()) {
            result.add(m.subject() + " -> " + m.to());
        }
        result.sort(null);
        return result;
    }

    /**
     * A minimal SMTP server that handles one connection at a time. It answers 250 to every line
     * except DATA, collects the recipients of each message, and records the subject and body when
     * the message ends. Failures of a single connection are swallowed, and the loop ends only once
     * the server socket is closed.
     */
    private static void serve(ServerSocket server) {
        while (true) {
            try (Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                out.print("220 test\r\n");
                out.flush();
                TreeSet<String> to = new TreeSet<String>();
                String line;
                while ((line = in.readLine()) != null && !line.startsWith("QUIT")) {
                    if (line.startsWith("RCPT TO:")) {
                        // "RCPT TO:" is eight characters; for "RCPT TO:<bob@localhost>" this
                        // leaves bob@localhost. The TreeSet keeps recipients sorted and free of
                        // duplicates.
                        to.add(line.substring(8).replaceAll("[<>]", "").trim());
                    } else if (line.startsWith("DATA")) {
                        out.print("354 go\r\n");
                        out.flush();
                        StringBuilder data = new StringBuilder();
                        // Reads the message up to the lone "." line that SMTP uses to end the
                        // data.
                        while (!(line = in.readLine()).equals(".")) {
                            data.append(line).append('\n');
                        }
                        String text = data.toString();
                        int subject = text.indexOf("Subject: ");
                        synchronized (NotificationsTestHost.class) {
                            // Nine is the length of "Subject: "; the subject runs to the end of
                            // that header line, and the body starts after the first blank line.
                            mails.add(new Mail(String.join(",", to), text.substring(subject + 9, text.indexOf('\n', subject)),
                                    text.substring(text.indexOf("\n\n") + 2)));
                        }
                        // Cleared so a second message on the same connection does not inherit
                        // these recipients.
                        to.clear();
                    }
                    // After DATA this reply acknowledges the whole message, since the terminating
                    // "." was consumed above.
                    out.print("250 ok\r\n");
                    out.flush();
                }
                out.print("221 bye\r\n");
            } catch (Exception e) {
                // Leaves the thread only when the server socket is closed; any other error drops
                // the current connection and waits for the next one.
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }
}
