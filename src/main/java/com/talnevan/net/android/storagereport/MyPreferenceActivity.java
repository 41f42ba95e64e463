/*
 * Shows the preferences screen and applies font choices while the app runs, writing them both to
 * MyConstants fields and to the default SharedPreferences. onPreferenceTreeClick routes by
 * preference key: a key in COLOR_PREFERENCES opens a MyColorPickerDialogPreference wired to
 * colorChanged, while the fontsize and fontfamily keys get change listeners. When a change fails,
 * the font fields are set to fallback values and a toast reports the error.
 */
package com.talnevan.net.android.storagereport;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class MyPreferenceActivity extends PreferenceActivity {

    /**
     * Maps each key that opens the color picker to the color used when no value has been stored
     * for it yet.
     */
    private Map<String, Integer> COLOR_PREFERENCES;
    SharedPreferences mSharedPreferences;
    
    private void initializeMaps() {
        COLOR_PREFERENCES = new HashMap<String, Integer>() {
            {
                put("color_pickerv2", 1827005926);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        addPreferencesFromResource(R.xml.preferences);
        // Must run before any preference click, because isColorPreference and the picker's default
        // lookup both read the map.
        initializeMaps();
    }

    /**
     * Stores the chosen color in MyConstants.fontColor and under the preference's key. If that
     * fails, it falls back to black and size 25. The summary is updated with the integer color in
     * either case.
     */
    MyColorPickerDialogPreference.OnPreferenceColorChangedListener colorChanged = new MyColorPickerDialogPreference.OnPreferenceColorChangedListener() {
        @Override
        public void colorChanged(Preference preference, final int color) {
            try
            {
            	MyConstants.fontColor = color;
            	mSharedPreferences.edit().putInt(preference.getKey(), color).commit();
            }
            catch (Exception e)
            {
                        MyConstants.fontColor = Color.BLACK;
                    	MyConstants.fontSize = 25;
                        Toast.makeText(getApplicationContext(), "Failed to change Font color! Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            findPreference(preference.getKey()).setSummary("Color: " + color);
        }
    };

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        final String key = preference.getKey();
        if (isColorPreference(key)) {
            MyColorPickerDialogPreference cp = new MyColorPickerDialogPreference(this, colorChanged, preference,
                    mSharedPreferences.getInt(key, COLOR_PREFERENCES.get(key)));
            cp.show();
        }
        else if(key.equalsIgnoreCase("fontsize")) {
        	// The listener is attached when the preference is clicked and replaces any earlier
        	// one, so it handles the value the user enters next. For example, "18" sets the size
        	// to 18.0; text that is not a number throws, which restores the fallbacks and rejects
        	// the change.
        	preference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
        		public boolean onPreferenceChange (Preference preference, Object newValue) {
        	        try
        	        {
        	        	MyConstants.fontSize = Float.parseFloat(newValue.toString());
        	        	mSharedPreferences.edit().putString(preference.getKey(), newValue.toString()).commit();
        	        }
        	        catch (Exception e)
        	        {
                        	MyConstants.fontColor = Color.BLACK;
                        	MyConstants.fontSize = 25;
                            Toast.makeText(getApplicationContext(), "Failed to change Font size Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            // Returning false keeps the preference from storing the text that failed.
                            return false;
        	        }
 
        	        return true;
        		}
        	});
        }
        else if(key.equalsIgnoreCase("fontfamily")) {
        	preference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
        		public boolean onPreferenceChange (Preference preference, Object newValue) {
        	        try
        	        {
        	        	// getFontFamily maps unknown names to DEFAULT_BOLD instead of throwing.
        	        	// The listener returns true even after a failure, so the new value is
        	        	// still stored.
        	        	MyConstants.fontFamily = getFontFamily(newValue.toString());
        	        	mSharedPreferences.edit().putString(preference.getKey(), newValue.toString()).commit();
        	        }
        	        catch (Exception e)
        	        {
        	        	MyConstants.fontFamily = Typeface.DEFAULT_BOLD;
                    	MyConstants.fontSize = 25;
                        Toast.makeText(getApplicationContext(), "Failed to change Font family Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        	        }
        	        return true;
        		}
        	});
        }

        // Always returns false, so the click is not reported as handled, even after the picker
        // opens or a listener is attached.
        return false;
    }
    
    /**
     * Matches the name exactly, case included, against five Typeface constants; any other string
     * gives DEFAULT_BOLD.
     */
    static Typeface getFontFamily(String familystr) {
    	if(familystr.equals("DEFAULT")) {
    		return Typeface.DEFAULT;
    	}
    	else if(familystr.equals("DEFAULT_BOLD")) {
    		return Typeface.DEFAULT_BOLD;
    	}
    	else if(familystr.equals("MONOSPACE")) {
    		return Typeface.MONOSPACE;
    	}
    	else if(familystr.equals("SANS_SERIF")) {
    		return Typeface.SANS_SERIF;
    	}
    	else if(familystr.equals("SERIF")) {
    		return Typeface.SERIF;
    	}
    	else {
    		return Typeface.DEFAULT_BOLD;
    	}
    }
    
    private boolean isColorPreference(String key) {
        return COLOR_PREFERENCES.containsKey(key);
    }

}
