/*
 * Holds values used across the app: Box preference names and API identifiers, other service
 * identifiers, a shared LiveAuthClient slot, and the font size, color and typeface that list rows
 * use and that the preference screen changes while the app runs.
 */
package com.talnevan.net.android.storagereport;

import android.graphics.Color;
import android.graphics.Typeface;

import com.microsoft.live.LiveAuthClient;

final class MyConstants {

 // Public constants for box api.
    public static final String BOX_API_KEY = "YOUR_BOX_API_KEY"; 
    public static final String BOX_PREFS_FILE_NAME = "boxprefs"; 
    public static final String BOX_PREFS_KEY_AUTH_TOKEN = "AUTH_TOKEN";
    static final String AMAZON_APP_ID = "YOUR_AMAZON_APP_ID";
    static final String SKY_APP_CLIENT_ID = "YOUR_SKY_APP_CLIENT_ID";
    static LiveAuthClient sky_auth = null;
    static float fontSize = 20;
    static int fontColor = Color.BLACK;
    static Typeface fontFamily = Typeface.DEFAULT_BOLD;
}
