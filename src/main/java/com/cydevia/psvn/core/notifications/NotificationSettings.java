package com.cydevia.psvn.core.notifications;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Sender, subject prefix and SMTP host of notification mails. The settings file's root element
 * carries them as attributes, e.g.
 * {@code <notification-settings sender="alm@example.com" subjectPrefix="[ALM] " smtpHost="localhost"/>};
 * a missing attribute keeps its default.
 */
public class NotificationSettings {
    public static final String DEFAULT_SENDER = "cydevia@localhost";
    public static final String DEFAULT_SUBJECT_PREFIX = "[Cydevia] ";

    @NotNull
    private String sender = DEFAULT_SENDER;
    @NotNull
    private String subjectPrefix = DEFAULT_SUBJECT_PREFIX;
    @Nullable
    private String smtpHost;

    public NotificationSettings() {
    }

    public NotificationSettings(@NotNull Element root) {
        if (root.hasAttribute("sender")) {
            sender = root.getAttribute("sender");
        }
        if (root.hasAttribute("subjectPrefix")) {
            subjectPrefix = root.getAttribute("subjectPrefix");
        }
        if (root.hasAttribute("smtpHost") && root.getAttribute("smtpHost").trim().length() > 0) {
            smtpHost = root.getAttribute("smtpHost").trim();
        }
    }

    @NotNull
    public String getSender() {
        return sender;
    }

    @NotNull
    public String getSubjectPrefix() {
        return subjectPrefix;
    }

    /**
     * Null when the settings name no host: the announcer's own host is used then.
     */
    @Nullable
    public String getSMTPHost() {
        return smtpHost;
    }
}
