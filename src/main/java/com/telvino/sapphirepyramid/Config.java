/*
 * Holds two compile-time switches: DEBUG off and SCREENSHOT_DISABLED on.
 */
package com.telvino.sapphirepyramid;

public class Config {
    public final static boolean DEBUG = false;
    public static final boolean SCREENSHOT_DISABLED = true;
}
