/*
 * Resolves a global role to the ids of every user who holds it, through the security service; the
 * role name arrives as paramValue.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.psvn.core.notifications.INotificationEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GlobalRoleTarget extends AbstractTarget {

    private ISecurityService ss;
    private IProjectService ps;
    
    public GlobalRoleTarget(ISecurityService ss, IProjectService ps) {
        this.ss = ss;
        this.ps = ps;
    }
    
    public String getTagName() {
        return "global-role";
    }
    
    @Override
    public String getParamId() {
        // Gives this target a parameter with id "role", which getParamName then reports as well.
        return "role";
    }

    public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
        Collection usersForGlobalRole = ss.getUsersForGlobalRole(paramValue);
        Set ids = new HashSet();
        // Ids are added as they come, without the email check that other targets apply through
        // getUserId; duplicates collapse in the set.
        for (Iterator iterator = usersForGlobalRole.iterator();iterator.hasNext();) {
            String user = (String) iterator.next();
            ids.add(user);
        }
        return ids;
    }
}
