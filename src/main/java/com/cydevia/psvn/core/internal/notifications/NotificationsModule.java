/*
 * Wires the notifications into Guice. configure maps each of the two configuration ids to its file
 * path in the named locations map, and the @ProvidesIntoMap methods contribute a data handler
 * under the same two ids, so each id has both a file and a parser. One singleton event handler is
 * built from nineteen target instances and a renderer per event id. Every creator, keyed by an
 * object prototype name, receives that same handler instance.
 */
package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.notifications.INotificationCreator;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.psvn.core.internal.notifications.config.NotificationSettingsDataHandler;
import com.cydevia.psvn.core.internal.notifications.config.NotificationTargetsDataHandler;
import com.cydevia.psvn.core.internal.notifications.creators.AttachmentNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.BuildNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.CommentNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.DocumentSignatureNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.ModuleCommentNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.ModuleNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.PlanNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.RevisionNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.TestRunNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.UserNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.WorkRecordNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.creators.WorkitemNotificationCreator;
import com.cydevia.psvn.core.internal.notifications.targets.AffectedApprovalTarget;
import com.cydevia.psvn.core.internal.notifications.targets.AffectedUserTarget;
import com.cydevia.psvn.core.internal.notifications.targets.AllApproveesTarget;
import com.cydevia.psvn.core.internal.notifications.targets.AllCommentersTarget;
import com.cydevia.psvn.core.internal.notifications.targets.AssigneeTarget;
import com.cydevia.psvn.core.internal.notifications.targets.AwaitedApproveesTarget;
import com.cydevia.psvn.core.internal.notifications.targets.CommentThreadParticipantTarget;
import com.cydevia.psvn.core.internal.notifications.targets.CurrentAuthorTarget;
import com.cydevia.psvn.core.internal.notifications.targets.CurrentUserTarget;
import com.cydevia.psvn.core.internal.notifications.targets.GlobalRoleTarget;
import com.cydevia.psvn.core.internal.notifications.targets.NewAssigneesTarget;
import com.cydevia.psvn.core.internal.notifications.targets.OldAssigneesTarget;
import com.cydevia.psvn.core.internal.notifications.targets.ProjectLeadTarget;
import com.cydevia.psvn.core.internal.notifications.targets.ProjectMembersTarget;
import com.cydevia.psvn.core.internal.notifications.targets.ProjectRoleTarget;
import com.cydevia.psvn.core.internal.notifications.targets.SingleEmailTarget;
import com.cydevia.psvn.core.internal.notifications.targets.SingleUserTarget;
import com.cydevia.psvn.core.internal.notifications.targets.VotersTarget;
import com.cydevia.psvn.core.internal.notifications.targets.WatchersTarget;
import com.cydevia.psvn.core.notifications.DummyNotificationRenderer;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.ProvidesIntoMap;
import com.google.inject.multibindings.StringMapKey;
import com.google.inject.name.Names;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the notifications with the platform (found through ServiceLoader): the event handler with
 * all targets and a plain-text renderer per event id, one creator per object prototype, and the data
 * handlers of the targets configuration and the settings with their files under a context's
 * .cydevia/notifications/ folder.
 */
public class NotificationsModule extends AbstractModule {
    /**
     * Paths relative to a configuration context; the test host writes its targets and settings
     * files to these same relative paths under the repository root.
     */
    public static final String TARGETS_FILE = ".cydevia/notifications/targets.xml";
    public static final String SETTINGS_FILE = ".cydevia/notifications/settings.xml";

    /**
     * Every event id that the creators raise.
     */
    static final String[] EVENT_IDS = {"workitem-created", "workitem-linked", "workitem-assigned", "workitem-status-changed",
            "workitem-approval-added", "workitem-approval-removed", "workitem-approval-changed", "linked-workitem-updated",
            "backlinked-workitem-updated", "workitem-updated", "workitem-deleted", "workitem-commented", "workitem-comment-removed",
            "workitem-attachment-added", "workitem-attachment-removed", "workitem-attachment-updated", "workitem-workrecord-added",
            "workitem-workrecord-removed", "workitem-vote-added", "workitem-vote-removed", "workitem-watcher-added",
            "workitem-watcher-removed", "document-created", "document-updated", "document-moved", "document-status-changed",
            "document-deleted", "document-commented", "document-comment-removed", "module-created", "module-updated",
            "module-deleted", "build-finished", "project-built", "revision-linked", "testrun-finished", "testrun-status-changed",
            "testrun-updated", "testrun-deleted", "plan-created", "plan-updated", "plan-status-changed", "plan-workitem-added",
            "plan-workitem-removed", "plan-deleted", "user-created", "user-updated", "user-deleted"};

    @Override
    protected void configure() {
        // The map is qualified by the LOCATIONS name, so other modules can add entries to the same
        // map; by Guice's default a key added twice fails when the injector is created.
        MapBinder<String, String> files = MapBinder.newMapBinder(binder(), String.class, String.class,
                Names.named(IRepositoryConfigService.LOCATIONS));
        // These keys must equal the @StringMapKey values of targetsDataHandler and
        // settingsDataHandler below, or a configuration would have a file and no parser, or a
        // parser and no file.
        files.addBinding(NotificationEventHandler.CONFIG_ID).toInstance(TARGETS_FILE);
        files.addBinding(NotificationEventHandler.SMTP_CONFIG_ID).toInstance(SETTINGS_FILE);
    }

