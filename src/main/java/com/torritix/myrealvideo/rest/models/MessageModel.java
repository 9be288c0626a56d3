package com.torritix.myrealvideo.rest.models;

/**
 * An error message, as the service sends it: {"message": "..."}.
 */
public class MessageModel {

    private String message;

    public MessageModel(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
