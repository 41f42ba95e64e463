/*
 * Plain data holder for one app's name, package name, version, uid, icon, shared user id and three
 * double totals.
 */
package com.talnevan.net.android.storagereport;

import android.graphics.drawable.Drawable;

public class PInfo {
    String appname = "";
    String pname = "";
    String versionName = "";
    int versionCode = 0;
    int uid;
    Drawable icon;
    String sharedUserId;
    double totaldown, totalup, totalupdown;
    }
