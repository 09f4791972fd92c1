/*
 * Turns notification events into email announcements. The constructor builds two lookup maps from
 * contributions: target handlers keyed by XML tag name, and renderers keyed by event id. For each
 * event, a configuration element is taken from the call, from the event itself, or from the
 * repository notification config of the event's project context. The element's children are
 * resolved through the matching target handlers into user ids, and ids named under the "except"
 * child are then subtracted. For document events, users who cannot read the affected module are
 * dropped. The remaining ids become email addresses. The event's renderer then builds either one
 * announcement for all receivers or one per user, each stamped with the sender, subject prefix and
 * SMTP host from the global settings.
 */
package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.INotificationRenderer;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.psvn.core.notifications.ITarget;
import com.cydevia.psvn.core.notifications.NotificationSettings;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationEventHandler implements INotificationEventHandler {
    private static Logger log = Logger.getLogger(NotificationEventHandler.class);
    /**
     * Looked up once when the class is initialized, so the platform must be running before this
     * class is first loaded; getUser depends on it.
     */
    private static IProjectService projectService = PlatformContext.getPlatform()
            .lookupService(IProjectService.class);
    public static final String ATTR_TEMPLATE = "template";
    /**
     * Tag name of the element whose children name users to exclude. getTargetElements skips it,
     * and getExceptTargetElements reads only the first one found.
     */
    public static final String EXCEPT_CONFIG = "except";
    /**
     * Repository config id of the XML document holding per-event target rules. It is read in the
     * event's project context, or in the global "default" context when there is no project.
     */
    public static final String CONFIG_ID = "com.cydevia.psvn.event.notification.targets";
    /**
     * Config id of the NotificationSettings data, which getNotificationSettings always reads from
     * the global "default" context.
     */
    public static final String SMTP_CONFIG_ID = "com.cydevia.psvn.notification.settings";

    /**
     * Event ids for which canUserReceive checks module read access; getModule must be able to find
     * a module for each of them.
     */
    private static final Set<String> SECURITY_FILTERED_NOTIFICATIONS = new HashSet<String>(Arrays.asList(
            "document-created", "document-deleted", "document-updated", "document-commented", "document-comment-removed", "document-moved",
            "document-status-changed"));

    private final IRepositoryConfigService rcs;
    /**
     * Tag name to ITarget, and event id to INotificationRenderer; both are filled once in the
     * constructor and only read afterwards.
     */
    private final Map targets;
    private final Map renderers;

    public NotificationEventHandler(IRepositoryConfigService rcs, List targetConfig,
            Map renderersContrib) {
        this.rcs = rcs;
        targets = initTargets(targetConfig);
        renderers = initRenderers(renderersContrib);
    }

    /**
     * Keeps only values that implement INotificationRenderer. A bad contribution is logged and
     * dropped rather than failing construction, so its events later report a missing renderer
     * instead.
     */
    private Map initRenderers(Map renderersContrib) {
        Map r = new HashMap();
        Iterator iter = renderersContrib.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String eventId = (String) entry.getKey();
            Object contribRenderer = entry.getValue();
            if (contribRenderer instanceof INotificationRenderer) {
                r.put(eventId, contribRenderer);
            } else {
                log
                        .error("The contributed renderer does not implement INotificationRenderer, skipping. EventId:"
                                + eventId);
            }
        }
        return r;
    }

    /**
     * Keys each target by getTagName(), so a later contribution with the same tag replaces an
     * earlier one. Entries that are not ITarget are logged and skipped.
     */
    private Map initTargets(List targetConfig) {
        Map targets = new HashMap();
        Iterator iter = targetConfig.iterator();
        while (iter.hasNext()) {
            Object contribTarget = iter.next();
            if (contribTarget instanceof ITarget) {
                ITarget target = (ITarget) contribTarget;
                targets.put(target.getTagName(), target);
            } else {
                log.error("Invalid target contribution (does not implement ITarget): " + contribTarget);
            }
        }
        return targets;
    }

    @Override
    public Set getTargets() {
        // Read-only view of the registered tag names, backed by the map.
        return Collections.unmodifiableSet(targets.keySet());
    }

    @Override
    public IAnnouncement handleEvent(INotificationEvent event, String subject, Element configElement) {
        if (log.isDebugEnabled()) {
            log.debug("Handling notification event: " + event);
        }

        // An explicitly passed element wins; otherwise getConfigElement tries the event and then
        // the repository.
        if (configElement == null) {
            configElement = getConfigElement(event);
        }

        if (configElement == null) {
            log.warn("Missing configuration for eventId= " + event.getId());
            return null;
        }

        // Receivers are resolved before the renderer lookup, so an event with no receivers returns
        // null without logging a missing renderer.
        String[] targetEmails = getTargetEmails(event, configElement);

        if (targetEmails.length > 0) {
            INotificationRenderer renderer = (INotificationRenderer) renderers
                    .get(event.getId());

            if (renderer == null) {
                log.error("Unable to find notification renderer for eventId " + event.getId());
                return null;
            }

            try {
                Announcement announcement = renderer.createAnnouncement(event);
                if (announcement == null) {
                    return null;
                }
                // Settings are read from the repository again for every announcement.
                NotificationSettings settings = getNotificationSettings();
                announcement.setReceivers(targetEmails);
                announcement.setSender(settings.getSender());

                if (subject == null)
                    announcement.setSubject(settings.getSubjectPrefix() + announcement.getSubject());
                else
                    announcement.setSubject(subject);
                // The host property is only set when one is configured; otherwise the
                // announcement's properties are left as the renderer built them.
                if (settings.getSMTPHost() != null) {
                    announcement.getProperties().setProperty("mail.smtp.host", settings.getSMTPHost());
                }
                return announcement;
            } catch (Exception e) {
                // A renderer or settings failure aborts the whole call, and within handleEvents it
                // aborts the rest of the batch. Target lookup errors never reach here because
                // handleUsers logs them.
                throw new RuntimeException("Can't create/send announcement", e);
            }

        }

        return null;
    }

    /**
     * Fills targetUsers in place in three steps: it adds all includes, then removes the excepts,
     * then applies the security filter. Because excepts come after includes, an id named in both
     * is always removed. The filter applies only to ids that resolve to a resolvable user, so raw
     * addresses and unknown ids pass through unchanged.
     */
    private void getTargetUsers(INotificationEvent event, Element configElement, Set targetUsers) {

        Collection targetElements = getTargetElements(configElement);

        Collection exceptElements = getExceptTargetElements(configElement);

        handleUsers(event, targetUsers, targetElements, false);

        if (exceptElements.size() > 0)
            handleUsers(event, targetUsers, exceptElements, true);

        Set<String> omittedUsers = new LinkedHashSet<String>();
        // Removal goes through the iterator; calling remove on the set inside this loop would
        // throw ConcurrentModificationException.
        for (Iterator i = targetUsers.iterator(); i.hasNext();) {
            String id = (String) i.next();
            IUser user = getUser(id);
            if (user != null && !user.isUnresolvable()) {
                if (!canUserReceive(user, event)) {
                    omittedUsers.add(id);
                    i.remove();
                }
            }
        }
        if (!omittedUsers.isEmpty()) {
            log.info("These users will not receive notification because of security constraints: " + omittedUsers);
        }
    }

    /**
     * The tag name of each element selects its ITarget. If the target declares a parameter id,
     * that attribute of the element is passed along; it is null when absent. Unknown tags are
     * skipped, and exceptions from a target are logged so the remaining elements are still
     * processed.
     */
    private void handleUsers(INotificationEvent event, Set targetUsers, Collection targetElements, boolean remove) {
        Iterator iter = targetElements.iterator();

        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            String targetName = element.getTagName();
            ITarget target = (ITarget) targets.get(targetName);
            if (target == null) {
                log.error("Unable to find handler for target " + targetName + ", skipping.");
            } else {
                String paramValue = null;
                String paramId = target.getParamId();
                if (paramId != null) {
                    paramValue = DOMHelper.getAttributeValue(element,
                            paramId);
                }
                try {

                    if (remove)
                        targetUsers.removeAll(target.getNotificationTargets(event, paramValue));
                    else
                        targetUsers.addAll(target.getNotificationTargets(event, paramValue));

                } catch (Exception e) {
                    log.error("Exception while getting targets, skipping. [targetName=" + targetName
                            + ", paramValue=" + paramValue + "]", e);
                }
            }
        }
    }

    private Collection getExceptTargetElements(Element eventCfg) {

        // getElementsByTagName searches all descendants, so the first "except" element at any
        // depth is used. Only its direct element children are returned, and the result is an empty
        // list when none exists.
        NodeList exceptNodes = eventCfg.getElementsByTagName(EXCEPT_CONFIG);
        List result = new ArrayList();
        if (exceptNodes.getLength() > 0) {
            Node exceptConfig = exceptNodes.item(0);
            NodeList nodes = exceptConfig.getChildNodes();

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element)
                    result.add(node);
            }
            return result;
        }
        return result;

    }

    @Override
    public IAnnouncement[] handleEventPerUser(INotificationEvent event, String subject, Element configElement) {
        if (log.isDebugEnabled()) {
            log.debug("Handling notification event: " + event);
        }

        Set targetUsers = new HashSet();
        if (configElement == null) {
            configElement = getConfigElement(event);
        }

        if (configElement == null) {
            log.warn("Missing configuration for eventId= " + event.getId());
            return null;
        }

        getTargetUsers(event, configElement, targetUsers);

        if (targetUsers.size() > 0) {
            INotificationRenderer renderer = (INotificationRenderer) renderers
                    .get(event.getId());

            if (renderer == null) {
                log.error("Unable to find notification renderer for eventId " + event.getId());
                return null;
            }
            List announcements = new ArrayList();
            for (Iterator it = targetUsers.iterator(); it.hasNext();) {
                String userID = (String) it.next();
                Announcement announcement = null;
                try {
                    IUser user = getUser(userID);

                    String email = null;
                    // A resolvable user with notifications enabled gives their stored email. When
                    // that check fails, an id containing "@" is used directly as the address.
                    if (user != null && !user.isUnresolvable() && !user.hasDisabledNotifications()) {
                        email = user.getEmail();
                    } else if (userID.contains("@")) {
                        email = userID;
                    }

                    // A missing or blank address means the renderer is never called for this id.
                    if (email != null && email.trim().length() > 0) {
                        announcement = renderer.createAnnouncement(event, userID);
                        if (announcement == null) {
                            // The continue also skips the add below, so a renderer can suppress a
                            // single user by returning null.
                            continue;
                        }
                        NotificationSettings settings = getNotificationSettings();
                        announcement.setReceivers(new String[] {
                                email
                        });
                        announcement.setSender(settings.getSender());

                        if (subject == null)
                            announcement.setSubject(settings.getSubjectPrefix() + announcement.getSubject());
                        else
                            announcement.setSubject(subject);
                        if (settings.getSMTPHost() != null) {
                            announcement.getProperties().setProperty("mail.smtp.host", settings.getSMTPHost());
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Can't create/send announcement", e);
                }
                if (announcement != null) {
                    announcements.add(announcement);
                }

            }
            // Order follows HashSet iteration of the user ids and is therefore unspecified.
            Announcement[] ans = new Announcement[announcements.size()];
            announcements.toArray(ans);
            return ans;

        }

        return null;
    }

    /**
     * Precedence is the event's own config first, then the first matching repository element. On a
     * miss it warns and returns null, and the callers then warn a second time.
     */
    private Element getConfigElement(INotificationEvent event) {
        Element configElement = null;
        if (event.getConfig() != null) {
            configElement = event.getConfig();
        } else {
            List<Element> configElements = null;
            configElements = getConfigElements(event);

            if (configElements == null || configElements.size() == 0) {
                log.warn("Missing configuration for eventId= " + event.getId());
                return null;
            }
            configElement = configElements.get(0);
        }
        if (configElement == null) {
            log.warn("Missing configuration for eventId= " + event.getId());
            return null;
        }
        return configElement;
    }

    private IUser getUser(String id) {
        return projectService.getUser(id);
    }

    @Override
    public NotificationSettings getNotificationSettings() {
        // Always uses the global default context, whatever the event's project. The cast assumes
        // the stored data is a NotificationSettings.
        IConfig readConfiguration = rcs.getReadConfiguration(SMTP_CONFIG_ID, ContextId.getGlobalContextId("default"));
        return (NotificationSettings) readConfiguration.getData();
    }

    @Override
    public List<Element> getConfigElements(INotificationEvent event) {

        List result = new ArrayList();

        // check if a specific configuration has been defined
        // (for special cases)
        if (event.getConfig() != null) {
            result.add(event.getConfig());
            return result;
        }

        // find target contexts
        IProject project = event.getNotificationData().getProject();

        IContextId ctxId;
        if (project != null)
            ctxId = project.getContextId();
        else
            ctxId = ContextId.getGlobalContextId("default");

        // retrieve the configuration from the repository
        Document cfgDoc;
        // Any repository failure is treated as "no config": it is logged and an empty list is
        // returned, so handleEvent then returns null.
        try {
            cfgDoc = (Document) rcs.getReadConfiguration(CONFIG_ID,
                    ctxId).getData();
        } catch (Exception e) {
            log.error("Unable to determine notification config, ignoring notifications!", e);
            return result;
        }

        if (cfgDoc == null) {
            log
                    .error("Unable to determine notification config for " + ctxId
                            + ", ignoring notifications!");
            return result;
        }

        // find corresponding targets config by looping through the
        // docs elements and try to match the query attributes
        Element root = cfgDoc.getDocumentElement();

        List cfgElems = DOMHelper.getContainedElements(root, event
                .getId());
        Iterator iter = cfgElems.iterator();
        while (iter.hasNext()) {
            Element elm = (Element) iter.next();
            if (event.matchesParams(DOMHelper.getAttributes(elm))) {
                result.add(elm);
            }
        }

        return result;

    }

    @Override
    public List<Element> getConfigElements(String eventId, IProject project) {

        // find target contexts
        IContextId ctxId;
        if (project != null)
            ctxId = project.getContextId();
        else
            ctxId = ContextId.getGlobalContextId("default");

        // retrieve the configuration from the repository
        Document cfgDoc;
        try {
            cfgDoc = (Document) rcs.getReadConfiguration(CONFIG_ID,
                    ctxId).getData();
        } catch (Exception e) {
            log.error("Unable to determine notification config, ignoring notifications!", e);
            return null;
        }

        if (cfgDoc == null) {
            log
                    .error("Unable to determine notification config for " + ctxId
                            + ", ignoring notifications!");
            return null;
        }

        // find corresponding targets config elements for the event
        Element root = cfgDoc.getDocumentElement();
        return DOMHelper.getContainedElements(root, eventId);

    }

    /**
     * Direct element children other than "except"; text and whitespace nodes are dropped. Each tag
     * name later selects an ITarget in handleUsers.
     */
    private Collection getTargetElements(Element eventCfg) {
        NodeList nodes = eventCfg.getChildNodes();
        List result = new ArrayList(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && !EXCEPT_CONFIG.equals(node.getNodeName()))
                result.add(node);
        }
        return result;
    }

    @Override
    public IAnnouncement[] handleEvents(List events) {

        List announcements = new ArrayList();
        for (Iterator iter = events.iterator(); iter.hasNext();) {
            INotificationEvent event = (INotificationEvent) iter.next();
            IAnnouncement ans = handleEvent(event, null, null);
            if (ans != null) {
                announcements.add(ans);
            }
        }

        IAnnouncement[] result = new IAnnouncement[announcements.size()];
        announcements.toArray(result);
        return result;
    }

    @Override
    public String[] getTargetEmails(INotificationEvent event, Element configElement) {
        Set targetUsers = new HashSet();
        Set<String> receiversList = new LinkedHashSet<String>();

        getTargetUsers(event, configElement, targetUsers);

        for (Iterator it = targetUsers.iterator(); it.hasNext();) {

            String next = (String) it.next();
            IUser user = getUser(next);
            if (user != null && !user.isUnresolvable() && !user.hasDisabledNotifications()) {
                String email = user.getEmail();
                if (email != null && email.trim().length() > 0) {
                    receiversList.add(email);
                }
            } else if (next != null && next.contains("@"))
                receiversList.add(next);

        }

        return receiversList.toArray(new String[receiversList.size()]);
    }

    /**
     * Only events listed in SECURITY_FILTERED_NOTIFICATIONS are checked. Their notification data
     * must be IPObjectNotificationData, or the cast fails.
     */
    private boolean canUserReceive(IUser user, INotificationEvent event) {
        String eventId = event.getId();
        if (SECURITY_FILTERED_NOTIFICATIONS.contains(eventId)) {
            IModule module = getModule((IPObjectNotificationData) event.getNotificationData(), eventId);
            return ModuleUtils.canUserReadModule(module, user.getId());
        }
        return true;
    }

    /**
     * For delete, comment-removed and moved events the before state is used; for the other events
     * the current target is used. A module comment resolves to its owning module, and any other
     * object is cast directly to IModule.
     */
    private static IModule getModule(IPObjectNotificationData data, String eventId) {
        IPObject target = !"document-deleted".equals(eventId) && !"document-comment-removed".equals(eventId)
                && !"document-moved".equals(eventId) ? data.getTargetObject() : data.getBefore();
        return target instanceof IModuleComment ? ((IModuleComment) target).getModule() : (IModule) target;
    }

}
