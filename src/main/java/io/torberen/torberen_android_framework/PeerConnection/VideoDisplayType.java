/*
 * Two display type codes, FULL as 1 and FILL as 2.
 */
package io.torberen.torberen_android_framework.PeerConnection;

public class VideoDisplayType {
    public static int FILL = 2;
    public static int FULL = 1;
}
