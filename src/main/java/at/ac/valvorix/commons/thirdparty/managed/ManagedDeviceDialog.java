/*
 * Implements DeviceManager by showing the Bluetooth scanner dialog on top of an owning activity,
 * limited to one scale device type and the scale measurement type. The activity is held only
 * through a weak reference, so this object does not keep it alive. The factory create() is the
 * only way to build an instance.
 */
package at.ac.valvorix.commons.thirdparty.managed;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.bluetooth.BluetoothScannerDlg;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.commons.thirdparty.DeviceManager;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a Bluetooth scale by opening the Bluetooth scanner dialog.
 *
 */
public class ManagedDeviceDialog implements DeviceManager {

  private static final Logger log = LoggerFactory.getLogger(ManagedDeviceDialog.class);
  final WeakReference<Activity> activityRef;

  private ManagedDeviceDialog(Activity owner) {
    activityRef = new WeakReference<Activity>(owner);
  }

  public static DeviceManager create(Activity owner) {
    return new ManagedDeviceDialog(owner);
  }

  @Override
  public boolean startManage() {
    // Requires the owning activity to still be referenced when this is called, since its fragment
    // manager hosts the dialog. Returns true once the dialog is shown, and the dialog's class name
    // serves as its fragment tag.
    log.debug("startManage");
    final DialogFragment deviceMgmtDlg = new BluetoothScannerDlg();
    Bundle args = new Bundle();
    // These keys are the literal argument names, and they restrict the scanner to the SeldevoScale
    // device type and the scale measurement type.
    args.putString("at.ac.valvorix.commons.bluetooth.BluetoothScannerDlg.ARG_DEVICE_TYPE",
        SrcDevMgmtContract.DeviceType.SeldevoScale.toString());
    args.putString("at.ac.valvorix.commons.bluetooth.BluetoothScannerDlg.ARG_MSMT_TYPE",
        MdcDevSpecProfileScale.MSMT_TYPE);
    deviceMgmtDlg.setArguments(args);
    deviceMgmtDlg.show(activityRef.get().getFragmentManager(),
        BluetoothScannerDlg.class.getName());
    return true;
  }

  @Override
  public String buildUrl(String... args) {
    // No URL applies to this manager, so this always returns null.
    return null;
  }
}
