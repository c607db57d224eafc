/*
 * Click listener that clears the error on every button of its RadioGroupValidator, through
 * showError(null).
 */
package at.ac.valvorix.commons.gui.validation;

import android.view.View;

class RadioClearListener implements View.OnClickListener {

    final RadioGroupValidator owner;

    RadioClearListener(RadioGroupValidator owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        RadioGroupValidator.logger.debug("onClick");
        owner.showError(null);
    }
}
