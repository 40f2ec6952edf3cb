package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The main-thread queue, and calls by method name ("selectors") run on it after a delay until
 * cancelled.
 */
public class Dispatch {
	private static Handler mainQueue;
	/**
	 * Calls posted but not yet run or cancelled. Guarded by its own monitor, because posting and
	 * cancelling may come from any thread.
	 */
	private static final ArrayList<PendingCall> pendingCalls = new ArrayList<PendingCall>();

	private static class PendingCall implements Runnable {
		final Object target;
		final String selector;
		final Object arg;

		PendingCall(Object target, String selector, Object arg) {
			this.target = target;
			this.selector = selector;
			this.arg = arg;
		}

		@Override
		public void run() {
			synchronized (pendingCalls) {
				// A call that cancel has already removed is skipped even if removeCallbacks came
				// too late. Removal also means a call can run only once.
				if (!pendingCalls.remove(this))
					return;
			}
			performSelector(target, selector, arg);
		}
	}

	public static synchronized Handler mainQueue() {
		if (mainQueue == null || mainQueue.getLooper() != Looper.getMainLooper())
			mainQueue = new Handler(Looper.getMainLooper());
		return mainQueue;
	}

	static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Calls target's method named selector on the main thread after delayInSeconds: with arg when
	 * the method takes one parameter, with nothing when it takes none.
	 */
	public static <T> void performSelectorAfterDelay(Object target, String selector, T arg, double delayInSeconds) {
		PendingCall call = new PendingCall(target, selector, arg);
		synchronized (pendingCalls) {
			pendingCalls.add(call);
		}
		// Negative delays become 0; 1.5 seconds gives 1500 ms.
		mainQueue().postDelayed(call, Math.max(0, Math.round(delayInSeconds * 1000)));
	}

	/** Cancels every pending call on target. */
	public static void cancelPreviousPerformRequest(Object target) {
		cancel(target, null, null, false);
	}

	/** Cancels the pending calls of selector on target that were given an equal arg. */
	public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object arg) {
		cancel(target, selector, arg, true);
	}

	static void cancel(Object target, String selector, Object arg, boolean matchArg) {
		ArrayList<PendingCall> cancelled = new ArrayList<PendingCall>();
		synchronized (pendingCalls) {
			for (Iterator<PendingCall> it = pendingCalls.iterator(); it.hasNext();) {
				PendingCall call = it.next();
				// Target is compared by identity, selector and arg by equals. A null selector
				// matches every selector.
				if (call.target == target
						&& (selector == null || selector.equals(call.selector))
						&& (!matchArg || (arg == null ? call.arg == null : arg.equals(call.arg)))) {
					it.remove();
					cancelled.add(call);
				}
			}
		}
		// Handler callbacks are removed outside the list lock.
		for (PendingCall call : cancelled)
			mainQueue().removeCallbacks(call);
	}

	/**
	 * Calls the method named selector on target (searching its class and superclasses, whatever
	 * its access), preferring the one-parameter form when arg is given and the no-parameter form
	 * otherwise. Returns false when target has no such method.
	 */
	static boolean performSelector(Object target, String selector, Object arg) {
		if (target == null || selector == null)
			return false;

		Method withArg = null, withoutArg = null;
		// Walks from the subclass up, and the first match is kept, so an overriding method wins.
		for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
			for (Method method : cls.getDeclaredMethods()) {
				if (!method.getName().equals(selector))
					continue;
				int count = method.getParameterTypes().length;
				if (count == 0 && withoutArg == null)
					withoutArg = method;
				else if (count == 1 && withArg == null && (arg == null || boxed(method.getParameterTypes()[0]).isInstance(arg)))
					withArg = method;
			}
		}

		// Falls back to the other form. If arg is given but only a no-parameter method exists, arg
		// is dropped. If arg is null and only a one-parameter method exists, null is passed.
		Method method = (arg != null) ? (withArg != null ? withArg : withoutArg) : (withoutArg != null ? withoutArg : withArg);
		if (method == null) {
			Helper.Log("%s does not respond to %s", target.getClass().getName(), selector);
			return false;
		}

		invoke(method, target, method.getParameterTypes().length == 0 ? new Object[0] : new Object[] { arg });
		return true;
	}

	/** Calls the method whatever its access, rethrowing what it throws as unchecked. */
	static void invoke(Method method, Object target, Object... args) {
		try {
			// Lets private and protected methods be called.
			method.setAccessible(true);
			method.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// Rethrows the method's own exception rather than the reflection wrapper.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException)cause;
			if (cause instanceof Error)
				throw (Error)cause;
			throw new RuntimeException(cause);
		}
	}

	private static Class<?> boxed(Class<?> type) {
		if (!type.isPrimitive())
			return type;
		if (type == int.class) return Integer.class;
		if (type == boolean.class) return Boolean.class;
		if (type == long.class) return Long.class;
		if (type == float.class) return Float.class;
		if (type == double.class) return Double.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		// Only char is left among primitive parameter types.
		return Character.class;
	}
}
