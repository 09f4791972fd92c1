// Stand-in for the host platform: an announcer (transport, class) with its properties.
package com.cydevia.platform.internal.announce;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class AnnouncerContribution {

    private String transport;
    private Class<? extends SMTPAnnouncer> announcerClass;
    private final Properties properties = new Properties();

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public Class<? extends SMTPAnnouncer> getAnnouncerClass() {
        return announcerClass;
    }

    public void setAnnouncerClass(Class<? extends SMTPAnnouncer> announcerClass) {
        this.announcerClass = announcerClass;
    }

    public void addProperty(@NotNull AnnouncerProperty property) {
        properties.setProperty(property.getName(), property.getValue());
    }

    public @NotNull Properties getProperties() {
        return properties;
    }
}
