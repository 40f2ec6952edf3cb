/*
 * An unchecked exception whose message is always "Not implemented".
 */
package com.altero.pugpig.util;

public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super("Not implemented");
	}
}
