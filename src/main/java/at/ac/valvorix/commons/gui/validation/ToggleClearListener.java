/*
 * Click listener that clears the error on every button of its ToggleGroupValidator, through
 * showError(null).
 */
package at.ac.valvorix.commons.gui.validation;

import android.view.View;

class ToggleClearListener implements View.OnClickListener {

    final ToggleGroupValidator owner;

    ToggleClearListener(ToggleGroupValidator owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        ToggleGroupValidator.logger.debug("onClick");
        owner.showError(null);
    }
}
