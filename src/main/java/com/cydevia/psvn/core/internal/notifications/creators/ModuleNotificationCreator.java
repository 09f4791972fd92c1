/*
 * Routes every document change to one of two delegate creators: old-style modules go to
 * OldModuleNotificationCreator and all others to DocumentNotificationCreator. Both delegates are
 * built once in the constructor with the same event handler. Each of the three announce methods
 * picks a delegate per change through getCreator and returns its result unchanged.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.INotificationCreator;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;

import org.jetbrains.annotations.NotNull;

public class ModuleNotificationCreator extends AbstractNotificationCreator {
	

	@NotNull
	private DocumentNotificationCreator documentNotificationCreator;
	@NotNull
	private OldModuleNotificationCreator oldModuleNotificationCreator;

	public ModuleNotificationCreator(@NotNull INotificationEventHandler eventHandler){
		super(eventHandler);
		this.documentNotificationCreator = new DocumentNotificationCreator(eventHandler);
		this.oldModuleNotificationCreator = new OldModuleNotificationCreator(eventHandler);
	}
	
	
	@NotNull
	private INotificationCreator getCreator(@NotNull ChangeInfo change) {
		// The after state is used when present and the before state otherwise, as on deletion; the
		// chosen object must be an IModule or the cast throws.
		IPObject target= change.after!=null? change.after:change.before;
		boolean oldModule = ((IModule)target).isOldStyleModule();
		return (oldModule? oldModuleNotificationCreator : documentNotificationCreator);
	}

	@Override
	@NotNull
	public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
		return getCreator(change).createModificationAnnounces(change);
	}

	@Override
	@NotNull
	public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
		return getCreator(change).createCreationAnnounces(change);
	}

	@Override
	@NotNull
	public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
		return getCreator(change).createDeletionAnnounces(change);
	}
}
