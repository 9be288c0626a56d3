/*
 * Gson serializes these private fields by name into the createUser JSON body. Each setter only
 * stores its value, and with Gson's defaults a field left null is omitted from the body.
 */
package com.torritix.myrealvideo.rest.models;

/**
 * Body of createUser.
 */
public class CreateUserRequest {

    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String countryCode;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
