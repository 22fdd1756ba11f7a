package com.quavomex.brid.windows.model;

/**
 * versionNumber "0" means no newer version; isForce "1" means the update is forced.
 */
public class Version {

    private String versionNumber;
    private String content;
    private String url;
    private String isForce;

    public String getVersionNumber() {
        return versionNumber;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getIsForce() {
        return isForce;
    }
}
