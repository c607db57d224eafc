/*
 * Dialog button listener that closes its dialog whichever button was pressed, and keeps a
 * reference to the element task it was created for.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final ElementPreconditionTask wrapper;

    DismissDialogListener(final ElementPreconditionTask elementPreconditionTask) {
        this.wrapper = elementPreconditionTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
