package org.quarira.sdk.util;

/**
 * A promise handed to the engine: resolve or reject calls the matching callback.
 */
public class PromiseImpl {
    private final Callback resolve;
    private final Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    public void resolve(Object value) {
        if (resolve != null) {
            resolve.invoke(value);
        }
    }

    public void reject(String message) {
        if (reject != null) {
            reject.invoke(message);
        }
    }
}
