/*
 * Holds the id, acting user id, data and optional XML configuration of one notification event and
 * builds its display name from localization.
 */
package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Implements the common behavior in every notification.
 */
public class NotificationEvent implements INotificationEvent {
	
	private String id;
	private String userId;
	private INotificationData data;
	/**
	 * Stays null when the three-argument constructor is used.
	 */
	private Element config;

	public NotificationEvent(String id, String userId, INotificationData data) {
		this.id = id;
		this.userId = userId;
		this.data = data;
	}

	public NotificationEvent(String id, String userId, INotificationData data, Element config) {
		this.id = id;
		this.userId = userId;
		this.data = data;
		this.config = config;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getName() {
		// The key is built from the event id, so id "module-deleted" reads
		// "notifications.event.module-deleted.name".
		return Localization.getString("notifications.event." + this.id + ".name");
	}

	@Override
	public INotificationData getNotificationData() {
		return this.data;
	}

	@Override
	public String getUserId() {
		return this.userId;
	}

	@Override
	public boolean matchesParams(Map params) {
		// Matches any parameter map, including an empty one.
		return true;
	}

	@Override
	public String toString() {
		return String.format("NotificationEvent[id=%s; userId=%s\n      data=%s\n]", id, userId, data);
	}

	@Override
	public Element getConfig() {
		return this.config;
	}
}
