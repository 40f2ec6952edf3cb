package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * Observers register a method by name for a notification name; posting calls that method with
 * the Notification (or with nothing when the method takes no parameter). Delivery happens on the
 * main thread: at once when posted from it, otherwise through the main queue.
 */
public class NotificationCenter {
	/**
	 * Shared by every caller. Each access locks this list because addObserver and removeObserver
	 * may run on any thread.
	 */
	private static final ArrayList<Registration> registrations = new ArrayList<Registration>();

	private static class Registration {
		final Object observer;
		final String selector;
		final String name;
		final Object sender;

		Registration(Object observer, String selector, String name, Object sender) {
			this.observer = observer;
			this.selector = selector;
			this.name = name;
			this.sender = sender;
		}
	}

	/**
	 * A null name observes every notification; a null sender observes every poster.
	 */
	public static void addObserver(Object observer, String selector, String name, Object sender) {
		synchronized (registrations) {
			registrations.add(new Registration(observer, selector, name, sender));
		}
	}

	/**
	 * Removes observer's registrations for name (all names when null) and sender (all senders
	 * when null).
	 */
	public static void removeObserver(Object observer, String name, Object sender) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				Registration r = registrations.get(i);
				// Observers and senders are matched by identity (==), names by equals. Walking
				// backwards keeps the remaining indices valid while removing.
				if (r.observer == observer && (name == null || name.equals(r.name)) && (sender == null || sender == r.sender))
					registrations.remove(i);
			}
		}
	}

	public static void postNotification(String name, Object sender) {
		postNotification(name, sender, null);
	}

	public static void postNotification(final String name, final Object sender, final Dictionary userInfo) {
		// Re-posted unchanged to the main queue, so observers always run on the main thread, but
		// only after this call has returned.
		if (!Dispatch.isMainThread()) {
			Dispatch.mainQueue().post(new Runnable() {
				@Override
				public void run() {
					postNotification(name, sender, userInfo);
				}
			});
			return;
		}

		// Matches are copied under the lock and called outside it. An observer can then add or
		// remove registrations without concurrent modification of the list.
		ArrayList<Registration> matching = new ArrayList<Registration>();
		synchronized (registrations) {
			for (Registration r : registrations) {
				// Each addObserver call is its own entry, so an observer registered twice for the
				// same notification is called twice.
				if ((r.name == null || r.name.equals(name)) && (r.sender == null || r.sender == sender))
					matching.add(r);
			}
		}

		Notification notification = new Notification(sender, userInfo);
		for (Registration r : matching) {
			// An observer removed by an earlier one in this post is not called.
			synchronized (registrations) {
				if (!registrations.contains(r))
					continue;
			}
			Dispatch.performSelector(r.observer, r.selector, notification);
		}
	}
}
