/*
 * Gives every result object a toJson that hands the object itself to AN_UnityBridge.
 */
package com.ixlaza.iapnative.core.templates;

import com.ixlaza.iapnative.core.utility.AN_UnityBridge;

/**
 * Base of the objects that go back to Unity as JSON. Gson writes the m_ fields of the runtime
 * class, the subclass's included.
 */
public class AN_Serialized
{
	public String toJson()
	{
		return AN_UnityBridge.toJson(this);
	}
}
