/*
 * Tracks one outgoing multipart message: its text, part count, one SMS id per part, parts sent so
 * far and whether any part failed.
 */
package com.belvivan.belvivan.sms;

public class SmsInfo {
	private String originalMessage;
	private int parts;
	private int sentParts;
	private long[] sms_ids;
	private boolean anyFailed;
	
	public String getOriginalMessage() {
		return originalMessage;
	}
	public void setOriginalMessage(String message) {
		this.originalMessage = message;
	}
	
	public int getParts() {
		return parts;
	}
	/**
	 * Reallocates the id array, discarding earlier ids. addId takes indexes 0 to parts-1 and needs
	 * this called first.
	 */
	public void setParts(int parts) {
		this.parts = parts;
		this.sms_ids = new long[parts];
	}
	
	public void addId(int index, long id){
		this.sms_ids[index] = id;
	}
	public long[] getIds(){
		return sms_ids;
	}
	
	public int getSentParts() {
		return sentParts;
	}
	public void setSentParts(int sentParts) {
		this.sentParts = sentParts;
	}
	public void increaseSentParts(){
		sentParts++;
	}
	
	/**
	 * Sticky: nothing resets it.
	 */
	public void fail(){
		anyFailed = true;
	}
	public boolean anyFailed(){
		return anyFailed;
	}
	
}
