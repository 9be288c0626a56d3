/*
 * Wraps one MessageModel, built by CallbackWrapper from a failure; the final field is fixed at
 * construction.
 */
package com.torritix.myrealvideo.rest.models;

/**
 * What CallbackWrapper hands to onErrors.
 */
public class ErrorsModel {

    private final MessageModel messageModel;

    public ErrorsModel(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public MessageModel getMessageModel() {
        return messageModel;
    }
}
