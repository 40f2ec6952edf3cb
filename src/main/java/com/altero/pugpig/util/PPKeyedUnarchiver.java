package com.altero.pugpig.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves an object graph (Dictionary and any serializable values, URLs included) to a file and
 * reads it back.
 */
public class PPKeyedUnarchiver {

	public static void archiveRootObject(Dictionary root, String path) {
		try {
			// Java serialization: every value in the graph must be Serializable. Otherwise
			// writeObject throws NotSerializableException, an IOException that is logged, and the
			// file may be left partly written.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
			try {
				out.writeObject(root);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Helper.Log("Could not archive to %s: %s", path, e);
		}
	}

	/** null when the file is missing or isn't an archive. */
	public static Object unarchiveObjectWithFile(String path) {
		if (path == null || !new File(path).isFile())
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
			try {
				// Returns whatever class the file holds, so callers must check the type.
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			Helper.Log("Could not unarchive %s: %s", path, e);
			return null;
		}
	}
}
