/*
 * Holds the tokens Gson fills from a login or createUser reply; a field absent from the reply
 * stays null.
 */
package com.torritix.myrealvideo.rest.models;

/**
 * Reply of login and createUser.
 */
public class AuthModel {

    private String accessToken;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
