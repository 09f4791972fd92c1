// Stand-in for the host platform: a link from a work item to another one, with its role.
package com.cydevia.alm.tracker.model;

public interface ILinkedWorkItemStruct {
    IWorkItem getLinkedItem();

    ILinkRoleOpt getLinkRole();

    static ILinkedWorkItemStruct of(IWorkItem linkedItem, ILinkRoleOpt role) {
        return new Link(linkedItem, role);
    }

    record Link(IWorkItem getLinkedItem, ILinkRoleOpt getLinkRole) implements ILinkedWorkItemStruct {
        @Override
        public String toString() {
            return getLinkedItem + " (" + getLinkRole + ")";
        }
    }
}
