package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;

/**
 * Listener implementation for dialog.setOnDismissListener() triggered by the
 * QuestionnaireDoneDialog to close the hosting activity.
 */
class FinishOnDismissListener2 implements DialogInterface.OnDismissListener {

    FinishOnDismissListener2(final QuestionnaireDoneDialogRunnable questionnaireDoneDialogRunnable,
            final AutoClickTask autoClickTask) {
        owner = questionnaireDoneDialogRunnable;
        callback = autoClickTask;

    }

    final AutoClickTask callback;

    final QuestionnaireDoneDialogRunnable owner;

    @Override
    public void onDismiss(DialogInterface dialog) {

        // The auto-click task is cancelled before finishing, since its dialog is gone; this runs
        // on every dismissal, however triggered.
        owner.owner.activity.guiUtil.cancelAutoCommit(callback);

        // close the hosting activity
        owner.owner.activity.finish();

    }

}
