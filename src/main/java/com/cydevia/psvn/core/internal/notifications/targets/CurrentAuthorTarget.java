/*
 * Returns the author of the object an event is about, for documents, work items, test runs and
 * plans. The after state is preferred, with a fall back to the before state when there is no after
 * state. The author then passes through getUserId, so the result is that one id or an empty set.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CurrentAuthorTarget extends AbstractTarget {

    private static final Logger log = Logger.getLogger(CurrentAuthorTarget.class);
    
    public String getTagName() {
        return "current-author";
    }
    
    public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
        // Non-object events log an error and give an empty set.
        if (!(event.getNotificationData() instanceof IPObjectNotificationData)) {
            log.error("Target " + getTagName() + " can't be used for event " + event.getName());
            return Collections.emptySet();
        }
    String userId = getUserId(getAuthor((IPObjectNotificationData) event.getNotificationData()));
        // At most one id is ever returned.
        return userId != null ? Collections.singleton(userId) : Collections.<String>emptySet();
    }

    @Nullable
    private IUser getAuthor(@NotNull IPObjectNotificationData data) {
        // When both states are null, the target is null, fails every instanceof test, and the
        // empty result follows.
        IPObject target = data.getAfter() == null ? data.getBefore() : data.getAfter();
        if (target instanceof IModule) {
            return ((IModule) target).getAuthor();
        } else if (target instanceof IWorkItem) {
            // getWI returns the work item itself here, since its type was just checked.
            return getWI(target).getAuthor();
        } else if (target instanceof ITestRun) {
            return ((ITestRun)target).getAuthor();
        } else if (target instanceof IPlan) {
            return ((IPlan)target).getAuthor();
        } else {
            return null;
        }
    }
}
