package com.quavomex.brid.windows.event;

import com.quavomex.brid.windows.model.User;

/**
 * Posted when the signed-in user changes; the user may be null.
 */
public class UserEvent {

    User user;

    public UserEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
