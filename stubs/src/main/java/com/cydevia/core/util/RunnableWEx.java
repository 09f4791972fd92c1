// Stand-in for the host platform: a unit of work that may throw.
package com.cydevia.core.util;

public interface RunnableWEx<T> {
    T runWEx() throws Exception;
}
