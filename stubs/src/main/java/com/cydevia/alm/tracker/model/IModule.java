// Stand-in for the host platform: a document (module). Fields: id, moduleFolder (its space), moduleName,
// status, author, project, structure (the work items it holds), oldStyleModule, readRoles.
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.Set;

public interface IModule extends IUniqueObject {
    Set<String> DIFF_IGNORED_FIELDS = Set.of("updated");

    String getModuleName();

    IStatusOpt getStatus();

    IUser getAuthor();

    default boolean isOldStyleModule() {
        return Boolean.TRUE.equals(getValue("oldStyleModule"));
    }

    /** The live document comments whose "module" is this document. */
    default IPObjectList getComments() {
        return getDataSvc().searchInstances("ModuleComment", "module:\"" + getContextId().getContextName() + "/"
                + getLocalId().getObjectName() + "\"", "created");
    }

    /** The work item's node in the document's structure, or null. */
    default IWorkItem getStructureNodeOfWI(IWorkItem workItem) {
        Object structure = getValue("structure");
        for (Object o : structure instanceof Iterable ? (Iterable<?>) structure : Set.of()) {
            if (workItem.equals(o)) {
                return (IWorkItem) o;
            }
        }
        return null;
    }
}
