// Stand-in for the host platform: a repository revision (commit) with its name and log message.
package com.cydevia.platform.persistence.model;

public interface IRevision extends IPObject {
    String getName();

    String getMessage();
}
