/*
 * Registers an object in AN_HashStorage on construction and serialises only its handle field, so
 * the other side receives a handle rather than the object.
 */
package com.ixlaza.iapnative.core.templates;

import com.ixlaza.iapnative.core.utility.AN_HashStorage;
import com.ixlaza.iapnative.core.utility.AN_UnityBridge;

public class AN_LinkedObject {
    private int m_HashCode;

    public AN_LinkedObject(Object obj) {
        // A null object gives AN_HashStorage.NULL_POINTER, and getObject then returns null.
        m_HashCode = AN_HashStorage.add(obj);
    }


    public Object getObject() {
        return AN_HashStorage.get(m_HashCode);
    }

    public String toJson() {
        return AN_UnityBridge.toJson(this);
    }
}
