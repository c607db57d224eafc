/*
 * Dialog click listener that closes the dialog its button belongs to, whatever button index it is
 * handed.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;

/**
 * Click listener that dismisses the questionnaire-done dialog.
 */
class DismissDialogListener2 implements DialogInterface.OnClickListener {

    DismissDialogListener2(final QuestionnaireDoneDialogRunnable questionnaireDoneDialogRunnable) {
        owner = questionnaireDoneDialogRunnable;

    }

    final QuestionnaireDoneDialogRunnable owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

    }

}
