// Stand-in for the host platform: the licence store; its hardware key is computed from this machine.
package com.cydevia.platform.internal;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

public class LicenseStore {

    /** A digest of the host name, the hardware addresses of the network interfaces and the OS, e.g. 1A2B-3C4D-5E6F-7A8B-9C0D. */
    @NotNull
    public String getCurrentHardwareKey() {
        try {
            TreeSet<String> parts = new TreeSet<>();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    parts.add(HexFormat.of().formatHex(mac));
                }
            }
            String machine = InetAddress.getLocalHost().getHostName() + "|" + parts + "|" + System.getProperty("os.name") + "|"
                            + System.getProperty("os.arch");
            String hex = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(machine.getBytes(StandardCharsets.UTF_8)));
            return String.join("-", hex.substring(0, 4), hex.substring(4, 8), hex.substring(8, 12), hex.substring(12, 16), hex.substring(16, 20));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot compute the hardware key of this machine", e);
        }
    }
}
