/*
 * Taps rows of the preference screen as a user would, then checks both the value persisted in
 * default SharedPreferences and the static MyConstants field that holds the font settings. setUp
 * restores MyConstants and builds a fresh activity for each test. tap finds a row by key through
 * the list adapter, and typeFontSize chains tap with the dialog's positive button.
 */
package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private MyPreferenceActivity screen;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// MyConstants' fields outlive a test; start each from the app's defaults.
		MyConstants.fontSize = 20;
		MyConstants.fontColor = Color.BLACK;
		MyConstants.fontFamily = Typeface.DEFAULT_BOLD;
		screen = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps the row of the preference with this key, as a user does. */
	private Preference tap(String key) {
		// Searches the adapter rather than the visible children, so rows off screen are found as
		// well. getView supplies a real row for the click, and idling lets the resulting dialog
		// show. An unknown key fails the test.
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference preference = (Preference) adapter.getItem(i);
			if (key.equals(preference.getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return preference;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	private static int slider(MyColorPickerDialogPreference picker, int id) {
		return ((SeekBar) picker.findViewById(id)).getProgress();
	}

	private void typeFontSize(String size) {
		EditTextPreference preference = (EditTextPreference) tap("fontsize");
		preference.getEditText().setText(size);
		// The positive button commits the typed text. Idling runs the change listener that updates
		// MyConstants.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void picksTheFontColour() {
		Preference preference = tap("color_pickerv2");
		MyColorPickerDialogPreference picker = (MyColorPickerDialogPreference) ShadowDialog
				.getLatestDialog();
		assertTrue(picker.isShowing());
		// Nothing saved yet: the picker starts from the default colour, 0x6CE5E5E6.
		assertEquals(0x6C, slider(picker, R.id.color_alpha));
		assertEquals(0xE5, slider(picker, R.id.color_red));
		assertEquals(0xE6, slider(picker, R.id.color_blue));

		((SeekBar) picker.findViewById(R.id.color_alpha)).setProgress(255);
		((SeekBar) picker.findViewById(R.id.color_red)).setProgress(200);
		((SeekBar) picker.findViewById(R.id.color_green)).setProgress(10);
		((SeekBar) picker.findViewById(R.id.color_blue)).setProgress(30);
		// OK closes the picker, sets MyConstants.fontColor, stores the colour as an int under the
		// same key, and shows it in the summary as a decimal int.
		picker.findViewById(R.id.color_ok).performClick();
		// Alpha 255, red 200, green 10 and blue 30 pack to 0xFFC80A1E.
		int picked = Color.argb(255, 200, 10, 30);
		assertFalse(picker.isShowing());
		assertEquals(picked, MyConstants.fontColor);
		assertEquals(picked, prefs.getInt("color_pickerv2", 0));
		assertEquals("Color: " + picked, preference.getSummary().toString());

		// Opened again, it starts from the saved colour.
		tap("color_pickerv2");
		picker = (MyColorPickerDialogPreference) ShadowDialog.getLatestDialog();
		// Reopening reads the saved int back into the sliders.
		assertEquals(200, slider(picker, R.id.color_red));
		assertEquals(10, slider(picker, R.id.color_green));
	}

	@Test
	public void setsTheFontSize() {
		// The text is parsed as a float for MyConstants, while the preference keeps the typed
		// string.
		typeFontSize("32.5");
		assertEquals(32.5f, MyConstants.fontSize, 0f);
		assertEquals("32.5", prefs.getString("fontsize", null));
	}

	@Test
	public void setsTheFontFamily() {
		tap("fontfamily");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 selects MONOSPACE, which is stored under its name.
		shadowOf(dialog).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(Typeface.MONOSPACE, MyConstants.fontFamily);
		assertEquals("MONOSPACE", prefs.getString("fontfamily", null));
	}

	@Test
	public void aFontSizeThatIsNoNumberFallsBackToBlackAt25() {
		// Red is set first, so that the fallback resetting the colour to black can be seen.
		MyConstants.fontColor = Color.RED;
		typeFontSize("big");
		assertEquals(25f, MyConstants.fontSize, 0f);
		assertEquals(Color.BLACK, MyConstants.fontColor);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to change Font size"));
	}
}
