/*
 * Starts refreshing group devices and user info through the inherited dataCenter.
 */
package com.quavomex.brid.windows;

public class MainViewModel extends BaseViewModel {

    public void init() {
        dataCenter.refreshGroupDevice();
        dataCenter.refreshUserInfo();
    }
}
