/*
 * Extends Device with a private isOpen flag. This class declares no accessors for it.
 */
package com.quavomex.brid.windows.model;

public class OpenDevice extends Device {

    private boolean isOpen;
}
