/*
 * Takes over clicks on a PocDateTime's buttons once an error is shown: a click clears the error on
 * both buttons, then opens the activity's time or date picker, depending on which button was hit.
 */
package at.ac.valvorix.commons.gui;

import android.view.View;

import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;

class NfcPickerClickListener implements View.OnClickListener {
    final PocDateTime pocDateTime;

    NfcPickerClickListener(PocDateTime pocDateTime) {
        this.pocDateTime = pocDateTime;
    }

    public void onClick(View v) {
        pocDateTime.setError(null);
        if (v.equals(pocDateTime.timeButton))
            ((NFCAwareActivity) pocDateTime.context).xml_pickTime(v);
        else if (v.equals(pocDateTime.dateButton))
            ((NFCAwareActivity) pocDateTime.context).xml_pickDate(v);
    }
}
