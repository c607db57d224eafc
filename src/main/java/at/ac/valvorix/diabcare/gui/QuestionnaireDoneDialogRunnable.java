/*
 * When run, builds and shows a non-cancelable questionnaire-done dialog whose OK button closes it,
 * then starts auto-commit on that button through the activity's GUI helper. The returned task is
 * passed to the dismiss listener, so closing the dialog is tied to the running auto-click.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.AlertDialog;
import android.widget.Button;

import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;
import at.ac.valvorix.herzmobil2.R;

class QuestionnaireDoneDialogRunnable implements Runnable {
  final SinglePageQuestionairActivity.SaveMessageHandler owner;

  QuestionnaireDoneDialogRunnable(SinglePageQuestionairActivity.SaveMessageHandler owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    AlertDialog dialog = new AlertDialog.Builder(owner.activity)
        .setCancelable(false)
        .setTitle(R.string.multi_q_topic_questionair_done_title)
        .setIcon(R.drawable.dialog_ok_apply_6_64x64)
        .setMessage(R.string.multi_q_topic_questionair_done)
        .setPositiveButton(android.R.string.ok, new DismissDialogListener2(this))
        .show();

    // getButton returns the button only once the dialog has been shown, which is why this comes
    // after show().
    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

    AutoClickTask task = owner.activity.guiUtil.startAutoCommit(btn);

    dialog.setOnDismissListener(new FinishOnDismissListener2(this, task));
  }
}
