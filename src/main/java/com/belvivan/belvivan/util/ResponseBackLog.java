/*
 * Tracks numbers that were answered recently, as send-time/number pairs in a TwinList, alongside a
 * duplicate-free queue of numbers waiting to be answered. A number counts as recent until
 * SBTConstants.SEND_BUFFER milliseconds after its recorded time. NumberSent moves a number from
 * the queue into the recent list, replacing any earlier time. Serialization writes the fields in a
 * fixed order that readObject reads back in the same order.
 */
package com.belvivan.belvivan.util;

import com.belvivan.belvivan.collect.TwinList;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ResponseBackLog implements Serializable {
	private static final long serialVersionUID = -9025907237254625998L;

	private TwinList<Long, String> recent;

	private ArrayList<String> queue;

	private String respCheckMsg = " ";

	private String responseLabel = " ";
	
	private long sendBuffer = SBTConstants.SEND_BUFFER;

	public ResponseBackLog() {
		recent = new TwinList<Long, String>();
		queue = new ArrayList<String>();
	}
	
	public void ResponseLabel(String label) {
		responseLabel = label;
	}
	
	public void setCatchAllBacklog(Long buffer){
		// A null buffer falls back to 300000, the value isCatchAll tests for.
		sendBuffer = buffer==null?300000:buffer;
	}
	
	public boolean isCatchAll(){
		return sendBuffer == 300000;
	}
	
	public String ResponseLabel() {
		return responseLabel;
	}

	/**
	 * Checks against SBTConstants.SEND_BUFFER, not sendBuffer. An expired entry is removed here,
	 * so the check also prunes. Example: recorded at 1000 with a buffer of 500, it stays recent
	 * until the clock passes 1500.
	 */
	public boolean sentRecently(String number) {
		if (recent.secondListContains(number)) {
			int i = recent.indexSecond(number);
			long time = recent.getFirst(i);
			if (time + SBTConstants.SEND_BUFFER < System.currentTimeMillis()) {
				recent.remove(i);
				return false;
			}else
				return true;
		}else{
			return false;
		}
	}

	/**
	 * Keeps at most one entry per number: an existing one is dropped and re-added with the current
	 * time.
	 */
	public void addRecent(String number) {
		if (!recent.secondListContains(number))
			recent.add(System.currentTimeMillis(), number);
		else {
			recent.remove(recent.indexSecond(number));
			recent.add(System.currentTimeMillis(), number);
		}
	}
	
	public void addToQueue(String number) {
		if (!queue.contains(number)) {
			queue.add(number);
		}
	}
	
	public boolean isNumberReadyToSend(int i) {
		if (i > queue.size() || i < 0)
			throw new IllegalArgumentException("Index out of range for auto reponses back log!");

		// A number with no recorded send, including when nothing is recorded at all, is ready at
		// once.
		if(recent.size()==0){
			return true;
		}
		int j = recent.indexSecond(queue.get(i));
		if (j < 0)
			return true;
		long t = recent.getFirst(j);

		return t + SBTConstants.SEND_BUFFER < System.currentTimeMillis();
	}

	public void NumberSent(int index){
		if (index > queue.size() || index < 0)
			throw new IllegalArgumentException("Index out of range for auto reponses back log!");

		int j = recent.indexSecond(queue.get(index));
		String val = queue.get(index);
		if (j > -1)
			recent.remove(j);
		recent.add(System.currentTimeMillis(), val);
		queue.remove(index);
	}
	
	/**
	 * Records the send time even when the number was never queued.
	 */
	public void NumberSent(String number) {
		int i = queue.indexOf(number);
		int j = recent.indexSecond(number);
		if (j > -1)
			recent.remove(j);
		recent.add(System.currentTimeMillis(), number);
		if (i>-1)
			queue.remove(i);
	}

	public String getWaitingNumber(int index){
		return queue.get(index);
	}
	
	/**
	 * The index is into the recent list, not the waiting queue.
	 */
	public long getSentTime(int index){
		return recent.getFirst(index);
	}
	
	public void removeFromRecent(String number) {
		if (recent.secondListContains(number))
			recent.remove(recent.indexSecond(number));
	}
	
	public int BackLogSize() {
		return queue.size();
	}

	public void removeFromQueue(String number) {
		if (queue.contains(number))
			queue.remove(queue.indexOf(number));
	}

	public void ResponseMessage(String msg) {
		respCheckMsg = msg;
	}

	public String ResponseMessage() {
		return respCheckMsg;
	}
	
	private void writeObject(ObjectOutputStream out)
			throws IOException {
		out.writeObject(recent);
		out.writeObject(queue);
		out.writeUTF(respCheckMsg);
		out.writeUTF(responseLabel);
		out.writeLong(sendBuffer);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		recent = (TwinList<Long, String>) in.readObject();
		queue = (ArrayList<String>) in.readObject();
		respCheckMsg = in.readUTF();
		responseLabel = in.readUTF();
		// older serialized forms have no send buffer
		try{
		sendBuffer = in.readLong();
		}catch(EOFException e){
			sendBuffer = SBTConstants.SEND_BUFFER;
		}
	}
}
