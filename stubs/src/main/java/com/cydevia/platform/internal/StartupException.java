// Stand-in for the host platform: the platform refuses to start.
package com.cydevia.platform.internal;

public class StartupException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StartupException(String message) {
        super(message);
    }
}
