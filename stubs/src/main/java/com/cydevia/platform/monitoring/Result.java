// Stand-in for the host platform: the outcome of a system audit check.
package com.cydevia.platform.monitoring;

public class Result {
    public enum Status {
        OK, WARNING, FAILURE, FATAL_FAILURE
    }

    private final String actionId;
    private final Status status;
    private final String message;

    public Result(String actionId, Status status, String message) {
        this.actionId = actionId;
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return actionId + ": " + status + " - " + message;
    }
}
