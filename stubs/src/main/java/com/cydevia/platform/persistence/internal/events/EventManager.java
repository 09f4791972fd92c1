// Stand-in for the host platform: once startEventProcessing() ran, hands each committed change to the
// notification creator bound for its prototype (MapBinder<String, INotificationCreator> in the global
// injector), all notifications of one commit to the creators' filterGroupedNotifications, and each
// remaining announcement to the platform's IAnnouncerService.
package com.cydevia.platform.persistence.internal.events;

import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.INotificationCreator;
import com.cydevia.platform.persistence.notifications.INotificationCreator.IChangeNotification;
import com.cydevia.platform.persistence.notifications.Notification;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EventManager {
    private static final Logger log = Logger.getLogger(EventManager.class);
    private volatile boolean processing;

    public void startEventProcessing() {
        processing = true;
        log.info("Event processing started");
    }

    /** Delivers the changes of one commit (nothing before startEventProcessing). */
    public void process(List<ChangeInfo> changes) {
        if (!processing || changes.isEmpty()) {
            return;
        }
        Map<String, INotificationCreator> creators;
        try {
            creators = GuicePlatform.getGlobalInjector().getInstance(Key.get(new TypeLiteral<Map<String, INotificationCreator>>() {
            }));
        } catch (RuntimeException e) {
            log.error("No notification creators are registered", e);
            return;
        }
        List<IChangeNotification> all = new ArrayList<IChangeNotification>();
        Set<INotificationCreator> used = new LinkedHashSet<INotificationCreator>();
        for (ChangeInfo change : changes) {
            String prototype = (change.after != null ? change.after : change.before).getPrototype().getName();
            INotificationCreator creator = creators.get(prototype);
            if (creator == null) {
                continue;
            }
            try {
                Notification[] notifications = change.before == null ? creator.createCreationAnnounces(change)
                        : change.after == null ? creator.createDeletionAnnounces(change) : creator.createModificationAnnounces(change);
                for (Notification n : notifications) {
                    all.add(new IChangeNotification() {
                        public ChangeInfo getChange() {
                            return change;
                        }

                        public Notification getNotification() {
                            return n;
                        }
                    });
                }
                used.add(creator);
            } catch (RuntimeException e) {
                log.error("Notification creator of " + prototype + " failed for " + change.current.getUri(), e);
            }
        }
        for (INotificationCreator creator : used) {
            try {
                creator.filterGroupedNotifications(all);
            } catch (RuntimeException e) {
                log.error("Filtering notifications failed", e);
            }
        }
        IAnnouncerService announcer = PlatformContext.getPlatform().lookupService(IAnnouncerService.class);
        for (IChangeNotification cn : all) {
            IAnnouncement a = cn.getNotification().getAnnouncement();
            try {
                announcer.announce(a);
            } catch (RuntimeException e) {
                log.error("Delivery of '" + a.getSubject() + "' failed", e);
            }
        }
    }
}
