/*
 * Holds one persistent-object event: a subject, the target object, and its before and after
 * states. It derives the owning project and the field diff lazily and caches them in fields.
 * Create, update and delete are told apart only by which states are present.
 */
package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class PObjectNotificationData implements IPObjectNotificationData {
    private static Logger log = Logger
            .getLogger(PObjectNotificationData.class);

    private IPObject target;
    private IPObject before;
    private IPObject after;
    private String subject;
    /**
     * Caches for getProject and getChange; they stay null until first computed.
     */
    private IProject project = null;
    private IChange change;

    public PObjectNotificationData(String subject, IPObject target, IPObject before, IPObject after) {
        // The target is reloaded by object id through its own data service. The before and after
        // states are stored exactly as given.
        if (target != null) {
            // make sure we have an instance from the platform
            target = target.getDataSvc().getVersionedInstance(target.getObjectId(), null);
        }
        this.target = target;

        this.subject = subject;
        this.before = before;
        this.after = after;
    }

    @Override
    public IProject getProject() {
        // Assumes the target is non-null. The unresolvable-target path and the IUser path return
        // without filling the cache, so those calls redo the lookup each time.
        if (project == null) {
            // A deleted target cannot report its project, so the project is found by the context
            // name through the project service.
            if (target.isUnresolvable()) {
                // Target may be deleted, resolve the project from its context
                IContextId ctxId = target.getContextId();
                if (ctxId != null && ctxId.getContextName() != null) {
                    IProjectService ps = PlatformContext.getPlatform().lookupService(
                            IProjectService.class);
                    return ps.getProject(ctxId.getContextName());
                }
            }

            if (target instanceof IWorkItem) {
                project = ((IWorkItem) target).getProject();
            } else if (target instanceof IUniqueObject) {
                project = ((IUniqueObject) target).getProject();
            } else if (target instanceof IBuild) {
                IGroupEntity ge = ((IBuild) target).getBuildArtifact().getGroupEntity();
                if (ge instanceof IProject) {
                    project = (IProject) ge;
                } else {
                    log.error("Project group build, project attribute will be null");
                }
            } else if (target instanceof IUser) {
                return null;
            } else {
                // Fallback reads the "project" field; the cast fails if that value is not an
                // IProject.
                log.error("Unknown event object prototype: " + target.getPrototype().getName());
                project = (IProject) target.getValue("project");
            }
        }
        return project;
    }

    @Override
    public IChange getChange() {
        if (change == null) {
            // Only updates, where both states are present, get a change. Because of this guard,
            // obj is always the after state.
            if (after == null || before == null)
                return null;
            IPObject obj = after == null ? before : after;
            IDiffManager diffManager = obj.getDataSvc().getDiffManager();
            Set ignoredFields = Collections.emptySet();
            // Defaults to the work item field order for all types. Module and user objects
            // override only the ignored fields. Later type checks override earlier ones.
            String[] fieldOrder = IWorkItem.FIELD_ORDER;

            if (obj instanceof IWorkItem) {
                ignoredFields = IWorkItem.DIFF_IGNORED_FIELDS;
                fieldOrder = IWorkItem.FIELD_ORDER;
            }
            if (obj instanceof IModule) {
                ignoredFields = IModule.DIFF_IGNORED_FIELDS;
            }
            if (obj instanceof IUser) {
                ignoredFields = IUser.DIFF_IGNORED_FIELDS;
            }
            if(obj instanceof ITestRun) {
                ignoredFields = ITestRun.DIFF_IGNORED_FIELDS;
                fieldOrder = ITestRun.FIELD_ORDER;
            }

            if (obj instanceof IPlan) {
                ignoredFields = IPlan.DIFF_IGNORED_FIELDS;
                fieldOrder = IPlan.FIELD_ORDER;
            }

            // The change is stamped with the subject and the current time, then cached for later
            // calls.
            change = diffManager.generateChange(subject, new Date(), null, before, after, ignoredFields, fieldOrder);
        }
        return change;
    }

    @Override
    public IPObject getTargetObject() {
        return target;
    }

    @Override
    public IPObject getAfter() {
        return after;
    }

    @Override
    public IPObject getBefore() {
        return before;
    }

    @Override
    public boolean isCreate() {
        // The three predicates are mutually exclusive; when both states are null, all three return
        // false.
        if (before == null && after != null)
            return true;
        else
            return false;
    }

    @Override
    public boolean isUpdate() {
        if (before != null && after != null)
            return true;
        else
            return false;
    }

    @Override
    public boolean isDelete() {
        if (before != null && after == null)
            return true;
        else
            return false;
    }

    @Override
    public String toString() {
        return "PObjectNotificationData[" + "\nsubject= " + subject + "\n  target= " + target + "\n  before= "
                + before
                + "\n  after= " + after + "]";
    }

}
