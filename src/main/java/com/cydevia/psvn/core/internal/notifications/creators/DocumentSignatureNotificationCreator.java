/*
 * Turns a change to a document workflow signature into update announcements for the document the
 * signature belongs to. Creation, modification and deletion of the signature all go through
 * createDocumentAnnounces. That method maps the signature change to a document ChangeInfo with a
 * before/after revision pair from the repository and hands it to the inherited
 * createUpdateAnnounces. The result is an empty array when the document can't be resolved or when
 * the derived change lacks a before or after state.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentSignatureNotificationCreator extends AbstractDocumentNotificationCreator {

	@NotNull
	private IRepositoryService repoService;

	public DocumentSignatureNotificationCreator(@NotNull INotificationEventHandler eventHandler, @NotNull IRepositoryService repoService){
		super(eventHandler);
		this.repoService = repoService;
	}
	
	@Override
	@NotNull
	public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
		return createDocumentAnnounces(change);
	}

	@Override
	@NotNull
	public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
		return createDocumentAnnounces(change);
	}
	
	@Override
	@NotNull
	public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
		return createDocumentAnnounces(change);
	}

	@NotNull
	private Notification[] createDocumentAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		ChangeInfo documentChange = toDocumentChangeInfo(change);
		if (documentChange == null || isCreateOrDelete(documentChange)){
			return notifications.toArray(new Notification[notifications.size()]);
		}
		this.createUpdateAnnounces(documentChange, notifications);
		return notifications.toArray(new Notification[notifications.size()]);
	}

	private boolean isCreateOrDelete(@NotNull ChangeInfo changeInfo){
		if (changeInfo.after!=null && changeInfo.before!=null){
			return false;
		}
		return true;
	}
	
	@Nullable
	private ChangeInfo toDocumentChangeInfo(ChangeInfo change){
		IModule document = getChangedDocument(change);
		// An unresolvable document stops processing by returning null, which the caller treats as
		// nothing to announce.
		if (document.isUnresolvable()){
			return null;
		}
		String afterRev;
		String beforeRev;
		// A signature present after the change gives the after revision, with the repository's
		// previous state as before. A signature only present before gives the before revision,
		// with the next state as after.
		if (change.after!=null){
			afterRev = change.after.getRevision();
			beforeRev = getRepoConnection(document).getPreviousState(afterRev);
		}else{
			beforeRev = change.before.getRevision();
			afterRev = getRepoConnection(document).getNextState(beforeRev);
		}
		return ChangeInfo.create(change, document, beforeRev, afterRev);
	}
	
	@NotNull
	private IModule getChangedDocument(@NotNull ChangeInfo change){
		// The signature comes from the after side when present, otherwise from the before side;
		// its workflow object is then looked up again through the data service with a null
		// revision.
		IDocumentWorkflowSignature signatureRev = (IDocumentWorkflowSignature)(change.after!=null?change.after:change.before);
		IModule documentRev = signatureRev.getWorkflowObject();
		return (IModule) documentRev.getDataSvc().getVersionedInstance(documentRev.getObjectId(), null);
	}
	
	@NotNull
	protected IRepositoryReadOnlyConnection getRepoConnection(@NotNull IModule document) {
		ILocation loc = (ILocation)document.getValue("location");
		return repoService.getReadOnlyConnection(loc);
	}
}
