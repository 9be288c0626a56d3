package com.torritix.myrealvideo.rest.models;

/**
 * The signed-in user, as getMe and acceptMyNewsletter return it.
 */
public class UserModel {

    private long id;
    private String firstName;
    private String lastName;

    public long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
