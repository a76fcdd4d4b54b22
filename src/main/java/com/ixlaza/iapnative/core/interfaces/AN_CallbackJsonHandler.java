/*
 * Declares the one callback that asynchronous bridge calls answer through; tests implement it as
 * recorders or printing lambdas.
 */
package com.ixlaza.iapnative.core.interfaces;

/**
 * Implemented on the Unity side and handed in with each asynchronous call. AN_UnityBridge sends
 * every result to it as JSON; isFinal tells whether more results follow for the same call.
 */
public interface AN_CallbackJsonHandler
{
	void onHandleResult(String json, boolean isFinal);
}
