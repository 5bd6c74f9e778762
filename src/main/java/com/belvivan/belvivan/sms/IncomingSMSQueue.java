package com.belvivan.belvivan.sms;

import java.util.ArrayList;

/**
 * An ordered queue of incoming texts, addressed by position, by messageId or by number and text.
 * Lookups that find nothing return -1 or null. Callers synchronize on the queue when several
 * threads use it.
 */
public class IncomingSMSQueue {
    private final ArrayList<IncomingSMS> queue = new ArrayList<IncomingSMS>();
    private boolean processingQuery;

    public int size() {
        return queue.size();
    }

    public IncomingSMS getSMS(int index) {
        return queue.get(index);
    }

    public void add(IncomingSMS sms) {
        queue.add(sms);
    }

    /**
     * Queues a new message received now and returns it.
     */
    public IncomingSMS add(String number, String message, boolean removed, long smsId) {
        IncomingSMS sms = new IncomingSMS(number, message, removed, smsId);
        queue.add(sms);
        return sms;
    }

    /**
     * Puts a message back at index, keeping its messageId and received time.
     */
    public IncomingSMS add(int index, String number, String message, String apiResponse, String messageId,
            boolean removed, long timeReceived, long smsId) {
        IncomingSMS sms = new IncomingSMS(number, message, apiResponse, messageId, removed, timeReceived, smsId);
        queue.add(index, sms);
        return sms;
    }

    public void remove(IncomingSMS sms) {
        queue.remove(sms);
    }

    public void remove(int index) {
        queue.remove(index);
    }

    /**
     * Moves every message of other to the end of this queue, leaving other empty.
     */
    public void moveAll(IncomingSMSQueue other) {
        queue.addAll(other.queue);
        other.queue.clear();
    }

    public int indexOf(IncomingSMS sms) {
        return queue.indexOf(sms);
    }

    /**
     * The first message with this number and text.
     */
    public int indexOf(String number, String message) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getNumber().equals(number) && queue.get(i).getMessage().equals(message)) {
                return i;
            }
        }
        return -1;
    }

    public int getMessageIndex(String messageId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getMessageId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    public String getPhone(int index) {
        return queue.get(index).getNumber();
    }

    public String getMessage(int index) {
        return queue.get(index).getMessage();
    }

    /**
     * Null when no message has this messageId; getPhone(String) likewise.
     */
    public String getMessage(String messageId) {
        int index = getMessageIndex(messageId);
        return index == -1 ? null : getMessage(index);
    }

    public String getPhone(String messageId) {
        int index = getMessageIndex(messageId);
        return index == -1 ? null : getPhone(index);
    }

    public String getMessageId(int index) {
        return queue.get(index).getMessageId();
    }

    public String getApiResponse(int index) {
        return queue.get(index).getApiResponse();
    }

    public String getApiScore(int index) {
        return queue.get(index).getApiScore();
    }

    public IncomingSMS setApiResponse(int index, String apiResponse) {
        IncomingSMS sms = queue.get(index);
        sms.setApiResponse(apiResponse);
        return sms;
    }

    public IncomingSMS setApiResponse(String messageId, String apiResponse) {
        int index = getMessageIndex(messageId);
        return index == -1 ? null : setApiResponse(index, apiResponse);
    }

    public IncomingSMS setRemoved(String messageId, boolean removed) {
        int index = getMessageIndex(messageId);
        if (index == -1) {
            return null;
        }
        queue.get(index).setRemoved(removed);
        return queue.get(index);
    }

    public boolean Harvested(int index) {
        return queue.get(index).isHarvested();
    }

    public void Harvested(int index, boolean harvested) {
        queue.get(index).setHarvested(harvested);
    }

    public boolean isQuerySent(int index) {
        return queue.get(index).isSentQuery();
    }

    public void querySent(int index, boolean sent) {
        queue.get(index).setSentQuery(sent);
    }

    public void ResponseReceived(int index, boolean received) {
        queue.get(index).setResponseReceived(received);
    }

    public void setPredictionString(int index, String prediction) {
        queue.get(index).setApiResponse(prediction);
    }

    public void setPredictionScore(int index, String score) {
        queue.get(index).setApiScore(score);
    }

    public void setPredictionType(int index, int type) {
        queue.get(index).setPredictionType(type);
    }

    /**
     * True while a prediction request for this queue is out.
     */
    public boolean ProcessingQuery() {
        return processingQuery;
    }

    public void ProcessingQuery(boolean processing) {
        processingQuery = processing;
    }
}
