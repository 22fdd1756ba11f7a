/*
 * Read-only user profile: four string fields, each with a getter and none with a setter.
 */
package com.quavomex.brid.windows.model;

public class User {

    private String id;
    private String nickname;
    private String phone;
    private String avatar;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public String getAvatar() {
        return avatar;
    }
}
