// Stand-in for the host platform: one approval of a work item (user and approval status).
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.IEnumOption;

public interface IApprovalStruct {
    IUser getUser();

    IEnumOption getStatus();

    static IApprovalStruct of(IUser user, IEnumOption status) {
        return new Approval(user, status);
    }

    record Approval(IUser getUser, IEnumOption getStatus) implements IApprovalStruct {
        @Override
        public String toString() {
            return getUser + " (" + getStatus + ")";
        }
    }
}
