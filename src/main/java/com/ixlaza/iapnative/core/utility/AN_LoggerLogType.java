/*
 * Three constants: Info, Warning and Error.
 */
package com.ixlaza.iapnative.core.utility;

/**
 * The levels that AN_Logger switches on and off one by one.
 */
public enum AN_LoggerLogType
{
	Info,
	Warning,
	Error
}
