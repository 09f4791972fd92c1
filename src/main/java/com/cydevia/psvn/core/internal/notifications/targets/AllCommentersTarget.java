/*
 * Gathers the authors of every comment on a document touched by an event, and accepts either the
 * document itself or one of its comments as the event object. The after state is preferred, with
 * the before state used when there is no after state. The result keeps the order of the comment
 * list.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Get people who comment on the module.
 */
public class AllCommentersTarget extends AbstractTarget {

    private static final Logger log = Logger.getLogger(AllCommentersTarget.class);
    
    public String getTagName() {
        return "all-commenters";
    }
    
    public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
        if (!(event.getNotificationData() instanceof IPObjectNotificationData)) {
            // Events without object data are logged as unusable for this target and yield an empty
            // set rather than an exception.
            log.error("Target " + getTagName() + " can't be used for event " + event.getName());
            return Collections.EMPTY_SET;
        }
        IPObjectNotificationData data = (IPObjectNotificationData) event.getNotificationData();
        // Falling back to the before state lets an event with no after state still find the
        // document.
        IPObject target = data.getAfter() == null ? data.getBefore() : data.getAfter();
        // A document comment event reports the commenters of the comment's document.
        if (target instanceof IModuleComment) {
            target = ((IModuleComment) target).getModule();
        }

        if (!(target instanceof IModule)) {
            return Collections.EMPTY_SET;
        }

        IPObjectList comments = ((IModule) target).getComments();
        // The LinkedHashSet keeps the first-seen order of authors; a user who commented three
        // times appears once.
        Set<String> result = new LinkedHashSet<String>(comments.size());
        for (int i = 0, s = comments.size(); i < s; ++i) {
            IModuleComment mc = (IModuleComment) comments.get(i);
            // getUserId filters out authors who are missing, unresolvable or have no email.
            String id = getUserId(mc.getAuthor());
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }
}
