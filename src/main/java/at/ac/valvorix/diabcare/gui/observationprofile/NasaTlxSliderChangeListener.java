package at.ac.valvorix.diabcare.gui.observationprofile;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;
import android.widget.TextView;

class NasaTlxSliderChangeListener implements SeekBar.OnSeekBarChangeListener {
    final NasaTlxSliderMental slider;
    final TextView view;

    NasaTlxSliderChangeListener(NasaTlxSliderMental slider, TextView view) {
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
        hsv[2] = (float) 0.7; //keep it dark
        if (slider.mHigherIsBetter) {
            // The factor uses float division, e.g. max 50 gives 2, so hue spans 0..100. With the
            // default max of 100 the factor is 1, so progress 0 is red.
            hsv[0] = progress *  (100f/ slider.mMaxVal);//between 0 and 360
        } else {
            // Mirrored, so the low end is green and the high end red.
            hsv[0] = (slider.mMaxVal - progress) *  (100f/ slider.mMaxVal);//between 0 and 360
        }

        int resultingColor = Color.HSVToColor(hsv);
        view.setTextColor(resultingColor);
        Drawable progressDrawable = sb.getProgressDrawable();
        // SRC_IN tints the thumb and track in the same colour while keeping their shapes.
        sb.getThumb().setColorFilter(resultingColor, PorterDuff.Mode.SRC_IN);
        progressDrawable.setColorFilter(resultingColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean isDragging) {
        // This also fires for programmatic setProgress changes, so selected values update the text
        // and colour too.
        view.setText(slider.progressToText(progress));
        updateProgressColor(sb, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar sb) {}

    @Override
    public void onStopTrackingTouch(SeekBar sb) {}
}
