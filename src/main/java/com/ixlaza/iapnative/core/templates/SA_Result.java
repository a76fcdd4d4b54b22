/*
 * Carries the outcome of an operation as an optional error; success is not stored but derived from
 * that error.
 */
package com.ixlaza.iapnative.core.templates;

public class SA_Result extends AN_Serialized  {
	
	
	private SA_Error  m_error = null;

	public SA_Result() {}


    public SA_Result(int code, String message) {
        m_error= new SA_Error(code, message);
    }

    public SA_Result(SA_Error error) {
		m_error = error;
	}

    public SA_Error getError() {
        return m_error;
    }

    public void setError(SA_Error error) {
        this.m_error = error;
    }

    /**
     * An error whose message is null or empty counts as no error, so IsSucceeded returns true for
     * it.
     */
    public boolean HasError() {
        return m_error != null && m_error.getmMessage() != null && !m_error.getmMessage().isEmpty();
    }

    public boolean IsSucceeded() {
        return !HasError();
    }
}
