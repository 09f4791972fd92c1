// Stand-in for the host platform: a work item. Fields: id, title, type, status, author, assignees,
// approvals (IApprovalStruct), linkedWorkItems (ILinkedWorkItemStruct), project, module, attachments,
// linkedRevisions, comments (its Comment objects, see PObjects); votes and watches are kept on the users.
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface IWorkItem extends IPObject {
    String[] FIELD_ORDER = {"title", "type", "status", "resolution", "severity", "priority", "assignees", "approvals",
            "description", "linkedWorkItems"};
    Set<String> DIFF_IGNORED_FIELDS = Set.of("updated");

    String getId();

    String getTitle();

    IStatusOpt getStatus();

    IUser getAuthor();

    IProject getProject();

    IModule getModule();

    IPObjectList getAssignees();

    Collection getApprovals();

    IPObjectList getAttachments();

    /** Field "linkedWorkItems". */
    default Collection getLinkedWorkItemsStructsDirect() {
        Object links = getValue("linkedWorkItems");
        return links == null ? new ArrayList() : (Collection) links;
    }

    /** The links of other work items that point to this one; each struct names the other item. */
    default Collection getLinkedWorkItemsStructsBack() {
        List result = new ArrayList();
        for (Object o : getDataSvc().searchInstances("WorkItem", null, null)) {
            for (Object l : ((IWorkItem) o).getLinkedWorkItemsStructsDirect()) {
                ILinkedWorkItemStruct link = (ILinkedWorkItemStruct) l;
                if (equals(link.getLinkedItem())) {
                    result.add(ILinkedWorkItemStruct.of((IWorkItem) o, link.getLinkRole()));
                }
            }
        }
        return result;
    }

    /** The users whose "votes" hold this work item. */
    default IPObjectList getVotes() {
        return usersHolding("votes");
    }

    /** The users whose "watches" hold this work item. */
    default IPObjectList getWatchingUsers() {
        return usersHolding("watches");
    }

    private IPObjectList usersHolding(String field) {
        IPObjectList users = getDataSvc().searchInstances("User", null, null);
        users.removeIf(u -> !(((IPObject) u).getValue(field) instanceof Collection c && c.contains(this)));
        return users;
    }

    default void addLinkedRevision(IRevision revision) {
        ((Collection) getValue("linkedRevisions")).add(revision);
    }
}
