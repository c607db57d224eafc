/*
 * Counts project-link clicks down on the about dialog; InstituteLinkClickListener unlocks only
 * once the count reaches zero or below.
 */
package at.ac.valvorix.commons.droid.gui;

import android.view.View;

class ProjectLinkClickListener implements View.OnClickListener {

    final GuiUtil.AboutDlg dialog;

    ProjectLinkClickListener(GuiUtil.AboutDlg dialog) {
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        dialog.clicksLeft--;
    }
}
