/*
 * Keeps objects in one static map keyed by integer ids, so callers can refer to an object by
 * number until Dispose removes it. add derives the id from hashCode, while put lets the caller
 * choose the id.
 */
package com.ixlaza.iapnative.core.utility;

import java.util.Arrays;
import java.util.HashMap;

public class AN_HashStorage {
	public final static int NULL_POINTER = -1;

	private static HashMap<Integer, Object> objectsMap = new HashMap<>();

	public static int add(Object obj) { 
		if(obj == null) {
			AN_Logger.LogError("Attempt to link to the  NULL object: " + Arrays.toString(Thread.currentThread().getStackTrace()));
			return NULL_POINTER;
		}

		// Two objects with equal hash codes get the same id; the first one stored stays, and the
		// later one is not stored.
		int id = obj.hashCode();
		if(!objectsMap.containsKey(id)) {
			objectsMap.put(id, obj);
		}
		return id;
	}
	
	public static void put(int id, Object obj) {
		objectsMap.put(id, obj);
	}
	
	public static Object get(int id) {
		return objectsMap.get(id);
	}
	
	public static void Dispose(int id) {
		if(objectsMap.containsKey(id)) {
			AN_Logger.Log( get(id) + " object" + " with id: "  + id + " removed from hash storage");
			objectsMap.remove(id);
		} else {
			AN_Logger.Log("failed to remove object from hash storage with id: "  + id);
		}
	}
	
}
