package com.altero.pugpig.util;

/**
 * What NotificationCenter hands to an observer's method: the posting object and the extra
 * information posted with it.
 */
public class Notification {
	private final Object object;
	private final Dictionary userInfo;

	/**
	 * Package-private, so only classes in this package can create a notification.
	 */
	Notification(Object object, Dictionary userInfo) {
		this.object = object;
		this.userInfo = userInfo;
	}

	public Object object() {
		return object;
	}

	public Dictionary userInfo() {
		return userInfo;
	}
}
