/*
 * A varargs callback; each caller sets the argument count and order.
 */
package org.quarira.sdk.util;

public interface Callback {
    void invoke(Object... args);
}
