package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;

/**
 * The target-action pairs of a control: for an event it was added for (2 = value changed), the
 * target's method of that name is called on the main queue, taking the control if it has a
 * parameter.
 */
public class ControlActions {
	public static final int VALUE_CHANGED = 2;

	private final ArrayList<Object[]> actions = new ArrayList<Object[]>();

	/**
	 * Each entry is {target, action name, event mask}, kept in the order added.
	 */
	void add(Object target, String action, int controlEvents) {
		actions.add(new Object[] { target, action, controlEvents });
	}

	void send(Object control, int controlEvents) {
		for (Object[] action : actions) {
			// Any shared bit fires: an action added for 6 fires on 2.
			if (((Integer)action[2] & controlEvents) != 0)
				Dispatch.performSelectorAfterDelay(action[0], (String)action[1], control, 0);
		}
	}

	void clear() {
		actions.clear();
	}
}
