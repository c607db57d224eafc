/*
 * Reacts to a click on a checkbox row by giving a short vibration through the shared Haptics
 * instance, then, if a listener was supplied, passing the associated profile element to that
 * listener's onNext so the caller can advance.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.content.Context;
import android.view.View;

import app.haptics.Haptics;

class CheckBoxClickListener implements View.OnClickListener {
    final CheckBoxElement element;
    final Context context;
    final ObservationProfileElement.ElementListener listener;
    final ObservationProfileElement item;

    CheckBoxClickListener (CheckBoxElement element, Context context, ObservationProfileElement.ElementListener listener, ObservationProfileElement item) {
        this.element = element;
        this.context = context;
        this.listener = listener;
        this.item = item;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        Haptics.getInstance(this.context).vibrateShort();
        // A null listener is allowed; the click then only vibrates.
        if (null != listener) {
            listener.onNext(item);
        }
    }
}
