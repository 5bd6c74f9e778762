/*
 * Pairs an int index with a keyword list; the list is held by reference, so later changes by the
 * caller show through getWords.
 */
package com.belvivan.belvivan.util;

import java.util.ArrayList;

public class KeyMap {
	private int index;
	private ArrayList<String> keywords;
	
	public KeyMap(int index, ArrayList<String> keywords)
	{
		this.index = index;
		this.keywords = keywords;
	}
	
	public int getIndex()
	{
		return this.index;
	}
	
	public ArrayList<String> getWords()
	{
		return this.keywords;
	}
}
