/*
 * Produces notifications about users: creation and deletion each yield one event for the user,
 * while a modification is first checked for changes in the user's votes and watches on work items.
 * Each work item whose vote or watch membership changed gets its own added or removed event. The
 * generic "user-updated" event is raised only when none of those was produced and the change is
 * not judged skippable. Every event is keyed by the user's URI.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.NotificationsHelper;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.internal.notifications.PObjectNotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class UserNotificationCreator extends AbstractNotificationCreator
{
    private static final Logger log = Logger.getLogger( UserNotificationCreator.class );

    public UserNotificationCreator( INotificationEventHandler eventHandler )
    {
        super( eventHandler );
    }

    @NotNull
    @Override
    public Notification[] createCreationAnnounces( @NotNull ChangeInfo change )
    {
        List notifications = new ArrayList();
        addUserCreateNotification( change, notifications );
        return (Notification[]) notifications.toArray( new Notification[ notifications.size() ] );
    }

    @NotNull
    @Override
    public Notification[] createModificationAnnounces( @NotNull ChangeInfo change )
    {
        List notifications = new ArrayList();
        addVoteNotifications( change, notifications );
        addWatchNotifications( change, notifications );

        // The check is on collected notifications, not on the diffs, so vote or watch changes that
        // touch only unresolvable items still let "user-updated" through.
        if ( notifications.size() == 0 && !skipNotification( change ) )
        {
            addUserUpdateNotification( change, notifications );
        }
        return (Notification[]) notifications.toArray( new Notification[ notifications.size() ] );
    }

    private boolean skipNotification( @NotNull ChangeInfo change )
    {
        PObjectNotificationData data = new PObjectNotificationData( change.author, change.current, change.before, change.after );
        // Whether a change is skippable is decided by NotificationsHelper from the computed diff.
        return new NotificationsHelper( data.getChange() ).skipEmptyFieldsNotification();
    }

    private void addUserUpdateNotification( ChangeInfo change, Collection notifs )
    {
        INotificationEvent cEvent = createNE( "user-updated", change.current, change );
        // User events are keyed by the user URI and use priority 0, unlike vote and watch events.
        addNotificationPerConfigElement( cEvent, change.current.getUri().toString(), 0, notifs );
    }

    private void addUserCreateNotification( ChangeInfo change, Collection notifs )
    {
        INotificationEvent cEvent = createNE( "user-created", change.current, change );
        addNotificationPerConfigElement( cEvent, change.current.getUri().toString(), 0, notifs );
    }

    private void addUserDeleteNotification( ChangeInfo change, Collection notifs )
    {
        INotificationEvent cEvent = createNE( "user-deleted", change.current, change );
        addNotificationPerConfigElement( cEvent, change.current.getUri().toString(), 0, notifs );
    }

    private void addVoteNotifications( ChangeInfo change, Collection notifs )
    {
        // Both states must carry a "votes" list, since getNonRevisionPObjects iterates it
        // directly.
        Set votesBefore = getNonRevisionPObjects( (IPObjectList) change.before.getValue( "votes" ) );
        Set votesAfter = getNonRevisionPObjects( (IPObjectList) change.after.getValue( "votes" ) );
        Set diff = getDifference( votesBefore, votesAfter );
        Iterator iter = diff.iterator();
        while (iter.hasNext())
        {
            IWorkItem target = (IWorkItem) iter.next();
            // An item found in the before set counts as removed and any other item in the
            // difference as added; e.g. before {A} and after {B} report A removed and B added if
            // getDifference yields both.
            String name = votesBefore.contains( target ) ? "workitem-vote-removed" : "workitem-vote-added";
            // Unresolvable items are logged at info level and skipped rather than reported.
            if ( !target.isUnresolvable() )
            {
                INotificationEvent cEvent = createNE( name, target, change );
                // The event's object is the work item, but the key is still the user's URI.
                addNotificationPerConfigElement( cEvent, change.current.getUri().toString(), Priorities.WORK_ITEM_VOTE, notifs );
            }
            else
            {
                log.info( "Cannot resolve work item " + target.getUri() + ", notification '" + name + "' will not be sent" );
            }
        }
    }

    private void addWatchNotifications( ChangeInfo change, Collection notifs )
    {
        // Same before/after comparison as for votes, applied to the "watches" lists with watcher
        // event names and priority.
        Set watchesBefore = getNonRevisionPObjects( (IPObjectList) change.before.getValue( "watches" ) );
        Set watchesAfter = getNonRevisionPObjects( (IPObjectList) change.after.getValue( "watches" ) );
        Set diff = getDifference( watchesBefore, watchesAfter );
        Iterator iter = diff.iterator();
        while (iter.hasNext())
        {
            IWorkItem target = (IWorkItem) iter.next();
            String name = watchesBefore.contains( target ) ? "workitem-watcher-removed" : "workitem-watcher-added";
            if ( !target.isUnresolvable() )
            {
                INotificationEvent cEvent = createNE( name, target, change );
                addNotificationPerConfigElement( cEvent, change.current.getUri().toString(), Priorities.WORK_ITEM_WATCHER, notifs );
            }
            else
            {
                log.info( "Cannot resolve work item " + target.getUri() + ", notification '" + name + "' will not be sent" );
            }
        }
    }

    @NotNull
    @Override
    public Notification[] createDeletionAnnounces( @NotNull ChangeInfo change )
    {
        List notifications = new ArrayList();
        addUserDeleteNotification( change, notifications );
        return (Notification[]) notifications.toArray( new Notification[ notifications.size() ] );
    }

    /**
     * Maps each listed object to the instance getVersionedInstance returns for its object id with
     * a null revision, so both callers' sets hold instances obtained the same way. Duplicates
     * collapse in the HashSet, and an empty list gives an empty set.
     */
    private Set getNonRevisionPObjects( IPObjectList versioned )
    {
        Set result = new HashSet( versioned.size() );
        Iterator iter = versioned.iterator();
        while (iter.hasNext())
        {
            IPObject obj = (IPObject) iter.next();
            result.add( obj.getDataSvc().getVersionedInstance( obj.getObjectId(), null ) );
        }
        return result;
    }
}
