package com.veltatia.android.beans;

/**
 * Internal class to store text message logger configurations
 */
public class TextMessageCaptureConfiguration {

    private boolean saveMessage = true;
    private boolean saveSenderRecipient = true;
    private boolean saveMessageContent = true;
    private int messageContentLimit = 0;

    public TextMessageCaptureConfiguration() {
    }

    public TextMessageCaptureConfiguration(boolean saveMessageIn, boolean saveSenderRecipientIn, boolean saveMessageContentIn, int messageContentLimitIn) {
        saveMessage = saveMessageIn;
        saveSenderRecipient = saveSenderRecipientIn;
        saveMessageContent = saveMessageContentIn;
        messageContentLimit = messageContentLimitIn;
    }

    public boolean getSaveMessage() {
        return this.saveMessage;
    }

    public void setSaveMessage(boolean saveMessageIn) {
        this.saveMessage = saveMessageIn;
    }

    public boolean getSaveSenderRecipient() {
        return this.saveSenderRecipient;
    }

    public void setSaveSenderRecipient(boolean saveSenderRecipientIn) {
        this.saveSenderRecipient = saveSenderRecipientIn;
    }

    public boolean getSaveMessageContent() {
        return this.saveMessageContent;
    }

    public void setSaveMessageContent(boolean saveMessageContentIn) {
        this.saveMessageContent = saveMessageContentIn;
    }

    public int getMessageContentLimit() {
        return this.messageContentLimit;
    }

    public void setMessageContentLimit(int messageContentLimitIn) {
        this.messageContentLimit = messageContentLimitIn;
    }

}
