/*
 * Holds one serializable record: response text, label, trigger keywords, block keywords and
 * patterns, category, two counters, a suggested flag, forwarding settings and a match length. Java
 * serialization goes through writeObject and readObject, which write the fields in a fixed order
 * and read them back in that order. The fields after sentCount sit in groups that fall back to
 * defaults when a stream ends early. Block lists are held as comma-joined strings and split on
 * demand.
 */
package com.belvivan.belvivan.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SimpleStore implements Serializable
{

	/**
	 * Fixed so that stored streams keep matching this class. Changing it makes existing streams
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 6937508746277507206L;

	private String response = "";
	private String label = "";
	private ArrayList<String> keywords;
	private boolean active;
	private int custCount;
	private int sentCount;

	private String category;

	private String blockPatterns;
	private String blockKeywords;

	private boolean suggested;

	private boolean forwarding;
	private String forwardAddress;
	private int matchLength;


	/**
	 * String fields start as "" rather than null because writeUTF cannot write null. matchLength
	 * starts at 1, the same default readObject uses. The flags and counters start at false and 0.
	 */
	public SimpleStore()
	{
		this.keywords = new ArrayList<String>();

		this.response = "";
		this.label = "";
		this.category = "";
		this.blockPatterns = "";
		this.blockKeywords = "";

		this.forwarding = false;
		this.forwardAddress = "";

		this.matchLength = 1;
	}

	public void Suggested(boolean newVal)
	{
		this.suggested = newVal;
	}

	public boolean Suggested()
	{
		return this.suggested;
	}

	public String getCategory() {
		return category;
	}



	public void setCategory(String category) {
		this.category = category;
	}



	public String getBlockPatterns() {
		return blockPatterns;
	}



	public void setBlockPatterns(String blockPatterns) {
		this.blockPatterns = blockPatterns;
	}



	public String getBlockKeywords() {
		return blockKeywords;
	}


	public boolean Forwarding() {
		return forwarding;
	}


	public void Forwarding(boolean forwarding) {
		this.forwarding = forwarding;
	}

	public String ForwardAddress() {
		return forwardAddress;
	}


	public void ForwardAddress(String forwardAddress) {
		this.forwardAddress = forwardAddress;
	}


	public void setBlockKeywords(String blockKeywords) {
		this.blockKeywords = blockKeywords;
	}



	public ArrayList<String> getKeywords()
	{
		return keywords;
	}

	public void setKeywords(ArrayList<String> keywords)
	{
		this.keywords = keywords;
	}

	public String getResponse()
	{
		return response;
	}

	public void setResponse(String response)
	{
		this.response = response;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public int getCustCount()
	{
		return custCount;
	}

	public void increaseCustCount()
	{
		this.custCount++;
	}

	public void increaseSentCount()
	{
		this.sentCount++;
	}

	public void setMatchLength(int length)
	{
		this.matchLength = length;
	}

	public int getMatchLength()
	{
		return this.matchLength;
	}

	public void setCustCount(int custCount)
	{
		this.custCount = custCount;
	}

	public int getSentCount() {
		return sentCount;
	}

	public void setSentCount(int sentCount) {
		this.sentCount = sentCount;
	}


	/**
	 * Splits on commas without trimming. "a, b," gives ["a", " b"], because trailing empty strings
	 * are dropped, and "" gives a single empty string.
	 */
	public String[] getBKeywords()
	{
		return toArray(blockKeywords);
	}


	public String[] getBPatterns()
	{
		return toArray(blockPatterns);
	}



	/**
	 * This order is the stored format: keyword count, each keyword, response, label, active,
	 * custCount, sentCount, blockKeywords, blockPatterns, category, suggested, forwarding,
	 * forwardAddress, matchLength. readObject must read in the same order, and new fields belong
	 * at the end. Every string written must be non-null, and its encoding must fit writeUTF's
	 * 65,535-byte limit.
	 */
	private void writeObject(ObjectOutputStream out)
			throws IOException
	{
		out.writeInt(keywords.size());
		for(int i = 0; i < keywords.size(); i++)
		{
			out.writeUTF(keywords.get(i));
		}

		out.writeUTF(response);
		out.writeUTF(label);
		out.writeBoolean(active);

		out.writeInt(custCount);
		out.writeInt(sentCount);

		out.writeUTF(blockKeywords);
		out.writeUTF(blockPatterns);
		out.writeUTF(category);

		out.writeBoolean(suggested);

		out.writeBoolean(forwarding);
		out.writeUTF(forwardAddress);

		out.writeInt(matchLength);
	}


	/**
	 * Keywords are rebuilt from the count prefix. Each later group has its own try, so a stream
	 * ending right after sentCount gives blank block fields and category, suggested false,
	 * forwarding off and matchLength 1. A group that ends partway falls back as a whole; for
	 * example, a read blockKeywords is reset to "".
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		int size = in.readInt();
		keywords = new ArrayList<String>();

		for(int i = 0; i < size; i++)
		{
			keywords.add(in.readUTF());
		}

		this.response = in.readUTF();
		this.label = in.readUTF();
		active = in.readBoolean();
		custCount = in.readInt();
		sentCount = in.readInt();


		// Older stored versions may end before these fields
		try
		{
			blockKeywords = in.readUTF();
			blockPatterns = in.readUTF();
			category = in.readUTF();

			suggested = in.readBoolean();
		}
		catch(EOFException ex)
		{
			this.blockKeywords = "";
			this.blockPatterns = "";
			this.category = "";
			this.suggested = false;
		}

		try
		{
			this.forwarding = in.readBoolean();
			this.forwardAddress = in.readUTF();
		}
		catch(EOFException ex)
		{
			this.forwarding = false;
			this.forwardAddress = "";
		}

		try
		{
			this.matchLength = in.readInt();
		}
		catch(EOFException ex)
		{
			this.matchLength = 1;
		}
	}

	private static String[] toArray(String str)
	{
		return str.split(",");
	}

}
