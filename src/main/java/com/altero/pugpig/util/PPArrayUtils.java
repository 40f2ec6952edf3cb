package com.altero.pugpig.util;

import java.util.ArrayList;

public class PPArrayUtils {

	/** true when both are null, or both hold equal elements in the same order. */
	public static boolean arraysAreEqual(ArrayList a, ArrayList b) {
		// ArrayList.equals compares elements with equals, so distinct but equal strings match.
		return (a == null) ? (b == null) : a.equals(b);
	}

	/** The strings of the property list array in the file, or null when there is none. */
	@SuppressWarnings("unchecked")
	public static ArrayList<String> withContentsOfFile(String path) {
		Object root = (path == null) ? null : PropertyList.withContentsOfFile(path);
		// A root that isn't an array gives null. The cast doesn't check element types.
		return (root instanceof ArrayList) ? (ArrayList<String>)root : null;
	}

	public static void writeToFile(ArrayList<String> array, String path) {
		if (array != null && path != null)
			PropertyList.writeToFile(array, path);
	}
}
