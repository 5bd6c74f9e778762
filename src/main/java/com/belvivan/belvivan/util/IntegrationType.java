/*
 * Lists integration kinds, each with a numeric id and display name, and looks them up by either.
 */
package com.belvivan.belvivan.util;

import java.util.ArrayList;

public enum IntegrationType
{
	NOT_INTEGRATED(1, "Not Integrated"), 
	ZENDESK(2, 	"Zendesk" );
	
	int id ;
	String name;
	
	IntegrationType(int id ,  String name  ) 
	{
		this.id = id ;
		this.name = name ;
	}	

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Linear scan over values(); an unknown id yields an empty string, e.g. 3 gives "".
	 */
	public static String getIntegrationName(int id)
	{
		for(IntegrationType type  : values())
		{
			if(type.getId() == id)
			{
				return type.getName();
			}
		}
		return "";
	}
	
	/**
	 * Matches display names exactly and case-sensitively; anything else, including null, returns
	 * null. A new constant needs its own check here, unlike getIntegrationName.
	 */
	public static IntegrationType getIntegration(String name)
	{
		
		if(NOT_INTEGRATED.name.equals(name) )
		{
			return NOT_INTEGRATED;
		}
		if(ZENDESK.name.equals(name) )
		{
			return ZENDESK;
		}
	
		return null;
	}
	
	/**
	 * Names come out in declaration order.
	 */
	public static ArrayList<String> getAllNames()
	{
		ArrayList<String> integrations =new ArrayList<String>();
		for(IntegrationType type  : values())
		{
			integrations.add(type.getName());
		}
		
		return integrations;
	}
}
