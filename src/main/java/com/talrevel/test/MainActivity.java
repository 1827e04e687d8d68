package com.talrevel.test;

import android.content.pm.ActivityInfo;
import com.jme3.app.AndroidHarness;
import com.jme3.system.android.AndroidConfigChooser;

public class MainActivity extends AndroidHarness {

    public MainActivity(){
        
        // Set the name of the application class this application uses.
        super();
        // The harness starts this class by name, so it must match the SimpleApplication subclass,
        // here Main in package mygame.
        appClass = "mygame.Main";

        // EGL config type
        eglConfigType = AndroidConfigChooser.ConfigType.BEST ;
        // Exit Dialog title & message
        exitDialogTitle = "Exit?";
        exitDialogMessage = "Press Yes";
        // Enable verbose logging
        eglConfigVerboseLogging = false;
        // Choose screen orientation.
        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Invert the MouseEvents X
        mouseEventsInvertX = true;
        // Invert the MouseEvents Y
        mouseEventsInvertY = true;

    }
    
}
