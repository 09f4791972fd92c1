/*
 * Turns persisted work item changes (create, modify, delete) into per-user Notification objects
 * for events such as creation, assignment, status and approval changes, linking and field updates.
 * Each public entry point builds one or more notification events from the ChangeInfo, asks the
 * inherited eventHandler for the matching XML config elements, filters them by their attributes
 * and a per-element query, and collects the announcements that the handler returns. Failures
 * inside an entry point are logged and yield an empty array. After grouping,
 * filterGroupedNotifications drops bulk notifications about created automated test cases and about
 * work items created together with their document.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.google.inject.Inject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.TestManagementService;
import com.cydevia.alm.tracker.internal.TrackerService;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.INotificationCreator;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.NotificationEvent;
import com.cydevia.psvn.core.internal.notifications.PObjectNotificationData;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class WorkitemNotificationCreator extends AbstractNotificationCreator {
    
    /**
     * Names of config element attributes that checkFields reads: "fields" lists the only changed
     * fields that trigger an event, and "exceptFields" lists changed fields to ignore.
     */
    private static final String ATR_FIELDS = "fields";
    private static final String ATR_EXCEPT_FIELDS = "exceptFields";
    
    private static Logger log = Logger.getLogger(WorkitemNotificationCreator.class);
    
    /**
     * Filled by the injector through setTestManagementService and read only by isAutomatedTestCase
     * during grouped filtering.
     */
    private ITestManagementService testManagementService;
    
    public WorkitemNotificationCreator(INotificationEventHandler eventHandler) {
        super(eventHandler);
        // The global injector calls the @Inject setter here, so testManagementService is set
        // before any filtering method can run.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }
    
    @Inject
    public void setTestManagementService(ITestManagementService testManagementService) {
        this.testManagementService = testManagementService;
    }

    /**
     * Raises "workitem-created" for the new item, then one "workitem-linked" event for each item
     * the new one links to directly, carrying the link role so config elements can filter by role.
     */
    @Override
    @NotNull
    public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
        try {
            
            List notifs = new ArrayList();
            INotificationEvent cEvent = createNE("workitem-created", change);
            createNotification4eachConfigElement(notifs, change.current, Priorities.WORK_ITEM_CREATED, cEvent);

            // process linked work items
            Map linkedMap = WorkitemNotificationCreator.getLinkedMap((IWorkItem) change.after);
            for (Iterator iterator = linkedMap.keySet().iterator(); iterator.hasNext();) {
                IWorkItem linkedWI = (IWorkItem) iterator.next();
                String role = (String) linkedMap.get(linkedWI);
                if (role != null) {
                    INotificationEvent updateNE = createNE("workitem-linked", role, linkedWI, change, null);
                    createNotification4eachConfigElement(notifs, change.current, Priorities.WORK_ITEM_LINKED, updateNE);
                }
            }
            
            Notification[] result = new Notification[notifs.size()];
            notifs.toArray(result);
            return result;
            
        } catch (Exception e) {
            log.error("Error while creating announce", e);
            return new Notification[0];
        }
    }
    
    /**
     * Reports a change when the lists differ in length or when any position holds a different user
     * by the inherited two-argument equals, so the same users in another order also count as
     * changed.
     */
    private boolean isAssigneeChanged(List before, List after) {
        if (before.size() != after.size()) {
            return true;
        }
        
        // check if list is equal
        for (int i = 0; i < before.size(); i++) {
            IUser beforeUser = (IUser) before.get(i);
            IUser afterUser = (IUser) after.get(i);
            if (!equals(beforeUser, afterUser)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Builds notifications in a fixed order: assignment, status change, approval changes, links
     * added or removed, updates to items linked in either direction, and finally the generic
     * "workitem-updated" event; results keep that order.
     */
    @Override
    @NotNull
    public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
        try {
            IWorkItem before = (IWorkItem) change.before;
            IWorkItem after = (IWorkItem) change.after;
            List notifs = new ArrayList();
            
            // 1)check if assignees were changed
            if (isAssigneeChanged(before.getAssignees(), after.getAssignees())) {
                INotificationEvent assignedNE = createNE("workitem-assigned", change);
                createNotification4eachConfigElement(notifs, change.current, Priorities.WORK_ITEM_ASSIGNED, assignedNE);
            }
            
            // 2) check if status changed
            if (after != null && before != null) {
                IStatusOpt aStatus = after.getStatus();
                IStatusOpt bStatus = before.getStatus();
                
               handleStatusNotifications(change, notifs, bStatus, aStatus);
            }
           
            // 3) check if approval workflow was changed
            handleApprovalChanges(before, after, change, notifs);
            
            // notification due to manual linked work items
            Map linkedBefore = WorkitemNotificationCreator.getLinkedMap(before);
            Map linkedAfter = WorkitemNotificationCreator.getLinkedMap(after);
            
            if (!linkedBefore.equals(linkedAfter)) {
                Set changedWIs = getDifference(linkedBefore.keySet(), linkedAfter.keySet());
                for (Iterator iterator = changedWIs.iterator(); iterator.hasNext();) {
                    IWorkItem linkedWI = (IWorkItem) iterator.next();
                    // A work item from the difference set can get up to two link events: one for
                    // the role it had before and one for the role it has after, each only when the
                    // event carries a non-empty diff.
                    String role = (String) linkedBefore.get(linkedWI);
                    if (role != null) {
                        INotificationEvent updateNE = createNE("workitem-linked", role, linkedWI, change, null);
                        createNonEmptyNotification(notifs, change.current, Priorities.WORK_ITEM_LINKED, updateNE);
                    }
                    
                    role = (String) linkedAfter.get(linkedWI);
                    if (role != null) {
                        INotificationEvent updateNE = createNE("workitem-linked", role, linkedWI, change, null);
                        createNonEmptyNotification(notifs, change.current, Priorities.WORK_ITEM_LINKED, updateNE);
                    }
                }
            }

            // Union of links before and after; where an item appears in both, the role from the
            // after map wins because putAll runs second.
            Map allLinked = new HashMap(linkedBefore);
            allLinked.putAll(linkedAfter);
            createLinkedWINotifications(notifs, change, allLinked, false);
            
            // Runs last so it sees the same ChangeInfo after all specific events were raised; a
            // change can therefore produce both a specific event and a generic update.
            handleUpdatedNotifications(change, notifs);

            Notification[] result = new Notification[notifs.size()];
            notifs.toArray(result);
            return result;
        } catch (Exception e) {
            log.error("Error while creating announce", e);
            return new Notification[0];
        }
    }
    
    /**
     * The first event only serves to read the changed field names and look up config elements; a
     * fresh event bound to each element that passes checkFields is then sent with that element's
     * priority, if its diff is non-empty.
     */
    private void handleUpdatedNotifications(ChangeInfo change, List notifs) {
        INotificationEvent fakeNE = createNE("workitem-updated", change);
        List<String> changedFields = getChangedFields(fakeNE);
        List<Element> configElements = eventHandler.getConfigElements(fakeNE);
        for (Element element : configElements) {
            if (checkFields(element, changedFields)) {
                INotificationEvent event = createNE("workitem-updated", change, element);
                int priority = getPriority(element, Priorities.WORK_ITEM_UPDATED);
                createNonEmptyNotification(notifs, change.current, priority, event);
            }
        }
    }
    
    /**
     * Returns true when the object is not a work item or the element's "filter" attribute is
     * blank; otherwise runs the filter as a query restricted to this one work item and returns
     * whether it found the item.
     */
    public static boolean checkFilter(Element element, IPObject object) {
        String filter = element.getAttribute("filter");
        if (!(object instanceof IWorkItem) || filter == null || filter.trim().length() == 0) {
            return true;
        }
        
        IWorkItem wi = (IWorkItem) object;
        
        String projectId = wi.getObjectId().getContextId().getContextName();
        String workItemId = wi.getObjectId().getLocalId().getObjectName();
        
        
        // For project id "P", work item id "W-1" and filter "type:task" the query is id:"P/W-1"
        // AND type:task, so any hit means the item matches.
        StringBuilder query = new StringBuilder("id:\"");
        query.append(projectId).append('/').append(workItemId).append("\" AND ").append(filter);
        IPObjectList instances = object.getDataSvc().searchInstances(object.getPrototype(), query.toString(), null);
        if (instances.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * With changed fields [title, status]: fields="status, priority" removes status, size drops
     * from 2 to 1, so true; exceptFields="title,status" removes both, leaving 0, so false. Without
     * either attribute every change passes, and if both attributes are present only "fields" is
     * used.
     */
    private boolean checkFields(Element element, List<String> changedFileds) {
        // Works on a copy so removeAll never alters the caller's list, which is shared across all
        // config elements in a loop.
        List<String> changedFieldsTemp = new ArrayList<String>(changedFileds);
        
        if (element.hasAttribute(ATR_FIELDS)) {
            List<String> fields = getFields(element.getAttribute(ATR_FIELDS));
            int initialSize = changedFieldsTemp.size();
            changedFieldsTemp.removeAll(fields);
            if (initialSize != changedFieldsTemp.size()) {
                return true;
            } else {
                return false;
            }
        } else if (element.hasAttribute(ATR_EXCEPT_FIELDS)) {
            List<String> fields = getFields(element.getAttribute(ATR_EXCEPT_FIELDS));
            changedFieldsTemp.removeAll(fields);
            if (changedFieldsTemp.size() != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }
    
    /**
     * Falls back to an empty list when the event has no data or no change; with an empty list a
     * "fields" element never matches and an "exceptFields" element never matches either.
     */
    private List<String> getChangedFields(INotificationEvent updateEvent) {
        PObjectNotificationData nData = (PObjectNotificationData) updateEvent.getNotificationData();
        if (nData != null && nData.getChange() != null) {
            return nData.getChange().getChangedFields();
        } else {
            return new ArrayList<String>();
        }
    }
    
    /**
     * Splits on commas and trims each entry, so "a, b" yields [a, b]; an empty string yields a
     * single empty entry.
     */
    private List<String> getFields(String fields) {
        List<String> result = new ArrayList<String>();
        String[] split = fields.split(",");
        for (String field : split) {
            result.add(field.trim());
        }
        return result;
    }
    
    /**
     * Fires only when exactly one status is null or the two differ by equals; each config element
     * is then checked with the inherited matchesStatusFilter before a notification is built for
     * it.
     */
    private void handleStatusNotifications(ChangeInfo change, List notifs, @Nullable IStatusOpt before, @Nullable IStatusOpt after) {
        if ((before != null && !before.equals(after)) ||(after != null && !after.equals(before)) ) {
            String eventName = "workitem-status-changed";
            INotificationEvent statusNE = createNE(eventName, change);
            List<Element> configElements = eventHandler.getConfigElements(statusNE);
            for (Element configElement : configElements) {
                if (matchesStatusFilter(before, after, configElement)) {
                    int priority = getPriority(configElement, Priorities.WORK_ITEM_STATUS);
                    INotificationEvent statusEvent = createNE(eventName, change, configElement);
                    createNotification(notifs, change.current, priority, statusEvent, configElement);
                }
            }
        }
    }
    
    /**
     * Forwards to createNotification4eachConfigElement only when the event's change has at least
     * one diff, so link and update events with nothing to report are dropped; the data must be
     * IPObjectNotificationData or the cast fails.
     */
    private void createNonEmptyNotification(List notifs, IPObject obj, int priority, INotificationEvent updateNE) {
        INotificationData data = updateNE.getNotificationData();
        if (data != null) {
            IChange delta = ((IPObjectNotificationData) data).getChange();
            if (delta != null && delta.getDiffs() != null && delta.getDiffs().length != 0) {
                createNotification4eachConfigElement(notifs, obj, priority, updateNE);
            }
        }
    }
   
    
    /**
     * For a deletion the links are read from the item as it was before, otherwise from the item
     * after the change.
     */
    public void createLinkedWINotifications(List notifs, ChangeInfo change, boolean deletion) {
        createLinkedWINotifications(notifs, change, getLinkedMap(deletion ? (IWorkItem) change.before : (IWorkItem) change.after), deletion);
    }

    /**
     * Raises events for items that link to this one, then for items this one links to.
     */
    private void createLinkedWINotifications(List notifs, ChangeInfo change, Map allLinked, boolean deletion) {
        createLinkedWINotificationsDirect(notifs, change, deletion);
        createLinkedWINotificationsBack(notifs, change, allLinked);
    }
    
    /**
     * For every config element whose field rules pass, each entry of allLinked gets a
     * "backlinked-workitem-updated" event with that link's role, which may be null.
     */
    private void createLinkedWINotificationsBack(List notifs, ChangeInfo change, Map allLinked) {
        INotificationEvent fakeNE = createNE("backlinked-workitem-updated", change);
        List<String> changedFields = getChangedFields(fakeNE);
        List<Element> configElements = eventHandler.getConfigElements(fakeNE);
        for (Element element : configElements) {
            if (checkFields(element, changedFields)) {
                int priority = getPriority(element, Priorities.BACKLINKED_WORK_ITEM_UPDATED);
                Iterator iter = allLinked.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    IWorkItem linkedWI = (IWorkItem) entry.getKey();
                    String role = (String) entry.getValue();
                    INotificationEvent updateNE = createNE("backlinked-workitem-updated", role, linkedWI, change, element);
                    createNonEmptyNotification(notifs, change.current, priority, updateNE);
                }
            }
        }
    }
    
    /**
     * Walks the items holding links to this work item (its back links) and sends each a
     * "linked-workitem-updated" event with the role of that link, once per config element that
     * passes checkFields.
     */
    private void createLinkedWINotificationsDirect(List notifs, ChangeInfo change, boolean deletion) {
        IWorkItem wi = (IWorkItem) (deletion ? change.before : change.after);
        
        INotificationEvent fakeNE = createNE("linked-workitem-updated", change);
        List<String> changedFields = getChangedFields(fakeNE);
        List<Element> configElements = eventHandler.getConfigElements(fakeNE);
        for (Element element : configElements) {
            if (checkFields(element, changedFields)) {
                int priority = getPriority(element, Priorities.LINKED_WORK_ITEM_UPDATED);
                // Read again for every matching element, so with two elements each back-linked
                // item can get two events.
                Collection backLinkedWorkItems = wi.getLinkedWorkItemsStructsBack();
                for (Iterator iter = backLinkedWorkItems.iterator(); iter.hasNext();) {
                    ILinkedWorkItemStruct lws = (ILinkedWorkItemStruct) iter.next();
                    IWorkItem linkedWI = lws.getLinkedItem();
                    String role = lws.getLinkRole().getId();
                    INotificationEvent updateNE = createNE("linked-workitem-updated", role, linkedWI, change, element);
                    createNonEmptyNotification(notifs, change.current, priority, updateNE);
                }
            }
        }
    }
    
    /**
     * Returns an empty map for a null item; when one item is linked under several roles only the
     * role of the last struct seen is kept, since the item is the key.
     */
    public static Map getLinkedMap(IWorkItem wi) {
        Map linked = new HashMap();
        if (wi == null) {
            return linked;
        }
        
        Collection linkedWIs = wi.getLinkedWorkItemsStructsDirect();
        for (Iterator iter = linkedWIs.iterator(); iter.hasNext();) {
            ILinkedWorkItemStruct lws = (ILinkedWorkItemStruct) iter.next();
            IWorkItem linkedItem = lws.getLinkedItem();
            ILinkRoleOpt role = lws.getLinkRole();
            
            // we need only versioned work items
            linkedItem = (IWorkItem) linkedItem.getDataSvc().getVersionedInstance(linkedItem.getObjectId(), null);
            linked.put(linkedItem, role == null ? null : role.getId());
        }
        return linked;
    }
    
    /**
     * Sends one event for a single, already chosen config element; the object is re-read as its
     * versioned instance before the filter query and before its URI is used as the notification
     * key.
     */
    private void createNotification(List notifications, IPObject obj, int priority, INotificationEvent ne, Element el) {
        obj = obj.getDataSvc().getVersionedInstance(obj.getObjectId(), null);
        if (checkFilter(el, obj)) {
            String subject = getSubject(ne, el);
            IAnnouncement[] ann = eventHandler.handleEventPerUser(ne, subject, el);
            if (ann != null) {
                for (IAnnouncement announcement : ann) {
                    Notification not = new Notification(obj.getUri().toString(), priority, announcement);
                    notifications.add(not);
                }
            }
        }
    }
    
    /**
     * Unlike createNotification, looks up every config element itself, and for each one whose
     * filter passes builds a new NotificationEvent bound to that element, with the element's
     * priority or defPriority.
     */
    private void createNotification4eachConfigElement(List notifications, IPObject obj, int defPriority, INotificationEvent ne) {
        obj = obj.getDataSvc().getVersionedInstance(obj.getObjectId(), null);
        List<Element> configElements = eventHandler.getConfigElements(ne);
        for (Element element : configElements) {
            if (checkFilter(element, obj)) {
                int priority = getPriority(element, defPriority);
                INotificationEvent newNE = new NotificationEvent(ne.getId(), ne.getUserId(), ne.getNotificationData(), element);
                String subject = getSubject(newNE, element);
                IAnnouncement[] ann = eventHandler.handleEventPerUser(newNE, subject, element);
                if (ann != null) {
                    for (IAnnouncement announcement : ann) {
                        Notification not = new Notification(obj.getUri().toString(), priority, announcement);
                        notifications.add(not);
                    }
                }
            }
        }
    }
    

    /**
     * Sends nothing when the deleted work item sits in a document structure; otherwise raises a
     * single "workitem-deleted" event.
     */
    @Override
    @NotNull
    public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
        try {
            if (skipDeleteNotification((IWorkItem) change.before)) {
                return new Notification[0];
            }
            
            List<Notification> notifications = new ArrayList<Notification>();
            INotificationEvent event = createNE("workitem-deleted", change);
            createNotification4eachConfigElement(notifications, change.current, Priorities.WORK_ITEM_DELETED, event);

            Notification[] result = new Notification[notifications.size()];
            notifications.toArray(result);
            return result;
        } catch (Exception e) {
            log.error("Error while creating announce", e);
            return new Notification[0];
        }
    }
    
    /**
     * Returns true only when the item belongs to a resolvable module that holds a structure node
     * for it; an item without a module or with an unresolvable one is still notified.
     */
    private boolean skipDeleteNotification(IWorkItem workItem) {
        IModule document = workItem.getModule();
        if (document == null || document.isUnresolvable()) {
            return false;
        }
        if (document.getStructureNodeOfWI(workItem) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps the changed object as the event data's target while keeping the before and after
     * states of the change, so one change can produce events aimed at several linked items.
     */
    protected static INotificationEvent createNE(String name, String role, IPObject target, ChangeInfo change, Element configElement) {
        return new RoleAvareNotificationEvent(name, change.author, new PObjectNotificationData(change.author, target, change.before, change.after), role, configElement);
    }

    /**
     * Event that also matches config parameters by link role.
     */
    private static class RoleAvareNotificationEvent extends NotificationEvent {
        private String role;

        public RoleAvareNotificationEvent(String id, String userId, INotificationData data, String role, Element configElement) {
            super(id, userId, data, configElement);
            this.role = role;
        }
        
        /**
         * A "roles" parameter that is absent or splits into no entries, such as ",", matches any
         * role. Entries are compared as written, without trimming, so "parent,child" matches role
         * "child" and a null role never matches a listed value.
         */
        @Override
        public boolean matchesParams(Map params) {
            String roles = (String) params.get("roles");
            
            if (roles == null) {
                return true;
            }
            String[] rolesArr = roles.split(",");
            if (rolesArr.length == 0) {
                return true;
            }
            
            if (rolesArr.length == 1) {
                return rolesArr[0].equals(role);
            } else {
                Set rolesSet = new HashSet(Arrays.asList(rolesArr));
                return rolesSet.contains(role);
            }
        }
    };
    
    /**
     * Fills three sets as a side effect: removed approvals add the user's old status, changed ones
     * add three keys, and added ones add the new status; for example a user moving from "waiting"
     * to "approved" adds "waitingapproved", "FROMwaiting" and "TOapproved".
     */
    private boolean areApprovalsChanged(Collection before, Collection after, Set<String> approvalsChanged, Set<String> approvalsAdded, Set<String> approvalsRemoved) {
        boolean result = false;
        // A size difference alone marks a change, even if it comes only from unresolvable users,
        // whom the loops below skip; then all three sets can stay empty and no event follows.
        if (before.size() != after.size()) {
            result = true;
        }
        
        Iterator it = after.iterator();
        // Keyed by user id, so one user with several approvals keeps only the status of the last
        // one.
        Map<String, String> afterMap = new HashMap<String, String>();
        while(it.hasNext()) {
            IApprovalStruct app = (IApprovalStruct) it.next();
            if (app.getUser().isUnresolvable()) {
                continue;
            }
            
            String statusId = app.getStatus().getId();
            afterMap.put(app.getUser().getId(), statusId);
        }
        
        it = before.iterator();
        // clone for easy calculation of added approvals
        Map<String, String> clonedAfterMap = new HashMap<String, String>();
        clonedAfterMap.putAll(afterMap);
        
        while(it.hasNext()) {
            IApprovalStruct app = (IApprovalStruct) it.next();
            if (app.getUser().isUnresolvable()) {
                continue;
            }
            String statusAfter = afterMap.get(app.getUser().getId());
            String statusBefore = app.getStatus().getId(); 
            // The user has no approval after the change, so it counts as removed and is not
            // checked for a status change.
            if (statusAfter == null) {
                result = true;
                approvalsRemoved.add(statusBefore);
                continue;
            }
            
            clonedAfterMap.remove(app.getUser().getId());
            if (!statusAfter.equals(app.getStatus().getId())) {
                result = true;
                // add key 
                approvalsChanged.add(statusBefore + statusAfter);
                approvalsChanged.add("FROM" + statusBefore);
                approvalsChanged.add("TO" + statusAfter);
            }
        }
        
        // add new approvals
        approvalsAdded.addAll(clonedAfterMap.values());
        return result;
    }
    
    /**
     * Each handler reads only its own set and does nothing when that set is empty.
     */
    private void handleApprovalChanges(IWorkItem before, IWorkItem after, ChangeInfo change, List notifs) {
        Set<String> approvalsChanged = new HashSet<String>();
        Set<String> approvalsAdded = new HashSet<String>();
        Set<String> approvalsRemoved = new HashSet<String>();
        if (areApprovalsChanged(before.getApprovals(), after.getApprovals(), approvalsChanged, approvalsAdded, approvalsRemoved)) {
            handleAddedApproval(approvalsAdded, change, notifs);
            handleRemovedApproval(approvalsRemoved, change, notifs);
            handleChangedApproval(approvalsChanged, change, notifs);
        }
    }
    
    /**
     * An element with a "status" attribute fires only when an added approval has that status; an
     * element without it fires on any added approval.
     */
    private void handleAddedApproval(Set<String> approvalsAdded, ChangeInfo change, List notifs) {
        if (approvalsAdded.isEmpty() == false) {
            String eventName = "workitem-approval-added";
            INotificationEvent approvalNE = createNE(eventName, change);
            List<Element> configElements = eventHandler.getConfigElements(approvalNE);
            for (Element element : configElements) {
                int priority = getPriority(element, Priorities.WORK_ITEM_APPROVAL);
                boolean createEvent = false;
                if (element.hasAttribute("status")) {
                    String status = element.getAttribute("status");
                    if (approvalsAdded.contains(status)) {
                        createEvent = true;
                    }
                } else {
                    createEvent = true;
                }
                
                if (createEvent) {
                    approvalNE = createNE(eventName, change, element);
                createNotification(notifs, change.current, priority, approvalNE, element);
                }
            }
        }
    }
    
    /**
     * Same rule as for added approvals, matched against the old statuses of removed approvals.
     */
    private void handleRemovedApproval(Set<String> approvalsRemoved, ChangeInfo change, List notifs) {
        if (approvalsRemoved.isEmpty() == false) {
            String eventName = "workitem-approval-removed";
            INotificationEvent approvalNE = createNE(eventName, change);
            List<Element> configElements = eventHandler.getConfigElements(approvalNE);
            for (Element element : configElements) {
                int priority = getPriority(element, Priorities.WORK_ITEM_APPROVAL);
                boolean createEvent = false;
                if (element.hasAttribute("status")) {
                    String status = element.getAttribute("status");
                    if (approvalsRemoved.contains(status)) {
                        createEvent = true;
                    }
                } else {
                    createEvent = true;
                }
                
                if (createEvent) {
                    approvalNE = createNE(eventName, change, element);
                createNotification(notifs, change.current, priority, approvalNE, element);
                }
            }
        }
    }

    /**
     * Config attributes select which key to look up: both statusFrom and statusTo use their
     * concatenation, one of them uses its "FROM" or "TO" key, and neither fires on any change.
     */
    private void handleChangedApproval(Set<String> approvalsChanged, ChangeInfo change, List notifs) {
        if (approvalsChanged.isEmpty() == false) {
            String eventName = "workitem-approval-changed";
            INotificationEvent approvalNE = createNE(eventName, change);
            List<Element> configElements = eventHandler.getConfigElements(approvalNE);
            for (Element element : configElements) {
                int priority = getPriority(element, Priorities.WORK_ITEM_APPROVAL);
                boolean createEvent = false;
                if (element.hasAttribute("statusFrom") && element.hasAttribute("statusTo")) {
                    String statusFrom = element.getAttribute("statusFrom");
                    String statusTo = element.getAttribute("statusTo");
                    if (approvalsChanged.contains(statusFrom + statusTo)) {
                        createEvent = true;
                    }
                    
                } else if (element.hasAttribute("statusFrom")) {
                    String statusFrom = element.getAttribute("statusFrom");
                    if (approvalsChanged.contains("FROM" + statusFrom)) {
                        createEvent = true;
                    }
                    
                } else if (element.hasAttribute("statusTo")) {
                    String statusTo = element.getAttribute("statusTo");
                    if (approvalsChanged.contains("TO" + statusTo)) {
                        createEvent = true;
                    }
                } else {
                    createEvent = true;
                }
                
                if (createEvent) {
                    approvalNE = createNE(eventName, change, element);
                createNotification(notifs, change.current, priority, approvalNE, element);
                }
            }
        }
    }
    
    /**
     * The superclass filter runs first; the analysis then sees only what it left, and both filters
     * below remove from the same collection.
     */
    @Override 
    public void filterGroupedNotifications(@NotNull Collection<INotificationCreator.IChangeNotification> changeNotifications) {
        super.filterGroupedNotifications(changeNotifications);
        if (!changeNotifications.isEmpty()) {
            NotificationsAnalysis analysis = analyzeNotifications(changeNotifications);
            filterAutomatedTestCaseNotifications(changeNotifications, analysis);
            filterModuleWorkItemNotifications(changeNotifications, analysis);
        }
    }
    
    /**
     * Groups the creation notifications by first receiver; forget is called on every change once
     * it has been analyzed, whether or not it was a creation.
     */
    private NotificationsAnalysis analyzeNotifications(Collection<INotificationCreator.IChangeNotification> changeNotifications) {
        NotificationsAnalysis analysis = new NotificationsAnalysis();
        for (INotificationCreator.IChangeNotification changeNotification : changeNotifications) {
            ChangeInfo change = changeNotification.getChange();
            IWorkItem createdWorkItem = getCreatedWorkItem(change);
            if (createdWorkItem != null) {
                analyzeTestcaseNotifications(analysis, changeNotification, createdWorkItem);
                analyzeModuleNotifications(analysis, changeNotification, createdWorkItem);
            }
            change.forget();
        }
        return analysis;
    }
    
    /**
     * Collects creation notifications of automated test cases per receiver; a null receiver is a
     * valid HashMap key, so notifications without receivers share one group.
     */
    protected void analyzeTestcaseNotifications(NotificationsAnalysis analysis, INotificationCreator.IChangeNotification changeNotification, IWorkItem createdWorkItem) {
        if (isAutomatedTestCase(createdWorkItem)) {
            String receiver = getReceiver(changeNotification);
            Collection<INotificationCreator.IChangeNotification> notificationsForReceiver = analysis.createdAutomatedTestCaseNotificationsByReceiver.get(receiver);
            if (notificationsForReceiver == null) {
                notificationsForReceiver = new ArrayList<INotificationCreator.IChangeNotification>();
                analysis.createdAutomatedTestCaseNotificationsByReceiver.put(receiver, notificationsForReceiver);
            }
            notificationsForReceiver.add(changeNotification);
        }
    }
    
    /**
     * Groups creation notifications per receiver and per document, but only for items created in
     * the revision in which their document was first stored.
     */
    protected void analyzeModuleNotifications(NotificationsAnalysis analysis, INotificationCreator.IChangeNotification changeNotification, IWorkItem createdWorkItem) {
        IModule module = createdWorkItem.getModule();
        if (module != null && analysis.isModuleCreatedInSameRevision(module, changeNotification)) {
            String receiver = getReceiver(changeNotification);
            Map<IModule, Collection<INotificationCreator.IChangeNotification>> notificationsForReceiver = analysis.workItemsInCreatedModuleNotificationsByReceiver.get(receiver);
            if (notificationsForReceiver == null) {
                notificationsForReceiver = new LinkedHashMap<IModule, Collection<INotificationCreator.IChangeNotification>>();
                analysis.workItemsInCreatedModuleNotificationsByReceiver.put(receiver, notificationsForReceiver);
            }
            Collection<INotificationCreator.IChangeNotification> notificationsForModule = notificationsForReceiver.get(module);
            if (notificationsForModule == null) {
                notificationsForModule = new ArrayList<INotificationCreator.IChangeNotification>();
                notificationsForReceiver.put(module, notificationsForModule);
            }
            notificationsForModule.add(changeNotification);
            // Called after the module has served as a map key, so later lookups still use the same
            // instance.
            module.forget();
        }
    }
    
    /**
     * For each receiver, asks the test management service whether its count of created automated
     * test cases may be notified; if not, all of them are removed together and the count is
     * logged.
     */
    private void filterAutomatedTestCaseNotifications(Collection<INotificationCreator.IChangeNotification> changeNotifications, NotificationsAnalysis analysis) {
        for (Map.Entry<String, Collection<INotificationCreator.IChangeNotification>> entry : analysis.createdAutomatedTestCaseNotificationsByReceiver.entrySet()) {
            String receiver = entry.getKey();
            Collection<INotificationCreator.IChangeNotification> catNotifications = entry.getValue();
            int createdAutomatedTestCasesCount = catNotifications.size();
            if (!TestManagementService.notifyAboutCreatedAutomatedTestCases(createdAutomatedTestCasesCount)) {
                changeNotifications.removeAll(catNotifications);
                String msgFormat = "Notifications about %d created automated test cases were not sent to %s (maximum count of notifications about created automated test cases was exceeded)";
                log.info(String.format(msgFormat, createdAutomatedTestCasesCount, receiver));
            }
        }
    }
    
    /**
     * Same idea per receiver and per document: a document whose count of new work items is refused
     * loses all of those notifications, while other documents of the same receiver are judged on
     * their own counts.
     */
    private void filterModuleWorkItemNotifications(Collection<INotificationCreator.IChangeNotification> changeNotifications, NotificationsAnalysis analysis) {
        for (Map.Entry<String, Map<IModule, Collection<INotificationCreator.IChangeNotification>>> entry : analysis.workItemsInCreatedModuleNotificationsByReceiver.entrySet()) {
            String receiver = entry.getKey();
            Map<IModule, Collection<INotificationCreator.IChangeNotification>> workItemCreatedNotificationsByModule = entry.getValue();
            for (Map.Entry<IModule, Collection<INotificationCreator.IChangeNotification>> moduleEntry : workItemCreatedNotificationsByModule.entrySet()) {
                Collection<INotificationCreator.IChangeNotification> notifications = moduleEntry.getValue();               
                if (!TrackerService.notifyAboutWorkItemsInCreatedDocument(notifications.size())) { 
                    changeNotifications.removeAll(notifications);                
                    String msgFormat = "Notifications about %d work items created in a document were not sent to %s (maximum count of notifications about work items created in a document was exceeded)";
                    log.info(String.format(msgFormat, notifications.size(), receiver));
                }
            }
        }
    }
    
    /**
     * Only the first receiver is used as the group key; null when the announcement has none.
     */
    private String getReceiver(INotificationCreator.IChangeNotification changeNotification) {
        IAnnouncement announcement = changeNotification.getNotification().getAnnouncement();
        String[] receivers = announcement.getReceivers();
        return receivers != null && receivers.length > 0 ? receivers[0] : null;
    }
    
    /**
     * A change counts as a creation when there is no before state and the current object is a work
     * item.
     */
    private IWorkItem getCreatedWorkItem(ChangeInfo change) {
        if (change.current instanceof IWorkItem && change.before == null) {
            return (IWorkItem)change.current;
        }
        return null;
    }
    
    private boolean isAutomatedTestCase(IWorkItem workItem) {
        return testManagementService.isAutomatedTestCase(workItem);
    }
    
    /**
     * Per-call working state of filterGroupedNotifications; a new instance is made for each call,
     * so its revision cache does not outlive one batch.
     */
    private static class NotificationsAnalysis {
        Map<String, Collection<INotificationCreator.IChangeNotification>> createdAutomatedTestCaseNotificationsByReceiver = new HashMap<String, Collection<INotificationCreator.IChangeNotification>>();
        Map<String, Map<IModule, Collection<INotificationCreator.IChangeNotification>>> workItemsInCreatedModuleNotificationsByReceiver = new HashMap<String, Map<IModule, Collection<INotificationCreator.IChangeNotification>>>();

        /**
         * Caches the first revision of each module, including null when its history is empty, so
         * history is read at most once per module per analysis.
         */
        private Map<IModule, String> modulesFirstRevision = new HashMap<IModule, String>();

        /**
         * Returns false when the change or its revision metadata is missing; otherwise true if the
         * document's first revision is unknown or equals this change's revision name.
         */
        private boolean isModuleCreatedInSameRevision(IModule module, INotificationCreator.IChangeNotification changeNotification) {
            if (changeNotification.getChange() != null && changeNotification.getChange().revMeta != null) {
                String revision = changeNotification.getChange().revMeta.getName();
                String moduleFirstRevision = getModuleFirstRevision(module);
                // For a document first stored in revision "5", a change in revision "5" returns
                // true and a change in revision "6" returns false.
                if (moduleFirstRevision != null && !moduleFirstRevision.equals(revision)) {
                    // Do not notify about work items created in a module in another revision (except the first one).
                    return false;
                } else {
                    // First module revision or module first revision not available => do not filter.
                    return true;
                }
            }
            return false;
        }

        protected String getModuleFirstRevision(IModule module) {
            String moduleFirstRevision = modulesFirstRevision.get(module);
            // containsKey rather than a null check, so a module whose history was empty is not
            // looked up again.
            if (!modulesFirstRevision.containsKey(module)) {
                IPObjectList objectHistory = module.getDataSvc().getObjectHistory(module);
                if (!objectHistory.isEmpty()) {
                    IModule firstVersionOfModule = ((IModule) objectHistory.get(0));
                    moduleFirstRevision = firstVersionOfModule.getRevision();
                }
                modulesFirstRevision.put(module, moduleFirstRevision);
            }
            return moduleFirstRevision;
        }
    }
}
