// Stand-in for the host platform: an application that the launcher runs.
package com.cydevia.core.boot;

public interface IApplication {
    int run(Object args) throws Exception;
}
