package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Key-value observing for the objects that extend it: observers added for a key path get their
 * public observeValueForKeyPath(String, Object, Dictionary, Object) called, on the main thread,
 * whenever the subclass reports a change of that key path with didChangeValueForKey.
 */
public abstract class KeyValueObservable {
	/**
	 * Guarded by its own monitor; observers may be added and removed from any thread.
	 */
	private final ArrayList<Registration> registrations = new ArrayList<Registration>();

	private static class Registration {
		final Object observer;
		final String keyPath;
		final Object context;

		Registration(Object observer, String keyPath, Object context) {
			this.observer = observer;
			this.keyPath = keyPath;
			this.context = context;
		}
	}

	/**
	 * Each call adds one registration; options are accepted for the callers' sake (the change
	 * dictionary passed on is empty).
	 */
	public void addObserver(Object observer, String keyPath, int options, Object context) {
		synchronized (registrations) {
			// Duplicates are kept: adding twice gives two notifications per change until removed
			// twice.
			registrations.add(new Registration(observer, keyPath, context));
		}
	}

	/** Removes one registration of observer for keyPath. */
	public void removeObserver(Object observer, String keyPath) {
		synchronized (registrations) {
			for (int i = 0; i < registrations.size(); i++) {
				Registration r = registrations.get(i);
				// Observer is matched by identity, key path by equals. Only the first match is
				// removed.
				if (r.observer == observer && r.keyPath.equals(keyPath)) {
					registrations.remove(i);
					return;
				}
			}
		}
	}

	protected void didChangeValueForKey(final String keyPath) {
		// Off the main thread the call is reposted there, so observers are only ever called on the
		// main thread.
		if (!Dispatch.isMainThread()) {
			Dispatch.mainQueue().post(new Runnable() {
				@Override
				public void run() {
					didChangeValueForKey(keyPath);
				}
			});
			return;
		}

		// A snapshot is taken under the lock and observers are called outside it, so an observer
		// may add or remove registrations while being notified.
		ArrayList<Registration> matching = new ArrayList<Registration>();
		synchronized (registrations) {
			for (Registration r : registrations) {
				if (r.keyPath.equals(keyPath))
					matching.add(r);
			}
		}

		for (Registration r : matching) {
			synchronized (registrations) {
				// A registration removed by an earlier observer in this round is not notified.
				if (!registrations.contains(r))
					continue;
			}
			notifyObserver(r, keyPath);
		}
	}

	private void notifyObserver(Registration r, String keyPath) {
		Method method;
		try {
			// getMethod finds public methods only, inherited ones included.
			method = r.observer.getClass().getMethod("observeValueForKeyPath", String.class, Object.class, Dictionary.class, Object.class);
		} catch (NoSuchMethodException e) {
			Helper.Log("%s does not observe key paths", r.observer.getClass().getName());
			return;
		}
		// An exception from an observer propagates out, ending the round for later observers.
		Dispatch.invoke(method, r.observer, keyPath, this, new Dictionary(), r.context);
	}
}
