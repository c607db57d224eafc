package at.ac.valvorix.commons.droid.gui;

import android.view.View;

class InstituteLinkClickListener implements View.OnClickListener {

    final GuiUtil.AboutDlg dialog;

    InstituteLinkClickListener(GuiUtil.AboutDlg dialog) {
        this.dialog = dialog;
    }


    /**
     * When the institute link is clicked, check if the "projectLink" was clicked often enough<br/>
     * in order to unlock the hidden configuration dialog
     *
     * @param v - clicked view
     */
    @Override
    public void onClick(View v) {

        // The unlock needs at least three project-link clicks first. An early click restarts the
        // count at three.
        if (dialog.clicksLeft <= 0) {
            dialog.unlocksLeft--;
            if (dialog.unlocksLeft <= 0) {
                dialog.unlocked = true;
            } else {
                dialog.unlocked = false;
            }
        } else {
            dialog.clicksLeft = 3;
        }
    }
}
