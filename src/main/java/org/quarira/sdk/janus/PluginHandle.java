package org.quarira.sdk.janus;

import org.quarira.sdk.util.Callback;

import java.math.BigInteger;

/**
 * One attached videoroom handle: the publisher's own, or a subscriber's to the remote feed feedId.
 */
public class PluginHandle {
    public BigInteger handleId;
    public BigInteger feedId;
    public String display;
    public String plugin;
    public Callback onJoined;
    public Callback onLeaving;

    public BigInteger getHandleId() {
        return handleId;
    }
}
