/*
 * Wraps the backend's version record in one read-only field.
 */
package com.quavomex.brid.windows.model;

public class SystemVersion {

    private Version version;

    public Version getVersion() {
        return version;
    }
}
