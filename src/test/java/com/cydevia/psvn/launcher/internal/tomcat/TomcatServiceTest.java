/*
 * Each test gets a fresh home folder whose install/portal-data.zip holds a single entry,
 * portal-data/conf/portal.properties. portalData points at data/portal-data, which does not exist
 * yet. Starting the server must unpack the zip into portalData only when that folder is missing,
 * and must listen on the given HTTP port until it is stopped. tearDown stops the server after
 * every test.
 */
package com.cydevia.psvn.launcher.internal.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TomcatServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;
    private File portalData;

    @Before
    public void setUp() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File home = tmp.newFolder("home");
        new File(home, "install").mkdir();
        // The entry's leading folder portal-data maps onto portalData itself, so the file is
        // expected at portalData/conf/portal.properties.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(home, "install/portal-data.zip").toPath()))) {
            zip.putNextEntry(new ZipEntry("portal-data/conf/portal.properties"));
            zip.write("a=1\n".getBytes(StandardCharsets.UTF_8));
        }
        // Neither data nor portal-data is created here, so start has to create them when it
        // unpacks.
        portalData = new File(tmp.getRoot(), "data/portal-data");
        System.setProperty("com.cydevia.home", home.getPath());
        System.setProperty("portalData", portalData.getPath());
        System.setProperty("workDir", tmp.newFolder("work").getPath());
        System.setProperty("TomcatService.http-port", String.valueOf(port));
    }

    @After
    public void tearDown() {
        new TomcatService().stop();
    }

    @Test
    public void startUnpacksPortalDataAndListensOnHttpPortUntilStopped() throws Exception {
        TomcatService service = new TomcatService();
        service.configure();
        service.start();

        assertEquals("a=1\n", Files.readString(new File(portalData, "conf/portal.properties").toPath()));
        // A 404 shows that the server answers on the port even though no app serves that path.
        assertEquals(404, status("/nothing"));

        service.stop();
        // After stop, nothing listens on the port, so the connection attempt throws
        // ConnectException.
        try {
            status("/nothing");
            fail("Tomcat still answers");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void existingPortalDataIsKept() throws Exception {
        // An empty existing folder is enough to skip unpacking, so no conf folder appears.
        portalData.mkdirs();
        TomcatService service = new TomcatService();
        service.configure();
        service.start();

        assertFalse(new File(portalData, "conf").exists());
        assertEquals(404, status("/nothing"));
    }

    /**
     * Opens a new connection for each call and returns only the status code.
     */
    private int status(String path) throws IOException {
        return ((HttpURLConnection) new URL("http://localhost:" + port + path).openConnection()).getResponseCode();
    }
}
