package com.talnevan.net.android.storagereport;

import android.app.Activity;

/**
 * Base of the plain (non-list) screens such as the home grid.
 */
public class BaseActivity extends Activity {
}
