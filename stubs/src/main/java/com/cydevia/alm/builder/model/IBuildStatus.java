// Stand-in for the host platform: the status value held in a build's "buildStatus" field.
package com.cydevia.alm.builder.model;

public interface IBuildStatus {
    Type getType();

    static IBuildStatus of(Type type) {
        return () -> type;
    }

    enum Type {
        OK, FAILED, ERROR, CANCELLED;

        public String getName() {
            return name();
        }
    }
}
