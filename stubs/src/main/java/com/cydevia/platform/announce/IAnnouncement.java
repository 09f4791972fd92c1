// Stand-in for the host platform: a message to deliver (sender, receivers, subject, content, transport properties).
package com.cydevia.platform.announce;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAnnouncement {

    @Nullable String getSender();

    @Nullable String[] getReceivers();

    @Nullable String getSubject();

    @Nullable String getContent();

    @Nullable String getContentType();

    /** Transport properties of this announcement; they take precedence over the announcer's. */
    @NotNull Properties getProperties();
}
