// Stand-in for the host platform: a named permission.
package com.cydevia.platform.security;

public final class Permission {
    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
