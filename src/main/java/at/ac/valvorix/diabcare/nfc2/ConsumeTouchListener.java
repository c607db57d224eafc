/*
 * Marks every touch event as consumed so it is not passed on.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.view.MotionEvent;
import android.view.View;

final class ConsumeTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
