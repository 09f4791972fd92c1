// Stand-in for the host platform: the plain announcement bean.
package com.cydevia.platform.announce;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Announcement implements IAnnouncement {

    private String sender;
    private String[] receivers;
    private String subject;
    private String content;
    private String contentType;
    private final Properties properties = new Properties();

    @Override
    public @Nullable String getSender() {
        return sender;
    }

    public void setSender(@Nullable String sender) {
        this.sender = sender;
    }

    @Override
    public @Nullable String[] getReceivers() {
        return receivers;
    }

    public void setReceivers(@Nullable String[] receivers) {
        this.receivers = receivers;
    }

    @Override
    public @Nullable String getSubject() {
        return subject;
    }

    public void setSubject(@Nullable String subject) {
        this.subject = subject;
    }

    @Override
    public @Nullable String getContent() {
        return content;
    }

    public void setContent(@Nullable String content) {
        this.content = content;
    }

    @Override
    public @Nullable String getContentType() {
        return contentType;
    }

    public void setContentType(@Nullable String contentType) {
        this.contentType = contentType;
    }

    @Override
    public @NotNull Properties getProperties() {
        return properties;
    }
}
