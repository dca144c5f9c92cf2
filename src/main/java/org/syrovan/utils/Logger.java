/*
 * Forwards log lines to android.util.Log and, when Config.getInstanceStoreLog() is true, also
 * keeps a timestamped copy of each in a ring buffer that getNextMessage reads back. Trace and
 * debug lines are dropped unless their Config level is above 0, while info, warn and error always
 * reach Log. All buffer state lives in shared statics guarded by one lock object, and clearLogs
 * empties the buffer and resets both indices.
 */
package org.syrovan.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.syrovan.config.Config;

public class Logger {
    private static final String TAG = "Logger";

    /**
     * Ring size: the 1001st stored line overwrites the first.
     */
    public static final int BUFFER_CAPACITY = 1000;

    /**
     * Each slot holds one formatted line; null marks a slot not written since the last clear.
     */
    private static String[] messagesList = new String[BUFFER_CAPACITY];
    /**
     * Index of the slot getNextMessage returns next.
     */
    private static int messageListRead  = 0;
    /**
     * Index of the slot pushMessage writes next.
     */
    private static int messageListWrite = 0;
    /**
     * Every access to the array and both indices synchronizes on this one static String instance.
     */
    private static String messagesListMutex = Logger.class.getSimpleName()+"Mutex";
    /**
     * Used only inside the lock, since SimpleDateFormat is not thread-safe; the pattern gives, for
     * example, 14:05.09.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm.ss");

    /**
     * Stores a line shaped like "14:05.09 D/BroadcastUtils:message", checking the store flag again
     * even though every caller has already checked it.
     */
    private static void pushMessage(String pTag, String pLevel, String pMessage) {
        int writeIndex = 0;
        if (Config.getInstanceStoreLog()) {
            synchronized (messagesListMutex) {
                Date now = new Date();
                String currentTimeConv = sdf.format(now);
                writeIndex = messageListWrite;
                messagesList[writeIndex] = currentTimeConv + " " + pLevel + "/" + pTag + ":" + pMessage;

                // The write index wraps around: for example, writeIndex 999 becomes 0.
                messageListWrite = (writeIndex + 1) % BUFFER_CAPACITY;

                // Each push moves the read index back to the oldest line (slot 0 until the ring
                // has wrapped), discarding wherever a reader had got to.
                messageListRead = (messagesList[messageListWrite] == null) ? 0 : messageListWrite;
            }
        }
    }

    /**
     * Trace lines go to Log.d, the same Android level as debug, but are gated by the trace level.
     */
    public static void trace(String pTag, String pMessage) {
        if (Config.getInstanceTraceLevel() > 0) {
            if (Config.getInstanceStoreLog()) {
                pushMessage(pTag, "T", pMessage);
            }
            Log.d(pTag, pMessage);
        }
    }

    public static void trace(String pTag, String pMessage, Throwable e) {
        if (Config.getInstanceTraceLevel() > 0) {
            if (Config.getInstanceStoreLog()) {
                // The buffered copy appends the throwable's toString, not its stack trace; only
                // the Log call receives the full throwable.
                pushMessage(pTag, "T", pMessage + e);
            }
            Log.d(pTag, pMessage, e);
        }
    }

    public static void debug(String pTag, String pMessage) {
        if (Config.getInstanceDebugLevel() > 0) {
            if (Config.getInstanceStoreLog()) {
                pushMessage(pTag, "D", pMessage);
            }
            Log.d(pTag, pMessage);
        }
    }

    public static void debug(String pTag, String pMessage, Throwable e) {
        if (Config.getInstanceDebugLevel() > 0) {
            if (Config.getInstanceStoreLog()) {
                pushMessage(pTag, "D", pMessage + e);
            }
            Log.d(pTag, pMessage, e);
        }
    }

    /**
     * The info, warn and error methods ignore the trace and debug levels and always write to Log.
     */
    public static void info(String pTag, String pMessage) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(pTag, "I", pMessage);
        }
        Log.i(pTag, pMessage);
    }

    public static void info(String pTag, String pMessage, Throwable e) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(pTag, "I", pMessage + e);
        }
        Log.i(pTag, pMessage, e);
    }

    public static void warn(String pTag, String pMessage) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(pTag, "W", pMessage);
        }
        Log.w(pTag, pMessage);
    }

    public static void warn(String pTag, String pMessage, Throwable e) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(pTag, "W", pMessage + e);
        }
        Log.w(pTag, pMessage, e);
    }

    public static void error(String pTag, String pMessage) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(pTag, "E", pMessage);
        }
        Log.e(pTag, pMessage);
    }

    public static void error(String pTag, String pMessage, Throwable e) {
        if (Config.getInstanceStoreLog()) {
            pushMessage(pTag, "E", pMessage + e);
        }
        Log.e(pTag, pMessage, e);
    }

    /**
     * Returns the slot at the read index and advances it, or returns null when storing is off.
     * Before the ring wraps, for example after 3 pushes, successive calls return slots 0, 1 and 2
     * and then null for slot 3, while the index keeps moving on.
     */
    public static String getNextMessage() {
        String pMsg = null;
        if (Config.getInstanceStoreLog()) {
            synchronized (messagesListMutex) {
                pMsg = messagesList[messageListRead];
                messageListRead = (messageListRead + 1) % BUFFER_CAPACITY;
            }
        }
        return (pMsg);
    }

    /**
     * Runs regardless of the store setting; afterwards getNextMessage returns null from slot 0.
     */
    public static void clearLogs() {
        synchronized (messagesListMutex) {
            for (int i = 0; i < messagesList.length; i++) {
                messagesList[i] = null;
                messageListRead = 0;
                messageListWrite = 0;
            }
        }
    }
}