    @Provides
    @Singleton
    INotificationEventHandler eventHandler(IRepositoryConfigService rcs, IProjectService ps, ISecurityService ss) {
        // Each id in EVENT_IDS gets its own plain-text renderer; an event id left out of that
        // array gets no entry in this map.
        Map renderers = new HashMap();
        for (String eventId : EVENT_IDS) {
            renderers.put(eventId, new DummyNotificationRenderer());
        }
        // NotificationEventHandlerTest asserts that getTargets() reports 19 tags, so adding or
        // removing a target here must change that test too; only the targets that resolve users,
        // roles or members receive the project or security service.
        return new NotificationEventHandler(rcs, Arrays.asList(new AffectedApprovalTarget(), new AffectedUserTarget(),
                new AllApproveesTarget(), new AllCommentersTarget(), new AssigneeTarget(), new AwaitedApproveesTarget(),
                new CommentThreadParticipantTarget(), new CurrentAuthorTarget(), new CurrentUserTarget(ps),
                new GlobalRoleTarget(ss, ps), new NewAssigneesTarget(), new OldAssigneesTarget(), new ProjectLeadTarget(),
                new ProjectMembersTarget(ss, ps), new ProjectRoleTarget(ss, ps), new SingleEmailTarget(),
                new SingleUserTarget(ps), new VotersTarget(), new WatchersTarget()), renderers);
    }

    /**
     * Contributes to the String-keyed IDataHandler map; the key ties this parser to the targets
     * file bound in configure.
     */
    @ProvidesIntoMap
    @StringMapKey(NotificationEventHandler.CONFIG_ID)
    @Singleton
    IDataHandler targetsDataHandler() {
        return new NotificationTargetsDataHandler();
    }

    /**
     * Same pairing for the settings file, which NotificationSettings reads from its root element's
     * attributes.
     */
    @ProvidesIntoMap
    @StringMapKey(NotificationEventHandler.SMTP_CONFIG_ID)
    @Singleton
    IDataHandler settingsDataHandler() {
        return new NotificationSettingsDataHandler();
    }

    /**
     * Creators are keyed by prototype name, the same strings the tests pass to the data service
     * ("WorkItem", "Module", "User" and so on).
     */
    @ProvidesIntoMap
    @StringMapKey("WorkItem")
    @Singleton
    INotificationCreator workItem(INotificationEventHandler h) {
        return new WorkitemNotificationCreator(h);
    }

    /**
     * Comment, attachment, work-record and document-signature creators also receive the repository
     * service; the others get only the handler.
     */
    @ProvidesIntoMap
    @StringMapKey("Comment")
    @Singleton
    INotificationCreator comment(INotificationEventHandler h, IRepositoryService rs) {
        return new CommentNotificationCreator(h, rs);
    }

    @ProvidesIntoMap
    @StringMapKey("Attachment")
    @Singleton
    INotificationCreator attachment(INotificationEventHandler h, IRepositoryService rs) {
        return new AttachmentNotificationCreator(h, rs);
    }

    @ProvidesIntoMap
    @StringMapKey("WorkRecord")
    @Singleton
    INotificationCreator workRecord(INotificationEventHandler h, IRepositoryService rs) {
        return new WorkRecordNotificationCreator(h, rs);
    }

    @ProvidesIntoMap
    @StringMapKey("Module")
    @Singleton
    INotificationCreator module(INotificationEventHandler h) {
        return new ModuleNotificationCreator(h);
    }

    @ProvidesIntoMap
    @StringMapKey("ModuleComment")
    @Singleton
    INotificationCreator moduleComment(INotificationEventHandler h) {
        return new ModuleCommentNotificationCreator(h);
    }

    @ProvidesIntoMap
    @StringMapKey("DocumentWorkflowSignature")
    @Singleton
    INotificationCreator documentSignature(INotificationEventHandler h, IRepositoryService rs) {
        return new DocumentSignatureNotificationCreator(h, rs);
    }

    @ProvidesIntoMap
    @StringMapKey("Build")
    @Singleton
    INotificationCreator build(INotificationEventHandler h) {
        return new BuildNotificationCreator(h);
    }

    /**
     * The tracker service is looked up through PlatformContext rather than injected, so the
     * platform must already be initialized when Guice builds this singleton; the test host calls
     * initPlatform before creating the GuicePlatform.
     */
    @ProvidesIntoMap
    @StringMapKey("Revision")
    @Singleton
    INotificationCreator revision(INotificationEventHandler h) {
        return new RevisionNotificationCreator(h, PlatformContext.getPlatform().lookupService(ITrackerService.class));
    }

    @ProvidesIntoMap
    @StringMapKey("TestRun")
    @Singleton
    INotificationCreator testRun(INotificationEventHandler h) {
        return new TestRunNotificationCreator(h);
    }

    @ProvidesIntoMap
    @StringMapKey("Plan")
    @Singleton
    INotificationCreator plan(INotificationEventHandler h) {
        return new PlanNotificationCreator(h);
    }

    @ProvidesIntoMap
    @StringMapKey("User")
    @Singleton
    INotificationCreator user(INotificationEventHandler h) {
        return new UserNotificationCreator(h);
    }
}
