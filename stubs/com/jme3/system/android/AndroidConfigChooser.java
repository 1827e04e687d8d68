/*
 * Stand-in for jME's Android backend (jme3-android is not served): the EGL config kinds that
 * MainActivity names. There is no GL renderer here, so the harness only holds the choice.
 */
package com.jme3.system.android;

public class AndroidConfigChooser {

    public enum ConfigType {
        BEST
    }
}
