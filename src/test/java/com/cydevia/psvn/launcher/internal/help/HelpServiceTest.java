/*
 * Starts Tomcat on a free port with workDir in this test's temporary folder, then starts
 * HelpService. It expects the help web app to answer HTTP 200 at /cydevia/help/. The server is
 * stopped after each test.
 */
package com.cydevia.psvn.launcher.internal.help;

import static org.junit.Assert.assertEquals;

import com.cydevia.psvn.launcher.internal.tomcat.TomcatService;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelpServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        new TomcatService().stop();
    }

    @Test
    public void helpWebAppAnswersAfterTomcatStarted() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("workDir", tmp.getRoot().getPath());
        System.setProperty("TomcatService.http-port", String.valueOf(port));
        TomcatService tomcatService = new TomcatService();
        tomcatService.configure();
        tomcatService.start();

        // HelpService is started only after Tomcat has started, and the help app is then expected
        // to be reachable.
        new HelpService().start();

        URL help = new URL("http://localhost:" + port + "/cydevia/help/");
        assertEquals(200, ((HttpURLConnection) help.openConnection()).getResponseCode());
    }
}
