/*
 * Checked exception that adds no fields or message of its own.
 */
package com.belvivan.belvivan.util;

public class OverLimitException extends Exception
{
	private static final long	serialVersionUID	= 1683753836037454405L;
	
}
