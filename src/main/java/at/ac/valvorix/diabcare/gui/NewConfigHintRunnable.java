/*
 * Builds and shows the new-config hint dialog on the host's activity. The dialog cannot be
 * cancelled, carries a dismiss listener, and has an OK button wired to NewConfigDismissListener,
 * which dismisses it and confirms the new config. After the dialog appears, the activity styles
 * its OK button.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import at.ac.valvorix.herzmobil2.R;

class NewConfigHintRunnable implements Runnable {

    NewConfigHintRunnable(final MainActivity.ConfigHintHost configHintHost) {
        owner = configHintHost;
    }

    final MainActivity.ConfigHintHost owner;

    @Override
    public void run() {

        AlertDialog.Builder newConfigBuilder = new AlertDialog.Builder(owner.activity);

        // With cancelling off, back presses and outside touches leave the dialog open, so the OK
        // button is the way to close it.
        newConfigBuilder.setCancelable(false);
        newConfigBuilder.setIcon(R.drawable.new_config);
        newConfigBuilder.setTitle(R.string.new_config_title);
        newConfigBuilder.setMessage(R.string.new_config_message);

        newConfigBuilder.setOnDismissListener(new ConfigDialogDismissListener(this));

        newConfigBuilder.setPositiveButton(R.string.ok, new NewConfigDismissListener(this));

        AlertDialog newConfigDialog = newConfigBuilder.create();

        newConfigDialog.show();

        // getButton is called after show() because the dialog's buttons only exist once it has
        // been created; called earlier it would return null.
        final Button button = newConfigDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        owner.activity.styleDialogButton(button);

    }

    @Override
    public String toString() {
        return "New config hint " + super.toString();
    }

}
