// Stand-in for the host platform: roles in memory. Host API: setRoles(userId, projectId or null, roles...).
package com.cydevia.platform.security.internal;

import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.Permission;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class SecurityService implements ISecurityService {
    private static final IContextId GLOBAL = ContextId.getGlobalContextId("default");
    /** context -> user id -> roles */
    private final Map<IContextId, Map<String, Set<String>>> roles = new ConcurrentHashMap<IContextId, Map<String, Set<String>>>();
    private final ThreadLocal<Boolean> systemUser = new ThreadLocal<Boolean>();

    /** Gives the user these roles in the project (null: global roles), replacing the former ones. */
    public void setRoles(String userId, @Nullable String projectId, String... userRoles) {
        roles.computeIfAbsent(ContextId.getContextId(projectId), c -> new ConcurrentHashMap<String, Set<String>>())
                .put(userId, new LinkedHashSet<String>(Arrays.asList(userRoles)));
    }

    private Map<String, Set<String>> in(@Nullable IContextId contextId) {
        return roles.getOrDefault(contextId == null ? GLOBAL : contextId, Map.of());
    }

    @Override
    public <T> T doAsSystemUser(PrivilegedAction<T> action) {
        Boolean outer = systemUser.get();
        systemUser.set(Boolean.TRUE);
        try {
            return action.run();
        } finally {
            systemUser.set(outer);
        }
    }

    @Override
    public <T> T doAsSystemUser(PrivilegedExceptionAction<T> action) throws Exception {
        Boolean outer = systemUser.get();
        systemUser.set(Boolean.TRUE);
        try {
            return action.run();
        } finally {
            systemUser.set(outer);
        }
    }

    /** Only the system user holds permissions here: there are no permission grants in this stand-in. */
    @Override
    public boolean hasPermission(Permission permission, @Nullable Object context) {
        return Boolean.TRUE.equals(systemUser.get());
    }

    @Override
    public Collection<String> getGlobalRoles() {
        Set<String> result = new LinkedHashSet<String>();
        in(GLOBAL).values().forEach(result::addAll);
        return result;
    }

    @Override
    public Collection<String> getRolesForUser(String userId, IContextId... contextIds) {
        Set<String> result = new LinkedHashSet<String>();
        for (IContextId c : contextIds) {
            result.addAll(in(c).getOrDefault(userId, Set.of()));
        }
        return result;
    }

    @Override
    public Collection<String> getUsersForGlobalRole(String role) {
        return getUsersForContextRole(role, GLOBAL);
    }

    @Override
    public Collection<String> getUsersWithContextRole(IContextId contextId) {
        Set<String> result = new LinkedHashSet<String>();
        in(contextId).forEach((user, r) -> {
            if (!r.isEmpty()) {
                result.add(user);
            }
        });
        return result;
    }

    @Override
    public Collection<String> getUsersForContextRole(String role, IContextId contextId) {
        Set<String> result = new LinkedHashSet<String>();
        in(contextId).forEach((user, r) -> {
            if (r.contains(role)) {
                result.add(user);
            }
        });
        return result;
    }
}
