// Stand-in for the host platform: one committed change of an object (before/after versions, author, revision).
package com.cydevia.platform.persistence.notifications;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IRevision;

import org.jetbrains.annotations.Nullable;

public class ChangeInfo {
    /** The version before the commit; null for a creation. */
    @Nullable
    public final IPObject before;
    /** The version of the commit; null for a deletion. */
    @Nullable
    public final IPObject after;
    /** The object as it is now (unresolvable when deleted). */
    public final IPObject current;
    /** Id of the user who committed. */
    public final String author;
    /** The commit's revision. */
    public final IRevision revMeta;

    public ChangeInfo(@Nullable IPObject before, @Nullable IPObject after, IPObject current, String author, IRevision revMeta) {
        this.before = before;
        this.after = after;
        this.current = current;
        this.author = author;
        this.revMeta = revMeta;
    }

    /** The same commit seen on another object, between two revisions. */
    public static ChangeInfo create(ChangeInfo change, IPObject object, @Nullable String beforeRev, @Nullable String afterRev) {
        return new ChangeInfo(beforeRev == null ? null : getResolvedObjectOrNull(object, beforeRev),
                afterRev == null ? null : getResolvedObjectOrNull(object, afterRev),
                object.getDataSvc().getVersionedInstance(object.getObjectId(), null), change.author, change.revMeta);
    }

    /** The object at the revision, or null when it did not exist then. */
    @Nullable
    public static IPObject getResolvedObjectOrNull(IPObject object, String revision) {
        IPObject result = object.getDataSvc().getVersionedInstance(object.getObjectId(), revision);
        return result.isUnresolvable() ? null : result;
    }

    /** Lets go of the cached field values. */
    public void forget() {
        for (IPObject o : new IPObject[] {before, after, current}) {
            if (o != null) {
                o.forget();
            }
        }
    }
}
