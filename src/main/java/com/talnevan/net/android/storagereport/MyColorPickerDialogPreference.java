/*
 * A colour-picking dialog tied to one preference. The constructor splits initialColor into its
 * four 0–255 channels, sets one slider from each and paints the preview. Only then does it attach
 * the listeners. Each slider change rebuilds the colour from all four sliders and repaints the
 * preview. The layout must contain the preview, the four sliders and the OK button under the ids
 * looked up here.
 */
package com.talnevan.net.android.storagereport;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.view.View;
import android.widget.SeekBar;

/**
 * Colour picker of the display preferences, shown as a dialog: four sliders set the alpha, red,
 * green and blue of a colour that starts as initialColor, and OK hands the colour to the listener.
 */
public class MyColorPickerDialogPreference extends Dialog implements SeekBar.OnSeekBarChangeListener,
		View.OnClickListener {

	/**
	 * Gets the chosen colour together with the preference the dialog was opened for, so one
	 * listener can serve several colour preferences.
	 */
	public interface OnPreferenceColorChangedListener {
		void colorChanged(Preference preference, int color);
	}

	private OnPreferenceColorChangedListener listener;
	private Preference preference;
	private SeekBar alpha, red, green, blue;
	private View preview;

	public MyColorPickerDialogPreference(Context context, OnPreferenceColorChangedListener listener,
			Preference preference, int initialColor) {
		super(context);
		this.listener = listener;
		this.preference = preference;
		setTitle(preference.getTitle());
		setContentView(R.layout.colorpicker);
		preview = findViewById(R.id.color_preview);
		alpha = (SeekBar) findViewById(R.id.color_alpha);
		red = (SeekBar) findViewById(R.id.color_red);
		green = (SeekBar) findViewById(R.id.color_green);
		blue = (SeekBar) findViewById(R.id.color_blue);
		// Each channel goes straight into a slider's progress; e.g. 0x80FF0000 gives alpha 128,
		// red 255, green 0 and blue 0.
		alpha.setProgress(Color.alpha(initialColor));
		red.setProgress(Color.red(initialColor));
		green.setProgress(Color.green(initialColor));
		blue.setProgress(Color.blue(initialColor));
		// The preview is painted here because the setProgress calls above run before the listeners
		// are attached, so they fire no onProgressChanged.
		preview.setBackgroundColor(initialColor);
		for (SeekBar bar : new SeekBar[] { alpha, red, green, blue }) {
			bar.setOnSeekBarChangeListener(this);
		}
		findViewById(R.id.color_ok).setOnClickListener(this);
	}

	/** The colour the sliders show now. */
	int getColor() {
		return Color.argb(alpha.getProgress(), red.getProgress(), green.getProgress(),
				blue.getProgress());
	}

	/**
	 * Repaints on every change, whether it comes from the user or from code, and reads all four
	 * sliders rather than only the one that moved.
	 */
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		preview.setBackgroundColor(getColor());
	}

	public void onStartTrackingTouch(SeekBar bar) {
	}

	public void onStopTrackingTouch(SeekBar bar) {
	}

	/**
	 * Only the OK button is given this listener, so any click commits the colour; closing the
	 * dialog any other way reports nothing.
	 */
	public void onClick(View v) {
		listener.colorChanged(preference, getColor());
		dismiss();
	}
}
