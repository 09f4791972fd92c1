/*
 * Turns build modifications into notifications once a build has a finish time and a build
 * descriptor name. Creation and deletion of a build produce nothing. Each such build is announced
 * once. On a cluster, the first successful tryPut of the build stamp into a shared cluster map
 * store decides which call proceeds. Otherwise a local list of the last 20 processed builds
 * filters repeats. An announced build yields a "build-finished" notification per configuration
 * element plus one extra "project-built" notification.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.NotificationEvent;
import com.cydevia.psvn.core.internal.notifications.PObjectNotificationData;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Creates notifications for finished builds.
 */
public class BuildNotificationCreator extends AbstractNotificationCreator
{

  private static final Logger log = Logger.getLogger(BuildNotificationCreator.class);

  /**
   * Most recently processed builds, oldest first, capped at 20 entries by canProcess; it is used
   * only when not running on a cluster.
   */
  private final LinkedList processed = new LinkedList();
  /**
   * Created only in cluster mode; tracks processed build stamps across nodes.
   */
  private ClusterMapStore<String> processedCluster;
  private ClusterService clusterService = null;

  public BuildNotificationCreator(INotificationEventHandler eventHandler) {
    super(eventHandler);
    // Without an initialized platform there is no cluster service, and the creator falls back to
    // the local list.
    if (PlatformContext.isInitialized()) {
      clusterService = PlatformContext.getPlatform().lookupService(ClusterService.class);
    }
    if (isCluster()) {
      String clusterId = clusterService.info().getCluster().getId();
      ILocation zkPath = clusterService.store().location().cluster(clusterId).buildsNotifications();
      processedCluster = clusterService.store().createMapStore(zkPath);
      // The store is told to clean up its entries automatically, with timings of 5 and 9 minutes,
      // so stamps do not pile up.
      processedCluster.setAutoCleanupEntries(5L, 9L, TimeUnit.MINUTES);
    }
  }

  @Override
  @NotNull
  public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
    // we don't publish any notifications when a build is created
    return NO_NOTIFICATIONS;
  }

  @Override
  @NotNull
  public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
    // we don't publish any notifications when a build is deleted
    return NO_NOTIFICATIONS;
  }

   private boolean isCluster() {
     if (clusterService != null && clusterService.isCluster()) {
       return true;
     }
     return false;
   }

  /**
   * @param build the build to check
   * @return true if notifications for the build should be processed, false otherwise.
   */
  private boolean canProcess(@NotNull IBuild build) {
    if (isCluster()) {
      // Proceeds only when the store accepts the build stamp as a new key. A missing store means
      // the build is never announced.
      if (processedCluster != null && processedCluster.tryPut(build.getBuildStamp(), null)) {
        return true;
      }
      return false;
    }
    // Membership relies on IBuild equality; a build that dropped out of the 20-entry window can be
    // announced again.
    boolean alreadyProcessed = processed.contains(build);
    if (!alreadyProcessed) {
      processed.addLast(build);
      if (processed.size() > 20) processed.removeFirst();
    }

    return !alreadyProcessed;
  }

  private Notification[] createBuildNotification(IBuild build) {
    // The author's local object name is used as the user id of both events.
    String userId = build.getAuthor().getLocalId().getObjectName();
    List notifs = new ArrayList();
    INotificationEvent cEvent = new NotificationEvent("build-finished",
                                                      userId,
                                                      new PObjectNotificationData(userId,
                                                                                  build,
                                                                                  null,
                                                                                  build));
    addNotificationPerConfigElement(cEvent, build.getUri()
                                                 .toString(),
                                    Priorities.BUILD_FINISHED,
                                    notifs);
    // legacy "project-built" notification
    addNotification(build.getUri()
                         .toString(),
                    Priorities.PROJEC_BUILT,
                    new NotificationEvent("project-built",
                                          userId,
                                          new PObjectNotificationData(userId,
                                                                      build,
                                                                      null,
                                                                      build)),
                    notifs,
                    null
                   );
    return (Notification[])notifs.toArray(new Notification[notifs.size()]);
  }

  @Override
  @NotNull
  public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
    IBuild build = (IBuild)change.after;
    if (log.isDebugEnabled()) {
      log.debug("Build: " + build.getBuildStamp() + "\n  finish: " + build.getFinishTime());
    }
    // A build without a finish time, or without a descriptor name, is skipped without being
    // recorded, so a later update can still announce it.
    if (build.getFinishTime() != null) {
      // finished build
      if (build.getBuildDescriptorName() != null) {
        if (canProcess(build)) {
          return createBuildNotification(build);
        } else {
          if (log.isDebugEnabled()) {
            log.debug("Ignoring event, notification already processed for the build. build = " + build);
          }
          return NO_NOTIFICATIONS;
        }
      } else {
        return NO_NOTIFICATIONS;
      }
    } else {
      return NO_NOTIFICATIONS;
    }
  }

}
