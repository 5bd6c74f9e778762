/*
 * Keeps pending prediction queries in insertion order, each tagged with a random eight-character
 * id, and addresses them by position. One queue-wide processing flag sits apart from each entry's
 * own sent flag.
 */
package com.belvivan.belvivan.util;

import com.belvivan.framework.BTRandom;

import java.util.ArrayList;

public class PredictionQueue {

	private ArrayList<PredictionQuery> queue;

	private boolean queryProcessing;

	public PredictionQueue() {
		queue = new ArrayList<PredictionQuery>();
	}

	public void add(String number, String message) {
		String mid = BTRandom.RndString(8, null);
		queue.add(new PredictionQuery(number, message, mid));
	}

	public int size() {
		return queue.size();
	}

	public void remove(int i) {
		queue.remove(i);
	}

	public boolean isProcessingQuery() {
		return queryProcessing;
	}

	public String getNumber(int i) {
		return queue.get(i).getNumber();
	}

	public String getMessage(int i) {
		return queue.get(i).getMessage();
	}

	public String getMessageId(int i) {
		return queue.get(i).getmId();
	}

	public boolean isQuerySent(int i) {
		return queue.get(i).QuerySent();
	}

	public void setQuerySent(int i) {
		queue.get(i).QuerySent(true);
	}

	public void ProcessingQuery(boolean b) {
		queryProcessing = b;
	}

	/**
	 * Scans linearly and returns the first position whose id matches, or -1. Look ids up again
	 * after any removal, since positions shift.
	 */
	public int getMessageIndex(String mId) {
		int s = queue.size();
		for (int i = 0; i < s; i++) {
			if (queue.get(i).getmId().equals(mId))
				return i;
		}
		return -1;
	}
}
