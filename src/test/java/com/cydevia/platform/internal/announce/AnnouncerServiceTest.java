package com.cydevia.platform.internal.announce;

import com.cydevia.platform.announce.Announcement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AnnouncerServiceTest {
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;

    /** A tiny SMTP server: records every line that a client sends. */
    @Before
    public void startSmtpServer() throws Exception {
        server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                    out.write("220 localhost\r\n");
                    out.flush();
                    boolean data = false;
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        received.add(line);
                        String reply = data ? (line.equals(".") ? "250 queued" : null)
                                : line.startsWith("EHLO") ? "250-localhost\r\n250 AUTH PLAIN"
                                : line.startsWith("AUTH") ? "235 ok"
                                : line.equals("DATA") ? "354 go on" : line.equals("QUIT") ? "221 bye" : "250 ok";
                        data = data ? !line.equals(".") : line.equals("DATA");
                        if (reply != null) {
                            out.write(reply + "\r\n");
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stopSmtpServer() throws Exception {
        server.close();
        for (String p : new String[] {"host", "port", "auth", "user", "password"}) {
            System.clearProperty("announcer.smtp." + p);
        }
    }

    /** The announcement's own mail.smtp.host overrides announcer.smtp.host; sender, receivers, subject and body arrive. */
    @Test
    public void deliversByJavaMailWithTheAnnouncementsPropertiesFirst() {
        System.setProperty("announcer.smtp.host", "nohost.invalid");
        System.setProperty("announcer.smtp.port", String.valueOf(server.getLocalPort()));
        Announcement a = announcement();
        a.getProperties().setProperty("mail.smtp.host", "localhost");
        new AnnouncerService().announce(a);
        assertTrue(received.toString(), received.contains("MAIL FROM:<alm@example.com>"));
        assertTrue(received.contains("RCPT TO:<ann@example.com>") && received.contains("RCPT TO:<bob@example.com>"));
        assertTrue(received.contains("Subject: =?UTF-8?Q?Work_item_=E2=80=9CWI-1=E2=80=9D_created?="));
        assertTrue(received.contains("Event id: workitem-created"));
        assertTrue(received.contains("QUIT"));
    }

    /** With announcer.smtp.auth the user and password of the contribution log in. */
    @Test
    public void logsInWithUserAndPassword() {
        System.setProperty("announcer.smtp.host", "localhost");
        System.setProperty("announcer.smtp.port", String.valueOf(server.getLocalPort()));
        System.setProperty("announcer.smtp.auth", "true");
        System.setProperty("announcer.smtp.user", "user");
        System.setProperty("announcer.smtp.password", "secret");
        new AnnouncerService().announce(announcement());
        String login = Base64.getEncoder().encodeToString("user\0user\0secret".getBytes(StandardCharsets.UTF_8));
        assertTrue(received.toString(), received.contains("AUTH PLAIN " + login));
        assertTrue(received.contains("Event id: workitem-created"));
    }

    private static Announcement announcement() {
        Announcement a = new Announcement();
        a.setSender("alm@example.com");
        a.setReceivers(new String[] {"ann@example.com", "bob@example.com"});
        a.setSubject("Work item \u201cWI-1\u201d created");
        a.setContentType("text/plain");
        a.setContent("Event id: workitem-created\nAuthor: ann");
        return a;
    }
}
