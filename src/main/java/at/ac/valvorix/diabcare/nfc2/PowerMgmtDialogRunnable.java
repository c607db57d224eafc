/*
 * Builds a PowerMgmtDialogFragment whose arguments carry the device type and the handler's power
 * management data, and attaches a ReaderFinishedTask(false) from the same handler as its dismiss
 * callback. It then shows the dialog through the given fragment manager.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.app.FragmentManager;
import android.os.Bundle;

import at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment;

class PowerMgmtDialogRunnable implements Runnable {


    final NFCAwareActivity.BleReaderHandler holder;
    final String deviceType;
    final FragmentManager fragmentManager;


    PowerMgmtDialogRunnable(NFCAwareActivity.BleReaderHandler holder, String deviceType, FragmentManager manager) {
        this.holder = holder;
        this.deviceType = deviceType;
        this.fragmentManager = manager;
    }


    @Override
    public void run()
    {
        PowerMgmtDialogFragment powerMgmtDialog = new PowerMgmtDialogFragment();

        Bundle args = new Bundle();

        args.putString("at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment.ARG_DEVICE_TYPE", deviceType);
        args.putParcelable("at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment.ARG_POWER_MGMT_DATA", holder.powerMgmtData);

        // The callback is attached before show so that it is already in place by the time the
        // dialog can be dismissed.
        powerMgmtDialog.setDismissCallback(holder.new ReaderFinishedTask(false));
        powerMgmtDialog.setArguments(args);

        try
        {
            // show commits a fragment transaction, which throws IllegalStateException once the
            // activity has saved its state. The error is logged and the dialog is skipped.
            powerMgmtDialog.show(fragmentManager, "at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment");
        }
        catch (IllegalStateException e)
        {
            NFCAwareActivity.LOG.error("Couldn't show PowerManagementDialog - activity not active: " + e);
        }
    }

}
