/*
 * Holds a response code and its message; Gson writes them under mCode and mMessage, the names the
 * tests read inside m_error.
 */
package com.ixlaza.iapnative.core.templates;

/**
 * The error that an SA_Result carries: a response code and its message.
 */
public class SA_Error
{
	private int mCode;
	private String mMessage;

	public SA_Error(int code, String message)
	{
		mCode = code;
		mMessage = message;
	}

	public String getmMessage()
	{
		return mMessage;
	}
}
