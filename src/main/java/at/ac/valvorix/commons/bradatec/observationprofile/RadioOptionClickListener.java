/*
 * Click handler for a radio option: on each click it gives a short vibration, then passes the
 * element to the listener's onNext if a listener was given.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement.ElementListener;
import app.haptics.Haptics;

class RadioOptionClickListener implements OnClickListener {
	final RadioGroupElement	group;
	final Context	context;
	final ElementListener	listener;
	final ObservationProfileElement	element;

	RadioOptionClickListener(final RadioGroupElement radioGroupElement, final Context c, final ElementListener l, final ObservationProfileElement e) {
		this.group = radioGroupElement;
		this.context = c;
		this.listener = l;
		this.element = e;
	}
	
	@Override
	public void onClick(View v) {
			Haptics.getInstance(context).vibrateShort();
			// A null listener only stops the forwarding; the vibration still happens, so a click
			// is always felt.
			if (listener != null) listener.onNext(element);
	}



		
}
