/*
 * Sends a notification to one fixed e-mail address taken from the tag's "email" parameter,
 * ignoring the event itself.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.psvn.core.notifications.INotificationEvent;

import java.util.Collections;
import java.util.Set;

public class SingleEmailTarget extends AbstractTarget {
	
	public SingleEmailTarget() {
	}

	public String getTagName() {
		return "single-email";
	}

	public String getParamId() {
		return "email";
	}
	
	public Set getNotificationTargets(INotificationEvent event, String email) throws Exception {		
		// A null parameter gives the shared empty set; otherwise an immutable one-element set
		// holds the address.
		return email != null ? Collections.singleton(email) : Collections.EMPTY_SET;
	}	
	
}
