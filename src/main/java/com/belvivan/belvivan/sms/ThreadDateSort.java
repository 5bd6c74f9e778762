/*
 * Orders SMSThread objects by getDate, ascending or descending as chosen at construction.
 */
package com.belvivan.belvivan.sms;

import java.util.Comparator;

public class ThreadDateSort implements Comparator<SMSThread>{
	private final boolean descending;
	
	public ThreadDateSort(boolean descending){
		this.descending = descending;
	}

	@Override
	public int compare(SMSThread first, SMSThread second) {
		if (descending){
			// Swapping the operands reverses the order, and Long comparison avoids overflow from
			// subtracting dates.
			return Long.valueOf(second.getDate()).compareTo(first.getDate());
		}
		else
			return Long.valueOf(first.getDate()).compareTo(second.getDate());
	}
}
