// Stand-in for the host platform: document helpers (the name with space; read rights from the user's roles).
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.PObjects.LocalId;
import com.cydevia.platform.persistence.internal.PObjects.ObjectId;
import com.cydevia.platform.persistence.model.ILocalId;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class ModuleUtils {
    private ModuleUtils() {
    }

    /** "<moduleFolder>/<moduleName>" of the project's document of that id, as of the local id's revision. */
    public static String getModuleNameWithSpace(ILocalId localId) {
        IDataService ds = PlatformContext.getPlatform().lookupService(IDataService.class);
        String name = localId.getObjectName();
        String folder = null;
        for (Object project : ds.searchInstances("Project", null, null)) {
            IPObject module = ds.getVersionedInstance(new ObjectId("Module", ((IPObject) project).getContextId(),
                    new LocalId(localId.getObjectName(), null)), localId.getRevision());
            if (!module.isUnresolvable()) {
                name = module.getValue("moduleName") != null ? (String) module.getValue("moduleName") : name;
                folder = (String) module.getValue("moduleFolder");
            }
        }
        return folder == null || folder.isEmpty() ? name : folder + "/" + name;
    }

    /**
     * Global "admin" reads every document; others need a role in the document's project that is one of the
     * document's "readRoles" (any role when it names none).
     */
    public static boolean canUserReadModule(IModule module, String userId) {
        if (module == null) {
            return false;
        }
        ISecurityService security = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        if (security.getRolesForUser(userId, (IContextId) null).contains("admin")) {
            return true;
        }
        Set<String> roles = new HashSet<String>(security.getRolesForUser(userId, module.getContextId()));
        Collection<?> readRoles = (Collection<?>) module.getValue("readRoles");
        if (readRoles != null && !readRoles.isEmpty()) {
            roles.retainAll(readRoles);
        }
        return !roles.isEmpty();
    }
}
