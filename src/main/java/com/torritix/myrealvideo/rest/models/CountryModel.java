package com.torritix.myrealvideo.rest.models;

/**
 * A country: ISO code (for example "IT") and name.
 */
public class CountryModel {

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
