/*
 * Tests PlatformService's stored startup times in workspace/startups.properties and the last index
 * revision read from workDir/repos.properties. Each startup entry maps a number to
 * "seconds,count,flag", and the tests write these files directly before calling the static
 * methods.
 */
package com.cydevia.psvn.launcher.internal.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stored startup times and the index revision behind the startup estimation. */
public class PlatformServiceTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static File startups;
    private static File repos;

    @BeforeClass
    public static void folders() throws Exception {
        // PlatformService reads both properties when the class loads.
        System.setProperty("workDir", tmp.newFolder("work").getPath());
        System.setProperty("com.cydevia.workspace", tmp.newFolder("workspace").getPath());
        // This is the file that getStartupTimes reads and storeStartupTime rewrites.
        startups = new File(System.getProperty("com.cydevia.workspace"), "startups.properties");
        repos = new File(System.getProperty("workDir"), "repos.properties");
    }

    /**
     * Reads a properties file back after a store so that the kept entries can be checked.
     */
    private static Properties load(File file) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    @Test
    public void startupTimesAreFilteredByTheReindexFlag() throws Exception {
        // Two of the three entries end in true, so filtering on true gives 2. Filtering on false
        // leaves only key 2.
        Files.write(startups.toPath(), "1=10.0,2,true\n2=3.0,1,false\n3=20.0,4,true\n".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(2, PlatformService.getStartupTimes(true).size());
        assertEquals("3.0,1,false", PlatformService.getStartupTimes(false).getProperty("2"));
    }

    @Test
    public void storingAFullFileKeepsTheNewestTen() throws Exception {
        StringBuilder content = new StringBuilder();
        // Writes the 30 entries with keys 10 through 39.
        for (int i = 10; i < 40; i++) {
            content.append(i).append("=1.0,1,true\n");
        }
        Files.write(startups.toPath(), content.toString().getBytes(StandardCharsets.ISO_8859_1));
        // After the store exactly ten entries remain: keys 31 to 39, which are nine, plus the new
        // one. Key 30 and all lower keys are dropped.
        PlatformService.storeStartupTime(7.5);
        Properties stored = load(startups);
        assertEquals(10, stored.size());
        assertFalse(stored.containsKey("30"));
        for (int i = 31; i < 40; i++) {
            assertTrue(stored.containsKey(String.valueOf(i)));
        }
        // The new entry's key is not checked; only its value "7.5,0,false" is.
        assertTrue(stored.containsValue("7.5,0,false"));
    }

    @Test
    public void storingAddsToAShortFile() throws Exception {
        Files.write(startups.toPath(), "1=10.0,2,true\n".getBytes(StandardCharsets.ISO_8859_1));
        // A file with one entry grows to two, with no trimming.
        PlatformService.storeStartupTime(2.0);
        assertEquals(2, load(startups).size());
    }

    @Test
    public void lastRevisionInIndexComesFromReposProperties() throws Exception {
        // With no repos.properties the revision is 0; with "default=42" it is 42.
        repos.delete();
        assertEquals(0, PlatformService.getLastRevisionInIndex());
        Files.write(repos.toPath(), "default=42\n".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(42, PlatformService.getLastRevisionInIndex());
    }
}
