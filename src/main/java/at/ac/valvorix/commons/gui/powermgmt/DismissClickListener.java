/*
 * Button listener that closes the clicked dialog, which lets the owning dialog fragment's own
 * dismiss handling run.
 */
package at.ac.valvorix.commons.gui.powermgmt;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

  final PowerMgmtDialogFragment fragment;

  DismissClickListener(PowerMgmtDialogFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

}
