package com.torritix.myrealvideo.rest.models;

/**
 * A contract the user accepts: type TERMS_AND_CONDITIONS or PRIVACY, and the URL of its page.
 */
public class ContractModel {

    private String id;
    private String type;
    private String url;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
