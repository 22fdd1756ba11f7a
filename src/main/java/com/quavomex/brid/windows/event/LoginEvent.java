/*
 * Holds a login flag fixed at construction, read through isLogin.
 */
package com.quavomex.brid.windows.event;

public class LoginEvent {

    boolean login;
    public LoginEvent(boolean login) {
        this.login = login;
    }

    public boolean isLogin() {
        return login;
    }
}
