/*
 * Starts one embedded Tomcat on a free port with only the activation web app added, then drives
 * its pages, the trial, online and offline endpoints and the licence generator over
 * HttpURLConnection. The setup writes a licence folder holding one file, KEY-1, and a file named
 * secret one level above it. The generator can then be checked for a known key, an unknown key and
 * a path that leaves the folder. Each refusal goes through assertRefused, which also asserts that
 * the licence manager still reports not activated afterwards.
 */
package com.cydevia.psvn.launcher.internal.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.psvn.launcher.internal.tomcat.TomcatService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The activation web app as the server registers it, driven over HTTP. */
public class ActivationServletsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Ends in a slash, so every page name is simply appended; the empty page "" is the app root.
     */
    private static String base;
    /**
     * Read from the licence store before Tomcat starts; every page must echo this same key.
     */
    private static String hardwareKey;

    @BeforeClass
    public static void startTomcat() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed at once so
        // that Tomcat can bind the port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://localhost:" + port + "/cydevia/activate/";
        File licenses = tmp.newFolder("licenses");
        Files.writeString(new File(licenses, "KEY-1").toPath(), "licence text \"1\"\n");
        // Created in the temporary root, the parent of the licence folder, so the key "../secret"
        // would resolve to it by path.
        Files.writeString(tmp.newFile("secret").toPath(), "not a licence");
        System.setProperty("workDir", tmp.newFolder("work").getPath());
        System.setProperty("TomcatService.http-port", String.valueOf(port));
        System.setProperty("com.cydevia.licenseDir", licenses.getPath());
        // Points the online page at this same server's generator servlet, which the page's fetch
        // call is checked against.
        System.setProperty("com.cydevia.activation.server", base + "generator");
        System.setProperty("com.cydevia.version", "9.8.7");
        hardwareKey = LicenseSecurityManager.getLicenseManager().getLicenseStore().getCurrentHardwareKey();

        TomcatService tomcatService = new TomcatService();
        tomcatService.configure();
        // Only the activation contribution is added, so no other web app answers under this port.
        tomcatService.addContribution(new ActivationApplicationManager().createWebAppContribution());
        tomcatService.start();
    }

    @AfterClass
    public static void stopTomcat() {
        new TomcatService().stop();
    }

    @Test
    public void pagesShowVersionAndHardwareKey() throws Exception {
        // Each of the four pages, including the root, must show both the version set above and the
        // hardware key.
        for (String page : new String[] { "", "entry", "online", "offline" }) {
            String html = request("GET", page, null, null).body;
            assertTrue(page, html.contains("Product version: 9.8.7"));
            assertTrue(page, html.contains("Hardware key: " + hardwareKey));
        }
        assertTrue(request("GET", "entry", null, null).body.contains("A trial is not available for this installation. To get a licence, write to"));
        assertTrue(request("GET", "online", null, null).body.contains("fetch('" + base + "generator'"));
    }

    @Test
    public void trialIsRefusedWithSupportContacts() throws Exception {
        // An empty POST asks for a trial; the refusal message is HTML because it holds a support
        // link.
        assertRefused(request("POST", "entry", null, new byte[0]), true, "Please contact support at <a href=\"https://support.cydevia.com\">");
    }

    @Test
    public void onlineActivationWithLicenseOrErrorCodeIsRefused() throws Exception {
        String type = "application/x-www-form-urlencoded";
        // A form carrying a licence text and one carrying an error code are both refused with the
        // same plain message.
        assertRefused(request("POST", "online", type, "license=licence+text".getBytes()), true, "The product could not be activated.");
        assertRefused(request("POST", "online", type, "message=invalidLicenseKey".getBytes()), true, "The product could not be activated.");
    }

    @Test
    public void offlineUploadIsRefused() throws Exception {
        // A 100-byte file is within the upload limit, so the upload succeeds and only the
        // activation is refused.
        assertRefused(upload(new byte[100]), true, "The product could not be activated.");
    }

    @Test
    public void offlineUploadOverTheLimitOrWithoutFileFails() throws Exception {
        // 100001 bytes is one over the 100000-byte limit named in the message; the answer is plain
        // text, not HTML.
        assertRefused(upload(new byte[100001]), false, "The licence file could not be uploaded: a file may have at most 100000 bytes.");
        // The body holds only the closing boundary, so the multipart request has no file part.
        assertRefused(request("POST", "offline", "multipart/form-data; boundary=b", "--b--\r\n".getBytes()), false,
                        "The licence file could not be uploaded. Choose a licence file and try again.");
        // No content type at all gives the shorter upload failure text.
        assertRefused(request("POST", "offline", null, new byte[0]), false, "The licence file could not be uploaded.");
    }

    @Test
    public void generatorAnswersLicenseFileOfTheKey() throws Exception {
        // KEY-1 returns the file's text exactly, quotes and newline included; KEY-2 has no file,
        // and "../secret" must not reach the file outside the folder.
        assertEquals("licence text \"1\"\n", generate("KEY-1").get("license"));
        assertEquals("invalidLicenseKey", generate("KEY-2").get("message"));
        assertEquals("invalidLicenseKey", generate("../secret").get("message"));
    }

    @Test
    public void generatorFailsForThrowException() throws Exception {
        // The product key "throwException" makes the generator answer with HTTP 500 instead of a
        // JSON message.
        assertEquals(500, request("POST", "generator", "application/json", "{\"productKey\":\"throwException\"}".getBytes()).status);
    }

    @Test
    public void clusterNodeHasNoActivationApp() {
        // With a cluster id set no activation app is created; the property is cleared in finally
        // so that it cannot leak into other tests.
        System.setProperty("com.cydevia.cluster.id", "c1");
        try {
            assertNull(new ActivationApplicationManager().createWebAppContribution());
        } finally {
            System.clearProperty("com.cydevia.cluster.id");
        }
    }

    /**
     * The keys are inserted into the JSON text as they are, so each key used here holds no quote
     * or backslash.
     */
    private static JSONObject generate(String productKey) throws Exception {
        String json = "{\"productKey\":\"" + productKey + "\",\"hardwareKey\":\"" + hardwareKey + "\",\"productVersion\":\"9.8.7\"}";
        Answer answer = request("POST", "generator", "application/json", json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, answer.status);
        return (JSONObject) new JSONParser().parse(answer.body);
    }

    /**
     * The body is laid out as head, then file, then tail. For a 100-byte file the tail starts at
     * head.length + 100, and the file's span stays at the new array's zero bytes.
     */
    private static Answer upload(byte[] file) throws Exception {
        byte[] head = "--b\r\nContent-Disposition: form-data; name=\"license\"; filename=\"l.lic\"\r\n\r\n".getBytes();
        byte[] tail = "\r\n--b--\r\n".getBytes();
        byte[] body = new byte[head.length + file.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(tail, 0, body, head.length + file.length, tail.length);
        return request("POST", "offline", "multipart/form-data; boundary=b", body);
    }

    /**
     * A refusal is still HTTP 200 with JSON of the form {activated: false, message: {html,
     * content}}. The content only has to contain the given text.
     */
    private static void assertRefused(Answer answer, boolean html, String text) throws Exception {
        assertEquals(200, answer.status);
        JSONObject json = (JSONObject) new JSONParser().parse(answer.body);
        assertEquals(Boolean.FALSE, json.get("activated"));
        JSONObject message = (JSONObject) json.get("message");
        assertEquals(html, message.get("html"));
        assertTrue((String) message.get("content"), ((String) message.get("content")).contains(text));
        assertFalse(LicenseSecurityManager.getLicenseManager().isActivated());
    }

    /**
     * Holds the status code and the body text of one response.
     */
    private static final class Answer {
        int status;
        String body;
    }

    /**
     * A null content type sends no header, and a null body sends no request body.
     */
    private static Answer request(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        Answer answer = new Answer();
        answer.status = connection.getResponseCode();
        // Status 400 and above is read from the error stream; when no stream is available the body
        // becomes the empty string.
        try (InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            answer.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return answer;
    }
}
