package com.altero.pugpig.util;

public class PPDispatchUtils {
	/**
	 * Cancels any pending call of selector on target, whatever its argument, then schedules this
	 * one; repeated requests within the delay therefore run once, with the latest argument.
	 */
	public static void performNewSelectorAfterDelay(Object target, String selector, Object arg, double delayInSeconds) {
		// Cancelling must come first: if done after scheduling, it would also remove the call just
		// scheduled.
		Dispatch.cancel(target, selector, null, false);
		Dispatch.performSelectorAfterDelay(target, selector, arg, delayInSeconds);
	}
}
