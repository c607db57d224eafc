/*
 * Keeps a WellbeingPreciseSlider's result label and colours in step with its SeekBar. On each
 * progress change it sets the label from the slider's progressToText. It then tints the label
 * text, the thumb and the progress drawable with one colour.
 */
package at.ac.valvorix.diabcare.gui.observationprofile;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;
import android.widget.TextView;

class WellbeingPreciseSliderChangeListener implements SeekBar.OnSeekBarChangeListener {
	final WellbeingPreciseSlider slider;
	final TextView view;
	
	WellbeingPreciseSliderChangeListener(WellbeingPreciseSlider slider, TextView view) {
		this.slider = slider;
		this.view = view;
	}
	
	/**
	 * Transition from red to green
	 */
	private void updateProgressColor(SeekBar sb, int progress) {
		float[] hsv = new float[3];
		hsv[0] = 0;

		hsv[1] = 1;
		hsv[2] = (float) 0.7;	//keep it dark
		// Progress 0 gives hue 100 and the maximum of 5 gives hue 0 (red), in steps of 20 degrees,
		// so the colour reddens as progress rises.
		hsv[0] = (5-progress)*20;//between 0 and 360

		int resultingColor = Color.HSVToColor(hsv);
		view.setTextColor(resultingColor);
		Drawable progressDrawable = sb.getProgressDrawable();
		sb.getThumb().setColorFilter(resultingColor, PorterDuff.Mode.SRC_IN);
		progressDrawable.setColorFilter(resultingColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean arg2) {
		view.setText(slider.progressToText(progress));
		updateProgressColor(sb, progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}
}
