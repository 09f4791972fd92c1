/*
 * Writes every Java system property to the given logger at info level, one "key = value" line per
 * key in AlphabeticalComparator order, framed by start and end lines.
 */
package com.cydevia.psvn.launcher;

import com.cydevia.core.util.collection.AlphabeticalComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SystemPropertiesLogger {

    public static void log(Logger log) {
        log.info("**** Java system properties listing: ");
        Properties properties = System.getProperties();
        List<String> keys = new ArrayList<String>((Collection) properties.keySet());
        Collections.sort(keys, new AlphabeticalComparator());
        for (String key : keys) {
            String value;
            // The match ignores case, so a key such as db.Password is logged with the fixed
            // placeholder instead of its value.
            if (key.toLowerCase().contains("password")) {
                value = "**PASSWORD**HIDDEN**";
            } else {
                value = System.getProperty(key);
            }
            log.info(key + " = " + value);
        }
        log.info("**** END of Java system properties");
    }
}
