/*
 * String constants that name actions, grouped by direction: two that name a sending side, then
 * command sets addressed to an activity, a receiver and a service, and one value addressed to all.
 * Each value is "org.syrovan." followed by the constant's own name, so every value in the class is
 * distinct and can be matched by plain string equality. The class holds no state and no methods,
 * so nothing about call order applies to it.
 */
package org.syrovan.mediaplayer;

/**
 * Only public static final fields are declared, so these values are compile-time constants and can
 * be referenced without creating an instance.
 */
public class MediaSongActions {
    // From
    public static final String FROM_ACTIVITY = "org.syrovan.FROM_ACTIVITY";
    public static final String FROM_RECEIVER = "org.syrovan.FROM_RECEIVER";
    // To activity
    public static final String TO_ACTIVITY_DESTROY = "org.syrovan.TO_ACTIVITY_DESTROY";
    public static final String TO_ACTIVITY_PLAY = "org.syrovan.TO_ACTIVITY_PLAY";
    public static final String TO_ACTIVITY_STOP = "org.syrovan.TO_ACTIVITY_STOP";
    public static final String TO_ACTIVITY_PAUSE = "org.syrovan.TO_ACTIVITY_PAUSE";
    public static final String TO_ACTIVITY_REWIND = "org.syrovan.TO_ACTIVITY_REWIND";
    public static final String TO_ACTIVITY_FORWARD = "org.syrovan.TO_ACTIVITY_FORWARD";
    public static final String TO_ACTIVITY_SEEKTO = "org.syrovan.TO_ACTIVITY_SEEKTO";
    public static final String TO_ACTIVITY_NEXT = "org.syrovan.TO_ACTIVITY_NEXT";
    public static final String TO_ACTIVITY_PREVIOUS = "org.syrovan.TO_ACTIVITY_PREVIOUS";
    public static final String TO_ACTIVITY_CLOSE = "org.syrovan.TO_ACTIVITY_CLOSE";
    // To receiver
    public static final String TO_RECEIVER_DESTROY = "org.syrovan.TO_RECEIVER_DESTROY";
    public static final String TO_RECEIVER_PLAY = "org.syrovan.TO_RECEIVER_PLAY";
    public static final String TO_RECEIVER_STOP = "org.syrovan.TO_RECEIVER_STOP";
    public static final String TO_RECEIVER_PAUSE = "org.syrovan.TO_RECEIVER_PAUSE";
    public static final String TO_RECEIVER_REWIND = "org.syrovan.TO_RECEIVER_REWIND";
    public static final String TO_RECEIVER_FORWARD = "org.syrovan.TO_RECEIVER_FORWARD";
    public static final String TO_RECEIVER_SEEKTO = "org.syrovan.TO_RECEIVER_SEEKTO";
    public static final String TO_RECEIVER_NEXT = "org.syrovan.TO_RECEIVER_NEXT";
    public static final String TO_RECEIVER_PREVIOUS = "org.syrovan.TO_RECEIVER_PREVIOUS";
    public static final String TO_RECEIVER_CLOSE = "org.syrovan.TO_RECEIVER_CLOSE";
    public static final String TO_RECEIVER_DISPLAY_INFOS = "org.syrovan.TO_RECEIVER_DISPLAY_INFOS";
    // To Service
    public static final String TO_SERVICE_DESTROY = "org.syrovan.TO_SERVICE_DESTROY";
    public static final String TO_SERVICE_PLAY = "org.syrovan.TO_SERVICE_PLAY";
    public static final String TO_SERVICE_STOP = "org.syrovan.TO_SERVICE_STOP";
    public static final String TO_SERVICE_PAUSE = "org.syrovan.TO_SERVICE_PAUSE";
    public static final String TO_SERVICE_REWIND = "org.syrovan.TO_SERVICE_REWIND";
    public static final String TO_SERVICE_FORWARD = "org.syrovan.TO_SERVICE_FORWARD";
    public static final String TO_SERVICE_SEEKTO = "org.syrovan.TO_SERVICE_SEEKTO";
    public static final String TO_SERVICE_NEXT = "org.syrovan.TO_SERVICE_NEXT";
    public static final String TO_SERVICE_PREVIOUS = "org.syrovan.TO_SERVICE_PREVIOUS";
    public static final String TO_SERVICE_CLOSE = "org.syrovan.TO_SERVICE_CLOSE";
    // To all
    public static final String TO_ALL_DISPLAY_INFOS = "org.syrovan.TO_ALL_DISPLAY_INFOS";
}
