// Stand-in for the host platform: roles of users, globally and per project context.
package com.cydevia.platform.security;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public interface ISecurityService {
    <T> T doAsSystemUser(PrivilegedAction<T> action);

    <T> T doAsSystemUser(PrivilegedExceptionAction<T> action) throws Exception;

    boolean hasPermission(Permission permission, @Nullable Object context);

    Collection<String> getGlobalRoles();

    /** The user's roles in the contexts (a null context: the global roles). */
    Collection<String> getRolesForUser(String userId, IContextId... contextIds);

    Collection<String> getUsersForGlobalRole(String role);

    /** Users with any role in the context. */
    Collection<String> getUsersWithContextRole(IContextId contextId);

    Collection<String> getUsersForContextRole(String role, IContextId contextId);
}
