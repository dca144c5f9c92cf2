/*
 * Application-wide constants: the application name and the config and song-list names built from
 * it, the request codes used when one screen starts another, protocol prefixes with their default
 * ports, HTTP header and content-type strings, and a set of frame widths and heights.
 */
package org.syrovan.constantes;

public class Constantes {
    public final static String APPLICATION_NAME = "MCMP3Player";
    /**
     * Built by suffixing APPLICATION_NAME, so it reads "MCMP3Player.Config", and the line below
     * gives "MCMP3Player.Songs"; renaming the application changes both names.
     */
    public final static String APPLICATION_CONFIG_NAME = APPLICATION_NAME + ".Config";
    public final static String APPLICATION_SONGS_NAME = APPLICATION_NAME + ".Songs";

    public final static Boolean USE_PHOTO_ACTIVITY = true;

    /**
     * BaseActivity's menu passes these codes to startActivityForResult, one distinct value per
     * target screen.
     */
    public final static int REQUEST_SETTINGS = 1;
    public final static int REQUEST_GALLERY = 2;
    public final static int REQUEST_ABOUT = 3;
    public final static int REQUEST_LIST = 4;
    public final static int REQUEST_PLAYER = 5;

    public final static int ORDER_BACK = 0;
    public final static int ORDER_INTER = 1;
    public final static int ORDER_FRONT = 2;

    // Title Flavor
    public final static String FLAVOR_BETA = "beta";
    public final static String FLAVOR_ATOM = "atom";

    // Protocols
    public final static String HTTPS_PREFIX = "https://";
    public final static String HTTP_PREFIX = "http://";
    public final static String RTSP_PREFIX = "rtsp://";

    // Ports
    public final static int HTTPS_PORT = 443;
    public final static int HTTP_PORT = 80;
    public final static int RTSP_PORT = 554;

    // HTTP header for Content
    public final static String CONTENT_LENGTH="Content-Length";
    public final static String CONTENT_TYPE="Content-Type";

    // HTTP stream Content
    public final static String IMAGE_JPEG="image/jpeg";
    public final static String MULTIPART="multipart";

    /**
     * Fallback frame size of 640 by 480.
     */
    public final static int DEFAULT_HEIGHT = 480;
    public final static int DEFAULT_WIDTH = 640;

    public final static int RTSP_320_WIDTH = 320;
    public final static int RTSP_352_HEIGHT = 352;

    public final static int RTSP_640_WIDTH = 640;
    public final static int RTSP_360_HEIGHT = 360;

    public final static int RTSP_1280_WIDTH = 1280;
    public final static int RTSP_720_HEIGHT = 720;

    public final static int RTSP_176_HEIGHT = 176;
    public final static int VGA_240_WIDTH = 240;

    public final static int RTSP_960_HEIGHT = 960;

    public final static int VGA_480_HEIGHT = 480;
    public final static int VGA_640_WIDTH = 640;

    public final static int VGA_600_HEIGHT = 600;
    public final static int VGA_800_WIDTH = 800;

    public final static int VGA_160_HEIGHT = 160;

    public final static int HD_720_HEIGHT = 720;
    public final static int HD_1280_WIDTH = 1280;


    public final static int HD_1080_HEIGHT = 1080;
    public final static int HD_1920_WIDTH = 1920;
}
