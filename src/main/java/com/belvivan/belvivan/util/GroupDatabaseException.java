/*
 * Unchecked exception with an optional message; extending RuntimeException means code throwing it
 * need not declare it.
 */
package com.belvivan.belvivan.util;

public class GroupDatabaseException extends RuntimeException {
	private static final long serialVersionUID = -4826760692406070479L;

	public GroupDatabaseException()
	{
		super();
	}
	
	public GroupDatabaseException(String msg)
	{
		super(msg);
	}
}
