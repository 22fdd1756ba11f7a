/*
 * Receives download events: start, progress out of max, finished file, cancellation, failure.
 */
package com.quavomex.brid.windows.update;

import java.io.File;

public interface UpdateListener {

    void start();

    void downloading(int max, int progress);

    void done(File apk);

    void cancel();

    void error();
}
