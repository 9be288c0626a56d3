package com.torritix.myrealvideo.rest.models;

/**
 * Body of login: the e-mail doubles as the username.
 */
public class AccessRequest {

    private final String email;
    private final String password;

    public AccessRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
