// Stand-in for the host platform: a job cannot be scheduled or run.
package com.cydevia.platform.jobs;

public class GenericJobException extends Exception {
    private static final long serialVersionUID = 1L;

    public GenericJobException(String message) {
        super(message);
    }
}
