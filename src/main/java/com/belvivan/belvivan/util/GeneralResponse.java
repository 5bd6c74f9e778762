/*
 * Wraps either a SimpleStore or a PhoneRespStore, chosen by constructor, behind one set of
 * accessors. The final phoneResp flag records which is held; the other reference stays null, and
 * each delegating method branches on the flag. Operations the held store lacks are ignored by
 * setters, while getters return fixed defaults: an empty string, an empty list, 0, FIRST_CALL or
 * MISSED_CALLS.
 */
package com.belvivan.belvivan.util;

import java.util.ArrayList;

public class GeneralResponse {
	private SimpleStore resp;
	private PhoneRespStore phone;
	/**
	 * True when built from a PhoneRespStore; fixed at construction, so a wrapper never switches
	 * store.
	 */
	private final boolean phoneResp;
	public GeneralResponse(SimpleStore auto)
	{ 
		this.resp = auto; 
		phoneResp = false;
	}
	public GeneralResponse(PhoneRespStore phoneResp) { 
		this.phone = phoneResp; 
		this.phoneResp = true;
	}

	public boolean isPhoneResp() {
		return phoneResp;
	}

	public void setReply(String reply) {
		if (!phoneResp) {
			resp.setResponse(reply);
		} else {
			phone.setMessage(reply);
		}
	}
	public String getReply(){
		if(!phoneResp)
			return resp.getResponse();
		else
			return phone.getMessage();
	}

	// *******AUTORESPONDER/AUTOPHONE METHODS */
	public void setActive(boolean active)
	{
		if (phoneResp)
		{
			phone.setActive(active);
		}
		else
		{
			resp.setActive(active);
		}
	}
	public boolean isActive()
	{
		if (phoneResp)
		{
			return phone.isActive();
		}
		else
		{
			return resp.isActive();
		}
	}
	public void setForwardAddress(String address)
	{
		if (phoneResp)
		{
			phone.setForwardAddress(address);
		}
		else
		{
			resp.ForwardAddress(address);
		}
	}
	public String getForwardAddress()
	{
		if (phoneResp)
		{
			return phone.getForwardAddress();
		}
		else
		{
			return resp.ForwardAddress();
		}
	}
	public void setForwarding(boolean forward)
	{
		if (phoneResp)
		{
			phone.setForwarding(forward);
		}
		else
		{
			resp.Forwarding(forward);
		}
	}
	public boolean isForwarding()
	{
		if (phoneResp)
		{
			return phone.isForwarding();
		}
		else
		{
			return resp.Forwarding();
		}
	}
	
	public void setBlockPatterns(String patterns)
	{
		if (phoneResp)
		{
			phone.setBlockPatterns(patterns);
		}
		else
		{
			resp.setBlockPatterns(patterns);
		}
	}
	
	public String getBlockPatterns()
	{
		if (phoneResp)
		{
			return phone.getBlockPatterns();
		}
		else
		{
			return resp.getBlockPatterns();
		}
	}
	
	/**
	 * Keyword blocking exists only on SimpleStore; for a phone reply the value is dropped and
	 * getBlockKeywords returns an empty string.
	 */
	public void setBlockKeywords(String keywords)
	{
		if (!phoneResp)
		{
			resp.setBlockKeywords(keywords);
		}
	}
	
	public String getBlockKeywords()
	{
		if (!phoneResp)
		{
			return resp.getBlockKeywords();
		}
		else
		{
			return "";
		}
	}
	
	public long getCustCount() {
		if (phoneResp) {
			return phone.getContactCount();
		} else {
			return resp.getCustCount();
		}
	}
	/**
	 * SimpleStore keeps an int count, so the cast wraps values above Integer.MAX_VALUE; e.g.
	 * 2147483648 becomes -2147483648. setSentCount casts the same way.
	 */
	public void setCustCount(long count) {
		if(phoneResp)
			phone.setContactCount(count);
		else
			resp.setCustCount((int)count);
	}
	
	public void setKeywords(ArrayList<String> keys)
	{
		if(!phoneResp)
		{
			resp.setKeywords(keys);
		}
	}
	
	/**
	 * For a phone reply this is a fresh empty list, so anything added to it is not stored.
	 */
	public ArrayList<String> getKeywords()
	{
		if (!phoneResp)
		{
			return resp.getKeywords();
		}
		else
		{
			return new ArrayList<String>();
		}
	}
	
	/**
	 * Ignored for a phone reply, whose getName comes from its type name instead.
	 */
	public void setName(String name)
	{
		if (!phoneResp)
		{
			resp.setLabel(name);
		}
	}
	
	public String getName()
	{
		if (phoneResp)
		{
			return phone.getTypeName();
		}
		else
		{
			return resp.getLabel();
		}
	}
	
	public void setSentCount(long sentCount) {
		if (phoneResp) {
			phone.setSentCount(sentCount);
		} else {
			resp.setSentCount((int) sentCount);
		}
	}

	public long getSentCount() {
		if (phoneResp) {
			return phone.getSentCount();
		} else {
			return resp.getSentCount();
		}
	}

	public void increaseSentCount() {
		if (phoneResp) {
			phone.increaseSentCount();
		} else {
			resp.increaseSentCount();
		}
	}

	public void increaseCustCount()
	{
		if (phoneResp)
		{
			phone.increaseContactCount();
		}
		else
		{
			resp.increaseCustCount();
		}
	}
	
	// *****************AUTOPHONE METHODS********************
	public void setType(PhoneRespStore.Type type)
	{
		if (phoneResp)
		{
			phone.setType(type);
		}
	}
	
	/**
	 * A SimpleStore-backed reply reports FIRST_CALL, so callers must check isPhoneResp to tell it
	 * from a real first-call setting.
	 */
	public PhoneRespStore.Type getType()
	{
		if (phoneResp)
		{
			return phone.getType();
		}
		else
		{
			return PhoneRespStore.Type.FIRST_CALL;
		}
	}
	
	public void setCallType(PhoneRespStore.CallType callType)
	{
		if (phoneResp)
		{
			phone.setCallType(callType);
		}
	}
	public PhoneRespStore.CallType getCallType()
	{
		if (phoneResp)
		{
			return phone.getCallType();
		}
		else
		{
			return PhoneRespStore.CallType.MISSED_CALLS;
		}
	}
	
	// *****************AUTOREPLY METHODS********************
	public void setMatchLength(int length)
	{
		if (!phoneResp)
		{
			resp.setMatchLength(length);
		}
	}
	
	/**
	 * Phone replies have no match length and report 0.
	 */
	public int getMatchLength()
	{
		if (!phoneResp)
		{
			return resp.getMatchLength();
		}
		else
		{
			return 0;
		}
	}
	/**
	 * Null when this wraps a PhoneRespStore; getPhoneReply is null in the opposite case.
	 */
	public SimpleStore getAutoReply()
	{
		return this.resp;
	}
	public PhoneRespStore getPhoneReply()
	{
		return this.phone;
	}
}
