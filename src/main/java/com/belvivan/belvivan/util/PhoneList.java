/*
 * ArrayList of phone strings that can refuse duplicates on add, with public wrappers for removing
 * and copying a range.
 */
package com.belvivan.belvivan.util;

import java.util.ArrayList;

public class PhoneList extends ArrayList<String>
{
	private static final long serialVersionUID = 984925591777473436L;
	private boolean allowDupes = true;
	
	public PhoneList()
	{
		
	}
	
	public PhoneList(int p_count)
	{
		super(p_count);
	}
	
	public PhoneList(PhoneList p_copy)
	{
		addAll(p_copy);
	}
	
	public void AllowDupes(boolean p_allow)
	{
		allowDupes = p_allow;
	}
	
	/**
	 * Only this one-argument add is overridden, so the duplicate check, a linear contains scan,
	 * applies here alone.
	 */
	@Override
	public boolean add(String p_phone)
	{
		if(allowDupes)
		{
			return super.add(p_phone);
		}
		else
		{
			if(!contains(p_phone))
				return super.add(p_phone);
			
			return false;
		}
	}
	
	public void removerange(int p_start, int p_end)
	{
		removeRange(p_start, p_end);
	}
	
	/**
	 * Returns a separate PhoneList holding elements from p_start up to, but not including, p_end.
	 */
	public PhoneList sublist(int p_start, int p_end)
	{
		PhoneList list = new PhoneList();
		
		list.addAll(subList(p_start, p_end));
		
		return list;
	}
}
