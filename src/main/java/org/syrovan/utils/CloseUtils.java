package org.syrovan.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Quiet close for the finally blocks of the storage code: a null stream is skipped and a failed
 * close is logged, not thrown.
 */
public class CloseUtils {

    private static final String TAG = CloseUtils.class.getSimpleName();

    public static void close(Closeable closeable) {
        // A null is skipped, so a finally block can close a stream that never opened.
        if (closeable == null) {
            return;
        }
        // Only IOException is swallowed; a runtime exception from close still propagates.
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.error(TAG, "IOException : ", e);
        }
    }
}
