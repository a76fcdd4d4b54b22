/*
 * A process-wide map from integer handles to objects, used to hand Java objects across the native
 * bridge as plain ints. Objects stay referenced until Dispose removes them.
 */
package com.calmebex.iapnative.core.utility;

import java.util.Arrays;
import java.util.HashMap;

public class AN_HashStorage {
    /**
     * Returned by add for a null object in place of a real handle.
     */
    public static final int NULL_POINTER = -1;
    private static HashMap<Integer, Object> objectsMap = new HashMap<Integer, Object>();

    public static int add(Object obj) {

        if(obj == null){
            AN_Logger.LogError("Attempt to link to the  NULL object: " + Arrays.toString(Thread.currentThread().getStackTrace()));
            return NULL_POINTER;
        }

        // The handle is the object's hashCode. If another object with an equal hash is already
        // stored, the new object is not stored and the handle resolves to the earlier one.
        int hash = obj.hashCode();
        if(!objectsMap.containsKey(hash)){
            objectsMap.put(hash, obj);
        }

        return hash;
    }

    public static Object get(int hash) {
        return objectsMap.get(hash);
    }


    /**
     * Unlike add, put overwrites whatever object is already stored under the handle.
     */
    public static void put(int hash, Object obj) {
        objectsMap.put( hash, obj);
    }

    public static void Dispose(int hash){
        if(objectsMap.containsKey(hash)) {
            Object obj = get(hash);
            AN_Logger.Log(obj + " object with id: " + hash + " removed from hash storage");
            objectsMap.remove(hash);
        } else {
            AN_Logger.Log("failed to remove object from hash storage with id: " + hash);
        }

    }

}
