/*
 * A serialisable result that carries an optional error; the error is set by a constructor or later
 * through setError, and the other members read it.
 */
package com.calmebex.iapnative.core.templates;

public class SA_Result extends AN_Serialized {
    private SA_Error m_error = null;

    public SA_Result(){}

    public SA_Result(int responseCode, String message){
        m_error = new SA_Error(responseCode, message);
    }

    public SA_Result(SA_Error error) {
        m_error = error;
    }


    /**
     * An error counts only if its message is non-empty, so new SA_Result(5, "") reports HasError
     * false and IsSucceeded true.
     */
    public boolean HasError() {
        return (m_error != null) && !(m_error.getmMessage() == null || m_error.getmMessage().isEmpty());
    }

    public boolean IsSucceeded() {
        return !HasError();
    }

    public SA_Error getError() {
        return m_error;
    }

    public void setError(SA_Error error) {
        m_error = error;
    }
}
