/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves: only
 * the members the app calls, doing plain work on this device (see README).
 */
package com.umeng.socialize.common;

public class QueuedWork {
    /**
     * Kept as given; the stand-in answers on the calling thread either way.
     */
    public static boolean isUseThreadPool = true;
}
