/*
 * Drives builds through the shared data store and checks two things. Finishing a build sends
 * build-finished and project-built once. A later update re-announces that build only after enough
 * other builds have finished to push it out of the creator's memory. build() creates an unfinished
 * build with OK status whose stamp equals its id, finish() sets finishTime, and sent() drains the
 * outgoing messages.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.ds;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.sent;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.targets;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.user;
import static org.junit.Assert.assertEquals;

import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost;

import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Finished builds, announced once while the creator remembers them. */
public class BuildNotificationCreatorTest {
    /**
     * Created once for project P with label Server, which fills $BUILD_ARTIFACT_LABEL$.
     */
    private static IPObject artifact;

    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
        targets("<build-finished subject='$BUILD_STAMP$ $BUILD_STATUS$: $BUILD_ARTIFACT_LABEL$ of $BUILD_PROJECT_NAME$ by $BUILD_BY_NAME$'>"
                + "<single-user user-id='bob'/></build-finished><project-built><single-user user-id='carol'/></project-built>");
        artifact = ds.create("alice", "BuildArtifact", "P", "server", "label", "Server", "groupEntity", ds.getInstanceByUri("Project:P/P"));
    }

    private static IPObject build(String id, String descriptor) {
        return ds.create("alice", "Build", "P", id, "buildArtifact", artifact, "author", user("alice"), "buildStamp", id,
                "buildDescriptorName", descriptor, "buildStatus", IBuildStatus.of(IBuildStatus.Type.OK));
    }

    private static IPObject finish(IPObject build) {
        return ds.update("alice", build, "finishTime", new Date());
    }

    @Test
    public void finishedBuildIsAnnouncedOnce() {
        IPObject build = build("B-1", "nightly");
        // Creating a build without a finishTime sends nothing.
        assertEquals(List.of(), sent());
        build = finish(build);
        // project-built has no subject attribute, so a default subject naming the user is used.
        assertEquals(List.of("B-1 OK: Server of Project P by ALICE -> bob@localhost", "[Cydevia] Project built [by alice] -> carol@localhost"), sent());
        // Updating an already announced build sends nothing. So does finishing one with no
        // descriptor name, or updating one that has not finished.
        ds.update("alice", build, "log", "kept");
        finish(build("B-2", null));
        ds.update("alice", build("B-3", "nightly"), "log", "running");
        assertEquals(List.of(), sent());
    }

    @Test
    public void aBuildForgottenAfterTwentyOthersIsAnnouncedAgain() {
        IPObject build = finish(build("F-0", "nightly"));
        for (int i = 1; i <= 20; i++) {
            finish(build("F-" + i, "nightly"));
        }
        // Discards the 42 messages sent for the 21 finished builds, two per build.
        sent();
        ds.update("alice", build, "log", "again");
        // F-0 is announced again with both messages once twenty later builds have finished.
        assertEquals(2, sent().size());
    }
}
