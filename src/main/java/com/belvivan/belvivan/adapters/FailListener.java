/*
 * Callback for a fail click, carrying the affected item's id.
 */
package com.belvivan.belvivan.adapters;

public interface FailListener {
	public void failClicked(long id);
}
