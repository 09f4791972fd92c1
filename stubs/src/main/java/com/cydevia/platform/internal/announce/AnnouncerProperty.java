// Stand-in for the host platform: one name/value property of an announcer contribution.
package com.cydevia.platform.internal.announce;

import org.jetbrains.annotations.NotNull;

public class AnnouncerProperty {

    private final String name;
    private final String value;

    public AnnouncerProperty(@NotNull String name, @NotNull String value) {
        this.name = name;
        this.value = value;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getValue() {
        return value;
    }
}
