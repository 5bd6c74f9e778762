package com.belvivan.belvivan.sms;

import java.io.Serializable;
import java.util.UUID;

/**
 * An incoming text waiting in an IncomingSMSQueue, with what has been learned about it: the
 * matched reply name and score (apiResponse, apiScore), whether a prediction query was sent and
 * answered, and how it was handled. messageId is a generated key that stays with the message;
 * smsId is its row in the app's message store, or -1.
 */
public class IncomingSMS implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String message;
    private final String messageId;
    private final long smsId;
    private final long timeReceived;
    private String apiResponse = "";
    private String apiScore = "0";
    private int predictionType;
    private long queryTime;
    private boolean sentQuery;
    private boolean responseReceived;
    private boolean removed;
    private boolean harvested;
    private boolean scannedIn;
    private boolean coreReply;

    public IncomingSMS(String number, String message, boolean removed, long smsId) {
        this(number, message, "", UUID.randomUUID().toString(), removed, System.currentTimeMillis(), smsId);
    }

    public IncomingSMS(String number, String message, String apiResponse, String messageId, boolean removed,
            long timeReceived, long smsId) {
        this.number = number;
        this.message = message;
        this.apiResponse = apiResponse;
        this.messageId = messageId;
        this.removed = removed;
        this.timeReceived = timeReceived;
        this.smsId = smsId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The message in lower case, with every run of characters other than letters and digits
     * turned into one space: "Stop, please!" gives "stop please".
     */
    public String getStrippedMessage() {
        return message.replaceAll("[^\\p{L}\\p{Nd}]+", " ").toLowerCase().trim();
    }

    public String getMessageId() {
        return messageId;
    }

    public long getSMSId() {
        return smsId;
    }

    public long getTimeReceived() {
        return timeReceived;
    }

    public String getApiResponse() {
        return apiResponse;
    }

    public void setApiResponse(String apiResponse) {
        this.apiResponse = apiResponse;
    }

    public String getApiScore() {
        return apiScore;
    }

    public void setApiScore(String apiScore) {
        this.apiScore = apiScore;
    }

    public int getpredictionType() {
        return predictionType;
    }

    void setPredictionType(int predictionType) {
        this.predictionType = predictionType;
    }

    public boolean isSentQuery() {
        return sentQuery;
    }

    /**
     * Marking the query sent also stamps the query time.
     */
    void setSentQuery(boolean sentQuery) {
        this.sentQuery = sentQuery;
        queryTime = System.currentTimeMillis();
    }

    public long getQueryTime() {
        return queryTime;
    }

    public boolean isResponseReceived() {
        return responseReceived;
    }

    public void setResponseReceived(boolean responseReceived) {
        this.responseReceived = responseReceived;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isHarvested() {
        return harvested;
    }

    public void setHarvested(boolean harvested) {
        this.harvested = harvested;
    }

    public boolean isScannedIn() {
        return scannedIn;
    }

    public void setScannedIn(boolean scannedIn) {
        this.scannedIn = scannedIn;
    }

    public boolean isCoreReply() {
        return coreReply;
    }

    public void setCoreReply(boolean coreReply) {
        this.coreReply = coreReply;
    }

    /**
     * The same message, by its messageId: UnhandledMessage gets copies (through a cache file) and
     * hands them back to CoreService.dropUnhandledMessage.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof IncomingSMS && messageId.equals(((IncomingSMS) o).messageId);
    }

    @Override
    public int hashCode() {
        return messageId.hashCode();
    }
}
